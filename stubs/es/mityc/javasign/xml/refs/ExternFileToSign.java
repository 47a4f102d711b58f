/*
 * Stand-in for the XAdES library, which no registry serves: an outside file to sign, named by a
 * relative URI and read through its resolver.
 */
package es.mityc.javasign.xml.refs;

import javax.xml.crypto.URIDereferencer;

public class ExternFileToSign {
	private final String uri;
	private URIDereferencer resolver;

	public ExternFileToSign(String uri) {
		this.uri = uri;
	}

	public String getUri() {
		return uri;
	}

	public URIDereferencer getResolver() {
		return resolver;
	}

	public void setResolver(URIDereferencer resolver) {
		this.resolver = resolver;
	}
}
