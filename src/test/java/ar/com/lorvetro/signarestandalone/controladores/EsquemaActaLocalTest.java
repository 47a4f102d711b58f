/*
 * Runs a remote schema end to end. The HTTP server serves esquema.json, which asks for PDF signing
 * with the actas template, local files, one additional field "Conforme" and an upload back to the
 * server. The app starts on its own thread with the schema URL and a JSON of parameters, so the
 * test thread stays free to answer the folder chooser that appears at startup. The server's
 * recibidos folder is then read to check the uploaded form fields and the PDF.
 */
package ar.com.lorvetro.signarestandalone.controladores;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ar.com.lorvetro.Ui;
import ar.com.lorvetro.signarStandalone.runnable.AppMainStandalone;

import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;

import java.awt.Rectangle;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.swing.JTable;

import org.junit.Test;

import standin.ServidorHttp;

/**
 * Origen local (los PDF se eligen al iniciar, tambien uno de nombre corto) con
 * un campo adicional, y plantilla de actas, cuyos valores se escriben en la hoja 1 antes de firmar.
 */
public class EsquemaActaLocalTest {

	@Test
	public void eligeLosPdfYEscribeElActaAntesDeFirmar() throws Exception {
		File casa = Ui.casaTemporal();
		File carpeta = new File(casa, "servidor");
		// Ui.servidor replaces {port} with the server's port. The test expects "&{estado}" to take
		// the value set by the chosen option of the additional field, and ${accion} and ${valores}
		// to come from the parameters given to main.
		ServidorHttp s = Ui.servidor(carpeta, "esquema.json", "{\"templateVersion\": \"test\", \"data\": {"
				+ "\"signatureType\": \"PDF\", \"template\": {\"id\": \"signar_03\"}, \"pdfSignatureConfig\": {\"reason\": \"Acta ${accion}\"},"
				+ "\"certConfig\": {\"certificateLocation\": [\"HWTOKEN\"]}, \"fileOrigins\": {\"local\": {}},"
				+ "\"additionalFields\": [{\"name\": \"Conforme\", \"values\": {\"si\": {\"set\": {\"estado\": \"OK\"}}, \"no\": {\"set\": {\"estado\": \"OBS\"}}}}],"
				+ "\"fileDestination\": {\"remote\": {\"URI\": \"http://127.0.0.1:{port}/actas/{$FILE_ID}\", \"method\": \"POST\", \"fileField\": \"acta\","
				+ "  \"formFields\": {\"nombre\": \"{$FILE_NAME}\", \"estado\": \"&{estado}\"}}},"
				+ "\"formFields\": {\"values\": \"${valores}\"}}}");
		File docs = new File(casa, "actas");
		docs.mkdirs();
		Ui.pdf(new File(docs, "acta1.pdf"), 1);
		Ui.pdf(new File(docs, "ab.pdf"), 1);
		// leeme.txt is in the chosen folder, but only the two PDFs must be loaded.
		Files.write(new File(docs, "leeme.txt").toPath(), new byte[] { 1 });
		String parametros = "{\"accion\": \"habilitacion\", \"valores\": {\"nombre_habilitador\": \"Juan Paz\", \"cuil_habilitador\": \"20-111-1\","
				+ "\"nombre_or\": \"Maria Sol\", \"cuil_or\": \"27-222-2\"}}";
		new Thread(() -> {
			try {
				AppMainStandalone.main(new String[] { "http://127.0.0.1:" + s.getPuerto() + "/esquema.json", parametros });
			} catch (Exception e) {
				e.printStackTrace();
			}
		}).start();
		Ui.elegir(docs);
		Principal p = Principal.getInstance();
		Ui.esperar(() -> p.getCantDocumentos() == 2, "documentos locales");
		JTable tabla = Ui.esperarComponente(JTable.class, t -> t.getRowCount() == 2, "tabla");
		// Row order is not fixed, so the index of ab.pdf is looked up first.
		int ab = p.getDocumentos().get(0).getNombreVisible().equals("ab.pdf") ? 0 : 1;
		assertEquals("acta1.pdf", p.getDocumentos().get(1 - ab).getNombreVisible());
		// Column 2 is the additional-field check box, and it starts ticked on both rows.
		assertEquals(true, Ui.enEdt(() -> tabla.getValueAt(0, 2).equals(true) && tabla.getValueAt(1, 2).equals(true)));
		Rectangle celda = Ui.enEdt(() -> tabla.getCellRect(ab, 2, true));
		// A real mouse click through Robot, so the table's own editor handles it; unticking must
		// set that row's field to "no".
		Ui.clic(tabla, celda.x + celda.width / 2, celda.y + celda.height / 2);
		Ui.esperar(() -> "no".equals(p.getDocumentos().get(ab).getAdditionalField()), "fila");

		Ui.pulsar("Firmar");
		Ui.pulsar("Aceptar");
		Ui.mensaje("Proceso de firma finalizado");
		File recibidos = new File(carpeta, "recibidos");
		String campos = new String(Files.readAllBytes(new File(recibidos, "1-campos.json").toPath()), StandardCharsets.UTF_8)
				+ new String(Files.readAllBytes(new File(recibidos, "2-campos.json").toPath()), StandardCharsets.UTF_8);
		// Each upload leaves a numbered "-campos.json". The unticked ab.pdf must carry estado OBS
		// and acta1 must carry OK, with nombre set to the file name without its extension.
		assertTrue(campos, campos.contains("{\"estado\":\"OBS\",\"nombre\":\"ab\"}") && campos.contains("{\"estado\":\"OK\",\"nombre\":\"acta1\"}"));
		File[] subidos = recibidos.listFiles((d, n) -> n.contains("-acta1") && n.endsWith("-f.pdf"));
		PdfReader acta = new PdfReader(subidos[0].getAbsolutePath());
		String hoja = PdfTextExtractor.getTextFromPage(acta, 1);
		for (String valor : new String[] { "Juan Paz", "20-111-1", "Maria Sol", "27-222-2" }) {
			assertTrue(hoja, hoja.contains(valor));
		}
		// The reason from pdfSignatureConfig must have ${accion} replaced by the parameter's
		// value.
		assertEquals("Acta habilitacion", acta.getAcroFields().verifySignature("Signature1").getReason());
	}
}
