/*
 * Stand-in for the XAdES library, which no registry serves: checks each signature of a document
 * with the JDK's javax.xml.crypto.dsig, reading the signer's chain and signing time.
 */
package es.mityc.firmaJava.libreria.xades;

import java.security.Key;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.crypto.AlgorithmMethod;
import javax.xml.crypto.KeySelector;
import javax.xml.crypto.KeySelectorException;
import javax.xml.crypto.KeySelectorResult;
import javax.xml.crypto.URIDereferencer;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.X509Data;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ValidarFirmaXML {

	/**
	 * This stub checks only the XML signature value and its references; it never compares the
	 * signed xades:SigningCertificate digest with the certificate in KeyInfo, a check the real
	 * library makes as part of XAdES validation.
	 */
	public ArrayList<ResultadoValidacion> validar(Document doc, URIDereferencer resolver) {
		ArrayList<ResultadoValidacion> resultados = new ArrayList<ResultadoValidacion>();
		NodeList firmas = doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature");
		if (firmas.getLength() == 0) {
			resultados.add(new ResultadoValidacion(false, "El archivo no contiene una firma XML.", null));
		}
		for (int i = 0; i < firmas.getLength(); i++) {
			resultados.add(validar((Element) firmas.item(i), resolver));
		}
		return resultados;
	}

	private ResultadoValidacion validar(Element elemento, URIDereferencer resolver) {
		List<X509Certificate> cadena = new ArrayList<X509Certificate>();
		DOMValidateContext contexto = new DOMValidateContext(new KeySelector() {
			@Override
			public KeySelectorResult select(KeyInfo keyInfo, Purpose purpose, AlgorithmMethod method, XMLCryptoContext context)
					throws KeySelectorException {
				for (Object contenido : keyInfo == null || !cadena.isEmpty() ? new ArrayList<Object>() : keyInfo.getContent()) {
					if (contenido instanceof X509Data) {
						for (Object dato : ((X509Data) contenido).getContent()) {
							if (dato instanceof X509Certificate) {
								cadena.add((X509Certificate) dato);
							}
						}
					}
				}
				if (cadena.isEmpty()) {
					throw new KeySelectorException("La firma no incluye el certificado del firmante.");
				}
				Key clave = cadena.get(0).getPublicKey();
				return () -> clave;
			}
		}, elemento);
		contexto.setURIDereferencer(resolver);
		NodeList firmadas = elemento.getElementsByTagNameNS("*", "SignedProperties");
		for (int i = 0; i < firmadas.getLength(); i++) {
			contexto.setIdAttributeNS((Element) firmadas.item(i), null, "Id");
		}
		try {
			XMLSignature firma = XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(contexto);
			if (!firma.validate(contexto)) {
				String log = "";
				if (!firma.getSignatureValue().validate(contexto)) {
					log += "El valor de la firma no corresponde al certificado del firmante.\n";
				}
				for (Object ref : firma.getSignedInfo().getReferences()) {
					if (!((Reference) ref).validate(contexto)) {
						log += "El contenido de la referencia " + ((Reference) ref).getURI() + " fue modificado luego de la firma.\n";
					}
				}
				return new ResultadoValidacion(false, log, null);
			}
			NodeList horas = elemento.getElementsByTagNameNS("*", "SigningTime");
			Date fecha = horas.getLength() == 0 ? null : Date.from(OffsetDateTime.parse(horas.item(0).getTextContent().trim()).toInstant());
			return new ResultadoValidacion(true, "", new DatosFirma(CertificateFactory.getInstance("X.509").generateCertPath(cadena), fecha));
		} catch (Exception e) {
			Throwable causa = e;
			while (causa.getCause() != null) {
				causa = causa.getCause();
			}
			return new ResultadoValidacion(false, "No se pudo verificar la firma: " + causa.getMessage(), null);
		}
	}
}
