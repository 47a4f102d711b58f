/*
 * Stand-in for the XAdES library, which no registry serves: the outcome of checking one signature.
 */
package es.mityc.firmaJava.libreria.xades;

public class ResultadoValidacion {
	private final boolean validate;
	private final String log;
	private final DatosFirma datosFirma;

	public ResultadoValidacion(boolean validate, String log, DatosFirma datosFirma) {
		this.validate = validate;
		this.log = log;
		this.datosFirma = datosFirma;
	}

	public boolean isValidate() {
		return validate;
	}

	public String getLog() {
		return log;
	}

	public DatosFirma getDatosFirma() {
		return datosFirma;
	}
}
