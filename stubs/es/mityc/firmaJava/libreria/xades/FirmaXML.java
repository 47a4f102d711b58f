/*
 * Stand-in for the XAdES library, which no registry serves: makes a detached XAdES-BES signature
 * (SigningTime and SigningCertificate signed) with the JDK's javax.xml.crypto.dsig, using the
 * provider handed in for the private key.
 */
package es.mityc.firmaJava.libreria.xades;

import es.mityc.javasign.xml.refs.ObjectToSign;

import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class FirmaXML {

	static final String TIPO_SIGNED_PROPERTIES = "http://uri.etsi.org/01903#SignedProperties";

	/**
	 * Only the schema, objects and resolvers of datos are read here; format, encoding and
	 * enveloped flag are ignored, so every signature is detached XAdES-BES, whereas the real
	 * library also makes other formats and enveloped signatures.
	 */
	public Document signFile(X509Certificate certificado, DataToSign datos, PrivateKey clave, Provider provider) throws Exception {
		XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM");
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		Document doc = dbf.newDocumentBuilder().newDocument();
		String id = "Signature-" + UUID.randomUUID();
		String xades = datos.getEsquema().getSchemaUri();

		Element propiedades = doc.createElementNS(xades, "xades:QualifyingProperties");
		propiedades.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:xades", xades);
		propiedades.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:ds", XMLSignature.XMLNS);
		propiedades.setAttribute("Target", "#" + id);
		Element firmadas = hijo(propiedades, xades, "xades:SignedProperties", null);
		firmadas.setAttribute("Id", id + "-SignedProperties");
		firmadas.setIdAttribute("Id", true);
		Element deFirma = hijo(firmadas, xades, "xades:SignedSignatureProperties", null);
		hijo(deFirma, xades, "xades:SigningTime", Instant.now().toString());
		Element cert = hijo(hijo(deFirma, xades, "xades:SigningCertificate", null), xades, "xades:Cert", null);
		Element digest = hijo(cert, xades, "xades:CertDigest", null);
		hijo(digest, XMLSignature.XMLNS, "ds:DigestMethod", null).setAttribute("Algorithm", DigestMethod.SHA256);
		hijo(digest, XMLSignature.XMLNS, "ds:DigestValue",
				Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(certificado.getEncoded())));
		Element serie = hijo(cert, xades, "xades:IssuerSerial", null);
		hijo(serie, XMLSignature.XMLNS, "ds:X509IssuerName", certificado.getIssuerX500Principal().getName());
		hijo(serie, XMLSignature.XMLNS, "ds:X509SerialNumber", certificado.getSerialNumber().toString());

		DigestMethod sha256 = fac.newDigestMethod(DigestMethod.SHA256, null);
		List<Reference> referencias = new ArrayList<Reference>();
		DOMSignContext contexto = new DOMSignContext(clave, doc);
		for (ObjectToSign objeto : datos.getObjects()) {
			referencias.add(fac.newReference(objeto.getObjectToSign().getUri(), sha256));
			contexto.setURIDereferencer(objeto.getObjectToSign().getResolver());
		}
		referencias.add(fac.newReference("#" + id + "-SignedProperties", sha256, null, TIPO_SIGNED_PROPERTIES, null));
		SignedInfo si = fac.newSignedInfo(
				fac.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE, (C14NMethodParameterSpec) null),
				fac.newSignatureMethod(SignatureMethod.RSA_SHA256, null), referencias);
		KeyInfoFactory kif = fac.getKeyInfoFactory();
		XMLSignature firma = fac.newXMLSignature(si,
				kif.newKeyInfo(Collections.singletonList(kif.newX509Data(Collections.singletonList(certificado)))),
				Collections.singletonList(fac.newXMLObject(Collections.singletonList(new DOMStructure(propiedades)), null, null, null)),
				id, null);
		contexto.setDefaultNamespacePrefix("ds");
		if (provider != null) {
			contexto.setProperty("org.jcp.xml.dsig.internal.dom.SignatureProvider", provider);
		}
		firma.sign(contexto);
		return doc;
	}

	private static Element hijo(Element padre, String ns, String nombre, String texto) {
		Element e = padre.getOwnerDocument().createElementNS(ns, nombre);
		if (texto != null) {
			e.setTextContent(texto);
		}
		padre.appendChild(e);
		return e;
	}
}
