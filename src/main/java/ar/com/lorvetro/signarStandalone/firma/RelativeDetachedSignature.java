/*
 * Configures a detached XAdES-BES signature over one XML file on top of GenericXMLSignature. The
 * two setters supply the input path, read by createDataToSign, and the output name, returned by
 * getSignatureFileName. create hands off to the inherited execute, so both paths need setting
 * before it is called.
 */
package ar.com.lorvetro.signarStandalone.firma;

import es.mityc.firmaJava.libreria.xades.DataToSign;
import es.mityc.firmaJava.libreria.xades.EnumFormatoFirma;
import es.mityc.firmaJava.libreria.xades.XAdESSchemas;
import es.mityc.javasign.xml.refs.ObjectToSign;
import es.mityc.javasign.xml.resolvers.RelativeResourceResolver;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.logging.Level;
import java.util.logging.Logger;

class RelativeDetachedSignature extends GenericXMLSignature {
	
	private String toSignFilePath;
	private String signedFilePath;
	
	
	void create() throws FileNotFoundException {
		execute();
	}

	@Override
	protected DataToSign createDataToSign() {

		// Any exception, including the NullPointerException from new File(null) when
		// toSignFilePath was never set, is logged and turns into a null return rather than
		// propagating.
		DataToSign dataToSign = null;
		try {
			dataToSign = new DataToSign();
			dataToSign.setXadesFormat(EnumFormatoFirma.XAdES_BES);
			dataToSign.setEsquema(XAdESSchemas.XAdES_132);
			dataToSign.setXMLEncoding("UTF-8");
			// Not enveloped: the signature does not sit inside the signed document, which matches
			// the detached reference built below.
			dataToSign.setEnveloped(false);

			File fileIn = new File(this.toSignFilePath);

			// The reference names the input file by its name alone; the resolver reads the input
			// file for it.
			RelativeResourceResolver resolver = new RelativeResourceResolver(fileIn);
			ObjectToSign objectToSign = new ObjectToSign(resolver.getResolver(), null, null, "text/xml", null);
			objectToSign.getObjectToSign().setResolver(resolver);

			dataToSign.addObject(objectToSign);

		} catch (Exception ex) {

			Logger.getLogger(RelativeDetachedSignature.class.getName()).log(Level.SEVERE, null, ex);
			System.out.println("error en el metodo createDataToSign ");
			return null;
		}
		return dataToSign;
	}

	@Override
	protected String getSignatureFileName() {				
		return this.signedFilePath;
	}

	public void setToSignFilePath(String toSignFilePath) {
		this.toSignFilePath = toSignFilePath;
	}


	public void setSignedFilePath(String signedFilePath) {
		this.signedFilePath = signedFilePath;
	}
	
	

}
