package com.lanvolin.disigon.sdk;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertStoreException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import org.spongycastle.asn1.ASN1EncodableVector;
import org.spongycastle.asn1.DEROctetString;
import org.spongycastle.asn1.DERSet;
import org.spongycastle.asn1.cms.Attribute;
import org.spongycastle.asn1.cms.AttributeTable;
import org.spongycastle.asn1.cms.CMSAttributes;
import org.spongycastle.asn1.cms.CMSObjectIdentifiers;
import org.spongycastle.asn1.cms.ContentInfo;
import org.spongycastle.asn1.cms.SignedData;
import org.spongycastle.cert.jcajce.JcaCertStore;
import org.spongycastle.cms.CMSException;
import org.spongycastle.cms.CMSSignedData;
import org.spongycastle.cms.SignerInformation;
import org.spongycastle.cms.SignerInformationStore;
import org.spongycastle.tsp.TimeStampResponse;
import org.spongycastle.util.Store;
import org.spongycastle.x509.NoSuchStoreException;
import org.spongycastle.x509.X509CertStoreSelector;

/**
 * Classe interna usata per codificare le firme.
 */
class SignatureGeneratorEx {

	/**
	 * Current signed container; each add or timestamp operation replaces it with a rebuilt
	 * instance, since the CMS objects are never modified in place.
	 */
	private P7MDocument signedDoc;
	private byte[] content;

	/**
	 * Inizializza a partire da un documento firmato (anche attached).
	 * 
	 * @param signedDoc Documento firmato.
	 */
	public SignatureGeneratorEx(P7MDocument signedDoc) {
		// If plain-text extraction fails, the exception is swallowed and content stays null, so
		// toDER then writes a SignedData with no encapsulated payload.
		this.signedDoc = signedDoc;
		try {
			if (!signedDoc.isDetached())
				content = signedDoc.getPlainText();
		} catch (Exception e) {
		}
	}

	/**
	 * Indica se la firma e' in modalita' <i>
	 * detached</i> o <i>attached</i>.
	 * 
	 * @return true se la firma e' <i>detached</i>.
	 */
	boolean isDetached() {
		return signedDoc.isDetached();
	}

	/**
	 * Imposta il contenuto (in formato binario) del file da firmare.
	 * 
	 * @param content
	 *            Array di byte contenente i dati da firmare.
	 */
	public void setContent(byte[] content) {
		this.content = content;
	}

	/**
	 * Aggiunge una firma ad un file attualmente firmato.
	 * 
	 * @param signer2Doc Documento firmato con la firma e il certificato da aggiungere al file.
	 * @throws CertificateEncodingException
	 * @throws CertificateException
	 * @throws NoSuchStoreException
	 * @throws CMSException
	 * @throws NoSuchAlgorithmException
	 * @throws InvalidAlgorithmParameterException
	 * @throws CertStoreException
	 */
	public void addSigners(P7MDocument signer2Doc)
			throws CertificateEncodingException, CertificateException,
			NoSuchStoreException, CMSException,
			InvalidAlgorithmParameterException, NoSuchAlgorithmException,
			CertStoreException {
		// Prendo tutte le firme presenti nel documento
		SignerInformationStore sistore = signedDoc.getSignedData()
				.getSignerInfos();
		Collection signers = sistore.getSigners();

		// Only the first signer of signer2Doc is taken; any further signers in that document are
		// ignored.
		SignerInformation si = signer2Doc.getSignerInfo(0).getSignerInformation();
		signers.add(si);

		// The store is rebuilt from the collection returned by getSigners, so the added signer
		// appears after the existing ones.
		SignerInformationStore store = new SignerInformationStore(signers);
		CMSSignedData sigData = CMSSignedData.replaceSigners(
				signedDoc.getSignedData(), store);
		// Creo un CertStore usando i certificati nel SignedData originale e i
		// certificati in signer2's SignerInformation...

		Store c1 = signedDoc.getSignedData().getCertificates();
		// CRLs and attribute certificates come only from the original document; those in
		// signer2Doc are not carried over.
		Store crl1 = signedDoc.getSignedData().getCRLs();
		Store cattr1 = signedDoc.getSignedData().getAttributeCertificates();
		Store c2 = signer2Doc.getSignedData().getCertificates();

		// A null selector matches every certificate, so both stores are copied in full
		// and a certificate present in both is listed twice.
		X509CertStoreSelector sel = null;
		ArrayList certList = new ArrayList();
		certList.addAll(c1.getMatches(sel));
		certList.addAll(c2.getMatches(sel));

		Store certStore = new JcaCertStore(certList);

		// Signers must be replaced before certificates, because replaceCertificatesAndCRLs starts
		// from the result of replaceSigners.
		sigData = CMSSignedData
				.replaceCertificatesAndCRLs(sigData, certStore, crl1, cattr1);
		signedDoc = P7MDocument.fromCMS(sigData);
	}

	/**
	 * Aggiunge una firma ad un file attualmente firmato. Tale firma (lato
	 * client) va messa come attributo di una firma gia' presente.
	 * 
	 * @param signerInfoRef Firma di riferimento (a cui dovra' essere aggiunta la contro-firma).
	 * @param counterSignature Firma da aggiungere come controfirma.
	 * @throws CertificateEncodingException
	 * @throws NoSuchAlgorithmException
	 * @throws CMSException
	 * @throws CertStoreException
	 * @throws InvalidAlgorithmParameterException
	 */
	public void addCounterSignature(SignerInformation signerInfoRef,
			P7MDocument counterSignature) throws CertificateEncodingException,
			NoSuchAlgorithmException, CMSException, CertStoreException,
			InvalidAlgorithmParameterException {
		// Prendo le firme presenti nel documento
		SignerInformationStore sistore = signedDoc.getSignedData()
				.getSignerInfos();
		Collection signers = sistore.getSigners();
		// Only the first top-level signer whose tree contains the reference signature is updated;
		// the break stops the loop before the modified collection is iterated again.
		for (Object signer : signers) {
			SignerInformation newsi = addCounterSignature((SignerInformation)signer, signerInfoRef, counterSignature);
			if (newsi != null) {
				// The updated signer is removed and re-added, which moves it to the end of the
				// signer list.
				signers.remove(signer);
				signers.add(newsi);
				SignerInformationStore store = new SignerInformationStore(signers);
				CMSSignedData sigData = CMSSignedData.replaceSigners(signedDoc.getSignedData(), store);

				// Creo un CertStore usando i certificati nel SignedData originale e i certificati in signer2's SignerInformation...
				Store c1 = signedDoc.getSignedData().getCertificates();
				Store crl1 = signedDoc.getSignedData().getCRLs();
				Store cattr1 = signedDoc.getSignedData().getAttributeCertificates();
				// Certificates are merged exactly as in addSigners, so the counter-signer's
				// certificate can later be found in the container.
				Store c2 = counterSignature.getSignedData().getCertificates();
				X509CertStoreSelector sel = null;
				ArrayList certList = new ArrayList();
				certList.addAll(c1.getMatches(sel));
				certList.addAll(c2.getMatches(sel));
				Store certStore = new JcaCertStore(certList);
				sigData = CMSSignedData.replaceCertificatesAndCRLs(sigData, certStore, crl1, cattr1);
				signedDoc = P7MDocument.fromCMS(sigData);
				break;
			}
		}
	}

	/**
	 * Utilizzato internamente (ricorsivamente) per trovare la firma di
	 * riferimento (a cui dovra' essere aggiunta la controfirma).
	 * 
	 * @param si Firma di riferimento o una sua controfirma.
	 * @param signerInfoRef Firma di riferimento.
	 * @param counterSignature Da aggiungere.
	 * @return la firma aggiornata se e' riuscito ad aggiungere la controfirma, altrimenti verra' restituito null.
	 */
	private SignerInformation addCounterSignature(SignerInformation si, SignerInformation signerInfoRef, P7MDocument counterSignature) {
		// Confronto la firma attuale con quella di riferimento
		byte[] sig1 = si.getSignature();
		byte[] sig2 = signerInfoRef.getSignature();
		// Signers are matched by comparing raw signature bytes, not by object identity, so a
		// reference taken from another parse of the same document still matches.
		if (sig1.length == sig2.length) {
			int i;
			for (i = 0; i < sig1.length; i++)
				if (sig1[i] != sig2[i])
					break;
			// The loop reaching the end means every byte matched, including the case where both
			// signatures are empty.
			if (i == sig1.length)
				return SignerInformation.addCounterSigners(si, counterSignature.getSignerInfos());
		}
		// Prendo le contro-firme presenti nella firma attuale
		SignerInformationStore cssiStore = si.getCounterSignatures();
		Collection counterSigners = cssiStore.getSigners();
		for (Object counterSigner : counterSigners) {
			// Counter-signatures are searched depth-first, so a counter-signature can itself be
			// counter-signed at any nesting level.
			SignerInformation newcsi = addCounterSignature((SignerInformation)counterSigner, signerInfoRef, counterSignature);
			if (newcsi != null) {
				counterSigners.remove(counterSigner);
				counterSigners.add(newcsi);
				SignerInformationStore store = new SignerInformationStore(counterSigners);
				// The parent is rebuilt with the updated child, so each level above the match is
				// rebuilt in turn as the recursion unwinds.
				return setCounterSigners(si, store);
			}
		}
		// Null means the reference signature is absent from this subtree, and the caller keeps
		// searching.
		return null;
	}
	
    /**
     * Sets a counter signers. Returns a new SignerInformation object.
     */
    private static SignerInformation setCounterSigners(
            SignerInformation signerInformation,
            SignerInformationStore counterSigners) {
		// Any existing counterSignature attribute is dropped and replaced by a single attribute
		// holding the whole set, so counter-signers are never left split across two attributes.
		AttributeTable unsignedAttr = signerInformation.getUnsignedAttributes();
		ASN1EncodableVector v;
		if (unsignedAttr != null) {
			unsignedAttr = unsignedAttr
					.remove(CMSAttributes.counterSignature);
			v = unsignedAttr.toASN1EncodableVector();
		} else {
			v = new ASN1EncodableVector();
		}
		ASN1EncodableVector sigs = new ASN1EncodableVector();
		for (Iterator it = counterSigners.getSigners().iterator(); it
				.hasNext();) {
			SignerInformation signer = (SignerInformation) it.next();
			sigs.add(signer.toASN1Structure());
		}
		// The new counterSignature attribute goes after the other unsigned attributes, which keep
		// their original order.
		v.add(new Attribute(CMSAttributes.counterSignature, new DERSet(sigs)));

		AttributeTable newUnsignedAttr = new AttributeTable(v);
		return SignerInformation.replaceUnsignedAttributes(signerInformation,
				newUnsignedAttr);
	}
    
	/**
	 * Aggiunge la marca temporale alla firma.
	 * 
	 * @param tsr Marca temporale.
	 * @param signerInfoIndex Indice della firma cui agganciare la marca temporale.
	 */
	public void setTimestamp(TimeStampResponse tsr, int signerInfoIndex) {
		// Prendo le firme presenti nel documento
		SignerInformationStore sistore = signedDoc.getSignedData()
				.getSignerInfos();
		// Prendo la firma a cui va agganciata la marca temporale
		SignerInformation si = (SignerInformation) sistore.getSigners()
				.toArray()[signerInfoIndex];
		// Index and removal both depend on getSigners returning the same order each time; the
		// timestamped signer is re-added at the end of the list.
		Collection signers = sistore.getSigners();
		signers.remove(si);
		AttributeTable attrTable = si.getUnsignedAttributes();
		try {
			ASN1EncodableVector newAttrs = SignatureGenerator
					.BuildUnauthenticatedAttributes(tsr.getTimeStampToken()
							.getEncoded());
			// If there were no unsigned attributes, the built vector is used whole. Otherwise only
			// its first element is appended, so any further attributes from
			// BuildUnauthenticatedAttributes are dropped.
			if (attrTable == null) {
				attrTable = new AttributeTable(newAttrs);
			} else {
				ASN1EncodableVector attrs = attrTable
						.toASN1EncodableVector();
				attrs.add(newAttrs.get(0));
				attrTable = new AttributeTable(attrs);
			}

			si = SignerInformation.replaceUnsignedAttributes(si, attrTable);
			signers.add(si);
			SignerInformationStore store = new SignerInformationStore(signers);
			CMSSignedData sigData = CMSSignedData.replaceSigners(
					signedDoc.getSignedData(), store);
			signedDoc = P7MDocument.fromCMS(sigData);

		} catch (IOException e) {
			// If encoding fails, the signer was already removed from the local collection but
			// signedDoc is left unchanged, so no timestamp is added.
			e.printStackTrace();
		}
	}

	/**
	 * Restituisce il codice DER dell'oggetto
	 * @return La codifica DER, o null in caso di errore.
	 */
	public byte[] toDER() {
		// Elimino l'eventuale payload (modalita' detached)
		CMSSignedData signedData = signedDoc.getSignedData();
		// Digest algorithms, certificates, CRLs and signer infos are copied from the current
		// container; only the encapsulated content is replaced with the content field.
		SignedData sigData = SignedData.getInstance(signedData.toASN1Structure().getContent());

		// Create the SignedData object
		SignedData signedDataFinal = new SignedData(
				sigData.getDigestAlgorithms(),
				new ContentInfo(CMSObjectIdentifiers.data, 
						content != null ? new DEROctetString(content) : null), 
				sigData.getCertificates(), 
				sigData.getCRLs(), 
				sigData.getSignerInfos());

		// Create the content info
		ContentInfo contentInfo = new ContentInfo(CMSObjectIdentifiers.signedData, signedDataFinal);

		try {
			return contentInfo.getEncoded();
		} catch (IOException e) {
			e.printStackTrace();
			// Callers must handle a null result, which is how encoding failure is reported.
			return null;
		}
	}
}
