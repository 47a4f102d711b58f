/*
 * Stand-in for the XAdES library, which no registry serves: what a signature is made of.
 */
package es.mityc.firmaJava.libreria.xades;

import es.mityc.javasign.xml.refs.ObjectToSign;

import java.util.ArrayList;
import java.util.List;

public class DataToSign {
	private EnumFormatoFirma xadesFormat;
	private XAdESSchemas esquema;
	private String xmlEncoding;
	private boolean enveloped;
	private final List<ObjectToSign> objects = new ArrayList<ObjectToSign>();

	public void setXadesFormat(EnumFormatoFirma xadesFormat) {
		this.xadesFormat = xadesFormat;
	}

	public EnumFormatoFirma getXadesFormat() {
		return xadesFormat;
	}

	public void setEsquema(XAdESSchemas esquema) {
		this.esquema = esquema;
	}

	public XAdESSchemas getEsquema() {
		return esquema;
	}

	public void setXMLEncoding(String xmlEncoding) {
		this.xmlEncoding = xmlEncoding;
	}

	public String getXMLEncoding() {
		return xmlEncoding;
	}

	/**
	 * This stub's FirmaXML ignores this flag and always signs detached, unlike the real library,
	 * which can envelop the signature.
	 */
	public void setEnveloped(boolean enveloped) {
		this.enveloped = enveloped;
	}

	public boolean isEnveloped() {
		return enveloped;
	}

	public void addObject(ObjectToSign object) {
		objects.add(object);
	}

	public List<ObjectToSign> getObjects() {
		return objects;
	}
}
