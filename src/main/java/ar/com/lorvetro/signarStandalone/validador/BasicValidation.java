/*
 * Checks the signatures in a detached XML signature file against the chosen original. validate
 * parses the signature file with namespaces enabled and hands it to ValidarFirmaXML. It passes a
 * resolver rooted at the original file, so the signature's external reference is resolved against
 * that file and not against the signature's own folder.
 */
package ar.com.lorvetro.signarStandalone.validador;

import es.mityc.firmaJava.libreria.xades.ResultadoValidacion;
import es.mityc.firmaJava.libreria.xades.ValidarFirmaXML;
import es.mityc.javasign.xml.resolvers.RelativeResourceResolver;

import java.io.File;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

/**
 * Valida las firmas de un archivo de firma XML contra el archivo original elegido, al que apunta
 * su referencia externa.
 */
public class BasicValidation {

	private String filePathOriginal;
	private String filePathFirma;

	public BasicValidation(String filePathOriginal, String filePathFirma) {
		this.filePathOriginal = filePathOriginal;
		this.filePathFirma = filePathFirma;
	}

	public ArrayList<ResultadoValidacion> validate() {
		Document firma;
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setNamespaceAware(true);
			firma = dbf.newDocumentBuilder().parse(new File(filePathFirma));
		} catch (Exception e) {
			ArrayList<ResultadoValidacion> error = new ArrayList<ResultadoValidacion>();
			error.add(new ResultadoValidacion(false, "No se pudo leer el archivo de firma: " + e.getMessage(), null));
			return error;
		}
		return new ValidarFirmaXML().validar(firma, new RelativeResourceResolver(new File(filePathOriginal)));
	}
}
