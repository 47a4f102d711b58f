/*
 * Stand-in for the XAdES library, which no registry serves: the signature formats it makes.
 */
package es.mityc.firmaJava.libreria.xades;

public enum EnumFormatoFirma {
	XAdES_BES
}
