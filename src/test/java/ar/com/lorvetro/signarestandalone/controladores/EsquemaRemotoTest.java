/*
 * Runs schema mode end to end against a local HTTP server that serves the schema, a parameter
 * file, dropdown options and two PDFs. The parameter file lists four documents, and two of them
 * (998, 999) have no file, so they must be reported. The other two are downloaded with the shared
 * Authorization header and the X-Tramite header. The test picks a dropdown option, sets the
 * additional field for every row and then for the first row, and signs with the token. It then
 * checks the uploaded form fields, the signature reason and page, and the footprint.
 */
package ar.com.lorvetro.signarestandalone.controladores;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ar.com.lorvetro.Ui;
import ar.com.lorvetro.signarStandalone.entidades.Documento;
import ar.com.lorvetro.signarStandalone.entidades.EstadoDoc;
import ar.com.lorvetro.signarStandalone.runnable.AppMainStandalone;

import com.itextpdf.text.pdf.AcroFields;
import com.itextpdf.text.pdf.PdfReader;

import java.awt.Rectangle;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTable;

import org.junit.Test;

import standin.ServidorHttp;

/**
 * Un esquema de prueba descargado del servidor, documentos remotos
 * (dos que faltan, uno por renglon en los mensajes), campo adicional por fila y en el encabezado,
 * firma y subida con sus campos, y la huella.
 */
public class EsquemaRemotoTest {

	/**
	 * ${name} comes from parametros.json and {$...} is filled per document. &{name} comes from the
	 * set of the additional-field value chosen for that document; for example, &{estado} gives OK
	 * under conformidad and OBS under disconformidad.
	 */
	static final String ESQUEMA = "{\"templateVersion\": \"test\", \"data\": {"
			+ "\"signatureType\": \"PDF\", \"template\": {\"id\": \"signar_01\"},"
			+ "\"sharedHeaders\": {\"Authorization\": \"Bearer ${token}\"},"
			+ "\"interfaz\": {\"username\": \"${usuario}\", \"title\": \"Tramite ${tramite}\", \"alwaysOnTop\": true,"
			+ "  \"dropdown\": {\"optionsUrl\": \"${servidor}/opciones.json\"}},"
			+ "\"additionalFields\": [{\"name\": \"Conforme\", \"values\": {"
			+ "  \"conformidad\": {\"set\": {\"motivo\": \"Conforme\", \"estado\": \"OK\"}},"
			+ "  \"disconformidad\": {\"set\": {\"motivo\": \"En disconformidad\", \"estado\": \"OBS\"}}}}],"
			+ "\"pdfSignatureConfig\": {\"reason\": \"&{motivo} - {$SIGNER}\", \"VisibilityConfig\": {\"signaturePage\": \"first\", \"signatureLocation\": \"upper-left\"}},"
			+ "\"certConfig\": {\"certificateLocation\": [\"HWTOKEN\"]},"
			+ "\"fileOrigins\": {\"remote\": {\"URI\": \"${servidor}/documentos/{$FILE_ID}\", \"method\": \"GET\", \"fileList\": \"${archivos}\","
			+ "  \"headers\": {\"X-Tramite\": \"${tramite}\"}}},"
			+ "\"fileDestination\": {\"remote\": {\"URI\": \"${servidor}/subidos/{$FILE_ID}\", \"method\": \"POST\", \"fileField\": \"archivo\", \"keepName\": true,"
			+ "  \"formFields\": {\"documento\": \"{$FILE_ID}\", \"firmante\": \"{$SIGNER}\", \"tipo\": \"{$SELECTED_OPTION}\", \"nombre\": \"{$FILE_NAME}\","
			+ "    \"estado\": \"&{estado}\", \"tramite\": \"${tramite}\"}}}}}";

	@Test
	public void descargaFirmaYSubeLosDocumentos() throws Exception {
		File casa = Ui.casaTemporal();
		File carpeta = new File(casa, "servidor");
		// archivos mixes objects carrying an id and a path, where the path becomes the visible
		// name, with bare ids; only 101 and 102 have files on disk.
		ServidorHttp s = Ui.servidor(carpeta, "esquema.json", ESQUEMA,
				"parametros.json", "{\"servidor\": \"http://127.0.0.1:{port}\", \"token\": \"t0k\", \"usuario\": \"Ana\", \"tramite\": \"T-7\","
						+ "\"archivos\": [{\"id\": \"101\", \"path\": \"contrato.pdf\"}, \"998\", \"999\", {\"id\": \"102\", \"path\": \"recibo.pdf\"}]}",
				"opciones.json", "[{\"id\": \"F1\", \"nombre\": \"Factura\"}, {\"id\": \"R1\", \"nombre\": \"Recibo\"}]");
		new File(carpeta, "documentos").mkdirs();
		Ui.pdf(new File(carpeta, "documentos/101"), 1);
		Ui.pdf(new File(carpeta, "documentos/102"), 1);
		// Footprints are posted to the same server, whose folder is later read for footprints.log.
		System.setProperty("signar.footprint.url", "http://127.0.0.1:" + s.getPuerto());
		String base = "http://127.0.0.1:" + s.getPuerto();
		AppMainStandalone.main(new String[] { base + "/esquema.json", base + "/parametros.json" });

		Principal p = Principal.getInstance();
		// Only 101 and 102 become documents; 998 and 999 show up again only in the messages after
		// signing.
		Ui.esperar(() -> p.getCantDocumentos() == 2 && p.getDocumentos().stream().allMatch(d -> d.getEstado() == EstadoDoc.CARGADO), "descargas");
		assertEquals(1, new File(casa, ".lorvetro").listFiles((d, n) -> n.endsWith(".json")).length);
		assertEquals("contrato.pdf", p.getDocumentos().get(0).getNombreVisible());
		assertTrue(p.getFrame().isAlwaysOnTop());
		Ui.esperarComponente(JLabel.class, l -> "Tramite T-7".equals(l.getText()), "titulo");
		Ui.esperarComponente(JLabel.class, l -> "Usuario: Ana".equals(l.getText()), "usuario");
		String peticiones = new String(Files.readAllBytes(new File(carpeta, "peticiones.log").toPath()), StandardCharsets.UTF_8);
		// With (?s) the outer .* spans lines, while [^\n]* keeps the bearer token and the T-7
		// value on the same request line as GET /documentos/101.
		assertTrue(peticiones, peticiones.matches("(?s).*GET /documentos/101 [^\n]*\"Bearer t0k\"[^\n]*\"T-7\".*"));

		// The dropdown is recognised by Factura, the first name in opciones.json.
		JComboBox<?> opciones = Ui.esperarComponente(JComboBox.class, c -> "Factura".equals(c.getItemAt(0)), "desplegable");
		Ui.enEdt(() -> {
			// Choosing the name Recibo makes its id, R1, the tipo sent with every upload.
			opciones.setSelectedItem("Recibo");
			return null;
		});
		JTable tabla = Ui.esperarComponente(JTable.class, t -> true, "tabla");
		// The header click sets every row to disconformidad, and the later cell click on row 0
		// switches only that row back. So 101 ends with estado OK and 102 with OBS.
		Rectangle encabezado = Ui.enEdt(() -> tabla.getTableHeader().getHeaderRect(2));
		Ui.clic(tabla.getTableHeader(), encabezado.x + encabezado.width / 2, encabezado.height / 2);
		Ui.esperar(() -> p.getDocumentos().stream().allMatch(d -> "disconformidad".equals(d.getAdditionalField())), "encabezado");
		// This is the cell in row 0, column 2, clicked at its centre.
		Rectangle celda = Ui.enEdt(() -> tabla.getCellRect(0, 2, true));
		Ui.clic(tabla, celda.x + celda.width / 2, celda.y + celda.height / 2);
		Ui.esperar(() -> "conformidad".equals(p.getDocumentos().get(0).getAdditionalField()), "fila");

		Ui.pulsar("Firmar");
		Ui.pulsar("Aceptar");
		// Each missing id is followed by a newline. After this message is dismissed with option 0,
		// a second message must name the same ids as not uploaded.
		Ui.responder(Ui.mensaje("quitados de la lista al no poder ser firmados:\n998\n999\n"), 0);
		Ui.mensaje("no pudieron ser subidos luego de ser firmados:\n998\n999\n");

		// Only the two loaded documents remain, and each must have reached SUBIDO.
		for (Documento d : p.getDocumentos()) {
			assertEquals(EstadoDoc.SUBIDO, d.getEstado());
		}
		File recibidos = new File(carpeta, "recibidos");
		// The files prefixed 1- and 2- are read in that order and must match 101 and then 102.
		// {$FILE_NAME} gives the name without its extension, and the keys appear sorted in the
		// expected text.
		String campos = new String(Files.readAllBytes(new File(recibidos, "1-campos.json").toPath()), StandardCharsets.UTF_8)
				+ new String(Files.readAllBytes(new File(recibidos, "2-campos.json").toPath()), StandardCharsets.UTF_8);
		assertEquals("{\"documento\":\"101\",\"estado\":\"OK\",\"firmante\":\"Firmante De Prueba\",\"nombre\":\"contrato\",\"tipo\":\"R1\",\"tramite\":\"T-7\"}"
				+ "{\"documento\":\"102\",\"estado\":\"OBS\",\"firmante\":\"Firmante De Prueba\",\"nombre\":\"recibo\",\"tipo\":\"R1\",\"tramite\":\"T-7\"}", campos);
		// With keepName the signed upload of 102 keeps the name recibo, with -f before the
		// extension.
		AcroFields firma = new PdfReader(new File(recibidos, "2-recibo-f.pdf").getAbsolutePath()).getAcroFields();
		// The reason "&{motivo} - {$SIGNER}" is resolved with the motivo of the disconformidad set
		// and the token's signer name.
		assertEquals("En disconformidad - Firmante De Prueba", firma.verifySignature("Signature1").getReason());
		// signaturePage first places the signature field on page 1.
		assertEquals(1, firma.getFieldPositions("Signature1").get(0).page);
		Ui.esperar(() -> new File(carpeta, "footprints.log").isFile(), "huella");
		String huella = new String(Files.readAllBytes(new File(carpeta, "footprints.log").toPath()), StandardCharsets.UTF_8);
		// The footprint names the template test_signar_01, which joins templateVersion test with
		// template id signar_01, and counts 2 signed documents.
		assertTrue(huella, huella.contains("\"template_id\":\"test_signar_01\",\"docs_firmados\":2"));
	}
}
