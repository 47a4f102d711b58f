/*
 * Checks a signature file against its original through BasicValidation and joins every result into
 * one text report shown in a Swing dialog. Results are read in list order. A valid result adds the
 * signer's certificate subject, one field per line, and the signing time. An invalid result adds
 * the validation log instead.
 */
package ar.com.lorvetro.signarStandalone.validador;

import es.mityc.firmaJava.libreria.xades.ResultadoValidacion;

import java.io.IOException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import javax.swing.JOptionPane;

public class ValidationLib {

	/**
	 * Metodo que verifica la firma 
	 * @param filePathOriginal Ruta del archivo original
	 * @param filePathFirma	Ruta del archivo con la firma a verificar
	 * @throws IOException
	 */
	public static void validar(String filePathOriginal,String filePathFirma) throws IOException {
		
		BasicValidation basicValidation = new BasicValidation(filePathOriginal, filePathFirma);
		ArrayList<ResultadoValidacion> results = basicValidation.validate();
		
		  ResultadoValidacion result = null;
			Iterator<ResultadoValidacion> it = results.iterator();
			
			String mensaje = "";
			// Each result appends its own block to mensaje, so several signatures give stacked
			// blocks; an empty result list still opens a dialog with an empty message.
			while(it.hasNext()) {
				result = it.next();
				
				 if (result.isValidate()) {
					 mensaje += "La firma es válida.\n";
					 // Only the first certificate of the signature chain is read; its subject DN
					 // is split on commas below so each attribute gets its own line, e.g. "CN=A,
					 // O=B" becomes "CN=A, \n O=B, \n" with the leading space kept.
					 String certificado = ""+(((X509Certificate)result.getDatosFirma().getCadenaFirma().getCertificates().get(0)).getSubjectDN());
					 mensaje += "Certificado:\n";	
					 String[] arrayCert = certificado.split(",");
					 
					 for(String s : arrayCert) {
						 mensaje += s+", \n";
					 }
					 SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
					 Date fecha = result.getDatosFirma().getFechaFirma();
					 String strFecha = sdf.format(fecha);
					 mensaje += "Fecha de la firma: "+strFecha+"\n";
				 } else {
					mensaje += "La firma no es válida.\n";
					 mensaje+= result.getLog();
				 }
			}
			mostrarMensaje(mensaje,"info");
	}
	
	/**
	 * The tipo string selects the dialog icon; any value other than "error" or "info" shows no
	 * dialog at all.
	 */
	private static void mostrarMensaje(String mensaje, String tipo) {
		if(tipo.equals("error")){
			JOptionPane.showMessageDialog(null, mensaje,
	                "Firma Digital", JOptionPane.ERROR_MESSAGE);
		} else if (tipo.equals("info")){
			JOptionPane.showMessageDialog(null, mensaje,
	                 "Firma Digital", JOptionPane.INFORMATION_MESSAGE);
		}
	}
}
