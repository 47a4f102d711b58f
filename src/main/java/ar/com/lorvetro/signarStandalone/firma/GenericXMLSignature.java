/*
 * Signs XML data with the MITyC XAdES library and writes the signed document to a file. A subclass
 * supplies the data to sign and the output path through the two abstract methods. Callers must set
 * the certificate, key and provider before execute, because execute passes those fields straight
 * to FirmaXML.signFile. Signing and writing failures become IllegalStateException, except a
 * FileNotFoundException on opening the output, which reaches the caller unchanged.
 */
package ar.com.lorvetro.signarStandalone.firma;

import es.mityc.firmaJava.libreria.xades.DataToSign;
import es.mityc.firmaJava.libreria.xades.FirmaXML;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.cert.X509Certificate;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

/**
 * Base de las firmas XML: la subclase dice que se firma y donde se guarda la firma; execute firma
 * con el certificado, la clave y el proveedor dados y escribe el resultado.
 */
public abstract class GenericXMLSignature {

	private X509Certificate certificate;
	private PrivateKey privateKey;
	private Provider provider;

	protected abstract DataToSign createDataToSign();

	protected abstract String getSignatureFileName();

	public void setCertificate(X509Certificate certificate) {
		this.certificate = certificate;
	}

	public void setPrivateKey(PrivateKey privateKey) {
		this.privateKey = privateKey;
	}

	public void setProvider(Provider provider) {
		this.provider = provider;
	}

	/**
	 * The signed DOM is built fully in memory before the output file is opened, so a signing
	 * failure never creates or truncates the output file.
	 */
	protected void execute() throws FileNotFoundException {
		DataToSign dataToSign = createDataToSign();
		if (dataToSign == null) {
			throw new IllegalStateException("No se pudieron preparar los datos a firmar.");
		}
		Document firmado;
		try {
			firmado = new FirmaXML().signFile(certificate, dataToSign, privateKey, provider);
		} catch (Exception e) {
			throw new IllegalStateException("No se pudo firmar el documento: " + e.getMessage(), e);
		}
		try (OutputStream os = new FileOutputStream(getSignatureFileName())) {
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			// The output encoding follows the encoding declared by the data to sign, so the
			// written bytes match the document's declared encoding.
			transformer.setOutputProperty(OutputKeys.ENCODING, dataToSign.getXMLEncoding());
			transformer.transform(new DOMSource(firmado), new StreamResult(os));
		} catch (FileNotFoundException e) {
			throw e;
		} catch (IOException | javax.xml.transform.TransformerException e) {
			throw new IllegalStateException("No se pudo guardar la firma: " + e.getMessage(), e);
		}
	}
}
