/*
 * Stand-in for the XAdES library, which no registry serves: the XAdES versions, by namespace.
 */
package es.mityc.firmaJava.libreria.xades;

public enum XAdESSchemas {
	XAdES_132("http://uri.etsi.org/01903/v1.3.2#");

	private final String schemaUri;

	XAdESSchemas(String schemaUri) {
		this.schemaUri = schemaUri;
	}

	public String getSchemaUri() {
		return schemaUri;
	}
}
