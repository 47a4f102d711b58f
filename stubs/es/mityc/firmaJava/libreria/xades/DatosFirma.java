/*
 * Stand-in for the XAdES library, which no registry serves: the signer's chain and signing time
 * read from a signature.
 */
package es.mityc.firmaJava.libreria.xades;

import java.security.cert.CertPath;
import java.util.Date;

public class DatosFirma {
	private final CertPath cadenaFirma;
	private final Date fechaFirma;

	public DatosFirma(CertPath cadenaFirma, Date fechaFirma) {
		this.cadenaFirma = cadenaFirma;
		this.fechaFirma = fechaFirma;
	}

	public CertPath getCadenaFirma() {
		return cadenaFirma;
	}

	public Date getFechaFirma() {
		return fechaFirma;
	}
}
