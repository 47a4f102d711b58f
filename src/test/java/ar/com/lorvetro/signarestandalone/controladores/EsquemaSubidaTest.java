/*
 * Serves two documents from a local server and sends uploads to a separate HttpServer. That server
 * answers 500 with an HTML page for the path ending in /1, and 200 with plain text otherwise. The
 * test signs both documents and expects the rejected upload to be reported while the other goes
 * through. It also checks that keepName turned RECIBO.PDF into RECIBO-f.PDF, keeping the uppercase
 * extension.
 */
package ar.com.lorvetro.signarestandalone.controladores;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ar.com.lorvetro.Ui;
import ar.com.lorvetro.signarStandalone.entidades.EstadoDoc;
import ar.com.lorvetro.signarStandalone.runnable.AppMainStandalone;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

import standin.ServidorHttp;

/**
 * El servidor de subida contesta paginas que no son JSON; la subida rechazada se
 * informa y la otra sigue, con keepName y la extension en mayusculas.
 */
public class EsquemaSubidaTest {

	@Test
	public void unaSubidaRechazadaSeInformaYLaOtraSigue() throws Exception {
		File casa = Ui.casaTemporal();
		File carpeta = new File(casa, "servidor");
		new File(carpeta, "documentos").mkdirs();
		Ui.pdf(new File(carpeta, "documentos/1"), 1);
		Ui.pdf(new File(carpeta, "documentos/RECIBO.PDF"), 1);
		// The handler adds entries from the server's threads while the test thread reads the list,
		// hence a thread-safe list.
		List<String> subidas = new CopyOnWriteArrayList<String>();
		HttpServer destino = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		destino.createContext("/", ex -> {
			// ISO-8859-1 maps every byte to one char, so a multipart body holding binary PDF bytes
			// decodes without error and its filename header can be searched.
			String cuerpo = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
			boolean rechazo = ex.getRequestURI().getPath().endsWith("/1");
			// Each entry is the request path, followed by RECIBO-f.PDF only when the multipart
			// body names that file.
			subidas.add(ex.getRequestURI().getPath() + (cuerpo.contains("filename=\"RECIBO-f.PDF\"") ? " RECIBO-f.PDF" : ""));
			byte[] pagina = (rechazo ? "<html>Error interno</html>" : "recibido").getBytes(StandardCharsets.UTF_8);
			// The length given equals the page's byte count, so the response goes out with that
			// fixed Content-Length.
			ex.sendResponseHeaders(rechazo ? 500 : 200, pagina.length);
			try (OutputStream os = ex.getResponseBody()) {
				os.write(pagina);
			}
		});
		destino.start();
		ServidorHttp s = Ui.servidor(carpeta, "esquema.json", "{\"templateVersion\": \"test\", \"data\": {"
				+ "\"signatureType\": \"PDF\", \"pdfSignatureConfig\": {\"reason\": \"Recibo\"}, \"certConfig\": {\"certificateLocation\": [\"HWTOKEN\"]},"
				+ "\"fileOrigins\": {\"remote\": {\"URI\": \"http://127.0.0.1:{port}/documentos/{$FILE_ID}\", \"method\": \"GET\", \"fileList\": \"${docs}\"}},"
				+ "\"fileDestination\": {\"remote\": {\"URI\": \"http://127.0.0.1:" + destino.getAddress().getPort() + "/subir/{$FILE_ID}\", \"method\": \"POST\","
				+ "  \"fileField\": \"archivo\", \"keepName\": true, \"formFields\": {}}}}}");
		// docs holds the ids 1 and RECIBO.PDF, and each goes into {$FILE_ID} in both the download
		// URI and the upload URI.
		AppMainStandalone.main(new String[] { "http://127.0.0.1:" + s.getPuerto() + "/esquema.json", "{\"docs\": [\"1\", \"RECIBO.PDF\"]}" });
		Principal p = Principal.getInstance();
		Ui.esperar(() -> p.getCantDocumentos() == 2 && p.getDocumentos().stream().allMatch(d -> d.getEstado() == EstadoDoc.CARGADO), "descargas");
		assertEquals("RECIBO.PDF", p.getDocumentos().get(1).getNombreVisible());

		Ui.pulsar("Firmar");
		Ui.pulsar("Aceptar");
		// The rejected upload, id 1, must be the one named in the report.
		Ui.responder(Ui.mensaje("no pudieron ser subidos luego de ser firmados:\n1__"), 0);
		Ui.mensaje("Proceso de firma finalizado");
		// Both uploads were attempted, in list order, and only the second carried the RECIBO-f.PDF
		// file name.
		assertEquals("[/subir/1, /subir/RECIBO.PDF RECIBO-f.PDF]", subidas.toString());
		// Afterwards a single document remains in the list and it is SUBIDO, so the rejected one
		// was removed.
		assertEquals(1, p.getDocumentos().size());
		assertEquals(EstadoDoc.SUBIDO, p.getDocumentos().get(0).getEstado());
	}
}
