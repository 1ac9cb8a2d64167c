package com.lanvolin.disigon.sdk;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.spongycastle.asn1.ASN1UTCTime;
import org.spongycastle.asn1.cms.Attribute;
import org.spongycastle.asn1.cms.AttributeTable;
import org.spongycastle.asn1.cms.CMSAttributes;
import org.spongycastle.cert.X509CertificateHolder;
import org.spongycastle.cms.SignerInformation;
import org.spongycastle.tsp.TimeStampToken;
import org.spongycastle.util.Store;

/**
 * Classe relativa ad una firma in un contenitore firmato.
 * 
 */
class SignerInfo {

	/**
	 * Unused private constructor; instances are created only through the constructor that takes a
	 * parent document.
	 */
	private SignerInfo() {
	}

	/**
	 * Costruttore interno a partire da una SignerInformation.
	 * 
	 * @param parent
	 *            Documento che contiene la firma.
	 * @param signerInformation
	 *            Della libreria sottostante.
	 */
	SignerInfo(P7MDocument parent, SignerInformation signerInformation) {
		this.parent = parent;
		this.signerInformation = signerInformation;
	}

	/**
	 * The parent provides the certificate store used to find this signer's certificate and to
	 * verify it, counter-signatures included.
	 */
	private P7MDocument parent;
	private SignerInformation signerInformation;

	/**
	 * Restituisce l'oggetto relativo alla SignerInformation.
	 * 
	 * @return L'oggetto SignerInformation della libreria...
	 */
	SignerInformation getSignerInformation() {
		return signerInformation;
	}

	/**
	 * Restituisce il numero di contro-firme presenti su una firma.
	 * 
	 * @return Il numero di contro-firme.
	 */
	public int getCounterSignaturesCount() {
		return signerInformation.getCounterSignatures().size();
	}

	/**
	 * Restituisce la controfirma associata alla firma.
	 * 
	 * @param index Indice della controfirma tra quelle presenti.
	 * @return Controfirma da considerare.
	 */
	public SignerInfo getCounterSignature(int index) {
		// The counter-signature order follows getSigners; an index outside 0 to count minus one
		// throws ArrayIndexOutOfBoundsException.
		Object counterSignatures[] = signerInformation.getCounterSignatures().getSigners().toArray();
		// A counter-signature keeps the same parent, so its certificate is looked up among the
		// certificates of the enclosing document.
		return new SignerInfo(parent, (SignerInformation) counterSignatures[index]);
	}

	/**
	 * Restituisce il certificato con cui e' avvenuta la firma.
	 * 
	 * @return Classe X509Certificate
	 * @throws SignatureException
	 */
	public X509Certificate getSignerCertificate() throws SignatureException {
		try {
			X509CertificateHolder certHolder = SignatureHelper.getCertificate(signerInformation, parent.getCertificateStore());
			// The holder is re-encoded and parsed by the JCA factory to obtain a standard
			// X509Certificate.
			byte[] content = certHolder.getEncoded();
			// Generate instance to build certificate
			CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
			return (X509Certificate)certificateFactory.generateCertificate(new ByteArrayInputStream(content));
		} catch (Exception e) {
			// Every failure, including a missing certificate, is reported as one error code with
			// the cause's message.
			throw new SignatureException(
					SignatureException.ERROR_TSP_EXCEPTION,
					e.getMessage());
		}
	}

	/**
	 * Verifica la firma.
	 * 
	 * @return Gli errori in firma.
	 * @throws SignatureException
	 */
	public int verify() throws SignatureException {
		// A null date is passed to SignatureHelper.verify in place of an explicit reference date.
		return verify(null);
	}

	/**
	 * Verifica la firma con data di riferimento per la verifica del certificato.
	 * 
	 * @param date Data di riferimento.
	 * @return Gli errori in firma.
	 * @throws SignatureException
	 */
	public int verify(Date date) throws SignatureException {
		try {
			Store cmsCertificates = parent.getSignedData().getCertificates();
			return SignatureHelper.verify(signerInformation, cmsCertificates, date);
		} catch (Exception e) {
			e.printStackTrace();
			throw new SignatureException(
					SignatureException.ERROR_VERIFY,
					e.getMessage());
		}
	}

	/**
	 * Estrae la data della firma (dalla apposita proprieta' associata alla
	 * firma, SigningTime) se presente.
	 * 
	 * @return Data di firma estratta dalla proprieta', o null se non disponibile.
	 */
	public Date getSigningTime() {
		try {
			AttributeTable attrTable = signerInformation.getSignedAttributes();
			Attribute signTime = attrTable.get(CMSAttributes.signingTime);
			// Only a UTCTime value is accepted. A missing signed-attribute table, a missing
			// signingTime, or a GeneralizedTime value all throw here and end in a null return.
			ASN1UTCTime time = ASN1UTCTime.getInstance(signTime.getAttrValues().getObjectAt(0));
			return time.getDate();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Verifica la presenza di una marca temporale sulla firma.
	 * 
	 * @return True se la firma e' timestampata.
	 */
	public boolean hasTimeStampToken() {
		return SignatureHelper.hasTimeStampToken(signerInformation);
	}

	/**
	 * Valida la marca temporale presente sulla firma alla data attuale.
	 * 
	 * @return Gli errori riscontrati.
	 * @throws SignatureException 
	 */
	public int verifyTimeStampToken() throws SignatureException {
		try {
			TimeStampToken tst = SignatureHelper
					.getTimeStampToken(signerInformation);
			// The timestamp is verified against the certificates carried inside the token, not
			// those of the parent document.
			Store cmsCertificates = tst.getCertificates();
			return SignatureHelper.verifyTimeStampToken(signerInformation,
					cmsCertificates, new Date());
		} catch (Exception e) {
			e.printStackTrace();
			throw new SignatureException(
					SignatureException.ERROR_BAD_TIMESTAMP_TOKEN,
					e.getMessage());
		}
	}

	/**
	 * Restituisce le informazioni relative alla marca temporale presente sulla firma.
	 * 
	 * @return Oggetto con le informazioni sulla marca temporale.
	 * @throws SignatureException 
	 */
	public TimeStampInfo getTimeStampInfo() throws SignatureException {
		try {
			TimeStampToken tst = SignatureHelper
					.getTimeStampToken(signerInformation);
			// A signature with no timestamp surfaces as the same error code used by
			// verifyTimeStampToken.
			return new TimeStampInfo(tst);
		} catch (Exception e) {
			e.printStackTrace();
			throw new SignatureException(
					SignatureException.ERROR_BAD_TIMESTAMP_TOKEN,
					e.getMessage());
		}
	}

}
