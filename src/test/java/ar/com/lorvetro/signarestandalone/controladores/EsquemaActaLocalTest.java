package ar.com.lorvetro.signarestandalone.controladores;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ar.com.lorvetro.Ui;
import ar.com.lorvetro.signarStandalone.runnable.AppMainStandalone;

import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import standin.ServidorHttp;

/**
 * Trabajos 12 y 17: origen local (los PDF se eligen al iniciar) y plantilla de actas, cuyos valores
 * se escriben en la hoja 1 antes de firmar.
 */
public class EsquemaActaLocalTest {

	@Test
	public void eligeLosPdfYEscribeElActaAntesDeFirmar() throws Exception {
		File casa = Ui.casaTemporal();
		File carpeta = new File(casa, "servidor");
		ServidorHttp s = Ui.servidor(carpeta, "esquema.json", "{\"templateVersion\": \"test\", \"data\": {"
				+ "\"signatureType\": \"PDF\", \"template\": {\"id\": \"signar_03\"}, \"pdfSignatureConfig\": {\"reason\": \"Acta ${accion}\"},"
				+ "\"certConfig\": {\"certificateLocation\": [\"HWTOKEN\"]}, \"fileOrigins\": {\"local\": {}},"
				+ "\"fileDestination\": {\"remote\": {\"URI\": \"http://127.0.0.1:{port}/actas/{$FILE_ID}\", \"method\": \"POST\", \"fileField\": \"acta\", \"formFields\": {}}},"
				+ "\"formFields\": {\"values\": \"${valores}\"}}}");
		File docs = new File(casa, "actas");
		docs.mkdirs();
		Ui.pdf(new File(docs, "acta1.pdf"), 1);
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
		Ui.esperar(() -> p.getCantDocumentos() == 1, "documento local");
		assertEquals("acta1.pdf", p.getDocumentos().get(0).getNombreVisible());

		Ui.pulsar("Firmar");
		Ui.pulsar("Aceptar");
		Ui.mensaje("Proceso de firma finalizado");
		File[] subidos = new File(carpeta, "recibidos").listFiles((d, n) -> n.startsWith("1-acta1") && n.endsWith("-f.pdf"));
		PdfReader acta = new PdfReader(subidos[0].getAbsolutePath());
		String hoja = PdfTextExtractor.getTextFromPage(acta, 1);
		for (String valor : new String[] { "Juan Paz", "20-111-1", "Maria Sol", "27-222-2" }) {
			assertTrue(hoja, hoja.contains(valor));
		}
		assertEquals("Acta habilitacion", acta.getAcroFields().verifySignature("Signature1").getReason());
	}
}
