/*
 * Stand-in for the XAdES library, which no registry serves: resolves the external reference to the
 * given file; same-document references go to the JDK's resolver.
 */
package es.mityc.javasign.xml.resolvers;

import es.mityc.javasign.xml.refs.ExternFileToSign;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import javax.xml.crypto.Data;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.URIDereferencer;
import javax.xml.crypto.URIReference;
import javax.xml.crypto.URIReferenceException;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dsig.XMLSignatureFactory;

public class RelativeResourceResolver implements URIDereferencer {
	private final File base;

	public RelativeResourceResolver(File base) {
		this.base = base.getAbsoluteFile();
	}

	/** The reference to the base file itself, by its name as a relative URI. */
	public ExternFileToSign getResolver() {
		try {
			return new ExternFileToSign(new URI(null, null, base.getName(), null).toASCIIString());
		} catch (URISyntaxException e) {
			throw new IllegalArgumentException(e);
		}
	}

	@Override
	public Data dereference(URIReference reference, XMLCryptoContext context) throws URIReferenceException {
		String uri = reference.getURI();
		if (uri == null || uri.isEmpty() || uri.startsWith("#")) {
			return XMLSignatureFactory.getInstance("DOM").getURIDereferencer().dereference(reference, context);
		}
		try {
			return new OctetStreamData(new FileInputStream(base), uri, null);
		} catch (IOException e) {
			throw new URIReferenceException("No se encontró el archivo firmado " + uri, e);
		}
	}
}
