/*
 * Stand-in for the XAdES library, which no registry serves: one object a signature covers.
 */
package es.mityc.javasign.xml.refs;

import java.net.URI;

public class ObjectToSign {
	private final ExternFileToSign objectToSign;
	private final String mimeType;

	public ObjectToSign(ExternFileToSign objectToSign, String description, Object identifier, String mimeType, URI encoding) {
		this.objectToSign = objectToSign;
		this.mimeType = mimeType;
	}

	public ExternFileToSign getObjectToSign() {
		return objectToSign;
	}

	public String getMimeType() {
		return mimeType;
	}
}
