package com.lanvolin.disigon.sdk.provider;

import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.util.Collections;

/**
 * Makes DisigonSignature reachable through the JCA. Each service names DisigonPrivateKey as its only
 * supported key class, so the JCA's delayed provider selection passes over this provider for any
 * other key and for every public key.
 */
public class DisigonProvider extends Provider {

    private static final long serialVersionUID = 1L;

    public static final String NAME = "Disigon";

    public DisigonProvider() {
        super(NAME, "1.0", "Signatures made by a SignatureEngine");
        for (String algo : new String[] { "SHA256withRSA", "SHA1withRSA", "SHA256withECDSA" })
            putService(new DisigonService(this, algo));
    }

    static class DisigonService extends Service {

        DisigonService(Provider provider, String algo) {
            super(provider, "Signature", algo, DisigonSignature.class.getName(), null,
                    Collections.singletonMap("SupportedKeyClasses", DisigonPrivateKey.class.getName()));
        }

        /**
         * DisigonSignature has no default constructor: it is made with the algorithm name.
         */
        @Override
        public Object newInstance(Object constructorParameter) throws NoSuchAlgorithmException {
            return new DisigonSignature(getAlgorithm());
        }
    }
}
