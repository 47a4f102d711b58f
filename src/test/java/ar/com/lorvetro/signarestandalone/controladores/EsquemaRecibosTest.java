/*
 * Launches the app with a receipts schema whose additional field Conforme has the values
 * conformidad and disconformidad, and serves one receipt from a local HTTP server. The test checks
 * the confirmation asked before signing in disconformidad. Answering No must leave Firmar enabled
 * and open no certificate dialog, while Yes must open it.
 */
package ar.com.lorvetro.signarestandalone.controladores;

import static org.junit.Assert.assertNull;

import ar.com.lorvetro.Ui;
import ar.com.lorvetro.signarStandalone.entidades.EstadoDoc;
import ar.com.lorvetro.signarStandalone.runnable.AppMainStandalone;

import java.awt.Rectangle;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTable;

import org.junit.Test;

import standin.ServidorHttp;

/** Con la plantilla de recibos se confirma antes de firmar alguno en disconformidad. */
public class EsquemaRecibosTest {

	@Test
	public void firmarEnDisconformidadPideConfirmacion() throws Exception {
		File casa = Ui.casaTemporal();
		File carpeta = new File(casa, "servidor");
		new File(carpeta, "recibos").mkdirs();
		// The file name 5 matches the single id in the recibos parameter, which {$FILE_ID} puts
		// into the download URI.
		Ui.pdf(new File(carpeta, "recibos/5"), 1);
		ServidorHttp s = Ui.servidor(carpeta, "esquema.json", "{\"templateVersion\": \"test\", \"data\": {"
				+ "\"signatureType\": \"PDF\", \"template\": {\"id\": \"signar_02\"}, \"pdfSignatureConfig\": {\"reason\": \"Recibo\"},"
				+ "\"additionalFields\": [{\"name\": \"Conforme\", \"values\": {\"conformidad\": {\"set\": {}}, \"disconformidad\": {\"set\": {}}}}],"
				+ "\"certConfig\": {\"certificateLocation\": [\"HWTOKEN\"]},"
				+ "\"fileOrigins\": {\"remote\": {\"URI\": \"http://127.0.0.1:{port}/recibos/{$FILE_ID}\", \"method\": \"GET\", \"fileList\": \"${recibos}\"}},"
				+ "\"fileDestination\": {\"remote\": {\"URI\": \"http://127.0.0.1:{port}/firmados\", \"method\": \"POST\", \"fileField\": \"recibo\", \"formFields\": {}}}}}");
		AppMainStandalone.main(new String[] { "http://127.0.0.1:" + s.getPuerto() + "/esquema.json", "{\"recibos\": [\"5\"]}" });
		Principal p = Principal.getInstance();
		// The header click is made only after the single receipt has reached CARGADO.
		Ui.esperar(() -> p.getCantDocumentos() == 1 && p.getDocumentos().get(0).getEstado() == EstadoDoc.CARGADO, "descarga");
		JTable tabla = Ui.esperarComponente(JTable.class, t -> true, "tabla");
		// Column index 2 holds the additional field. A click at the centre of its header must
		// leave the receipt in disconformidad, as the next wait requires.
		Rectangle encabezado = Ui.enEdt(() -> tabla.getTableHeader().getHeaderRect(2));
		Ui.clic(tabla.getTableHeader(), encabezado.x + encabezado.width / 2, encabezado.height / 2);
		Ui.esperar(() -> "disconformidad".equals(p.getDocumentos().get(0).getAdditionalField()), "disconformidad");
		Ui.esperarComponente(JButton.class, b -> "Firmar".equals(b.getText()) && b.isEnabled(), "Firmar habilitado");

		Ui.pulsar("Firmar");
		// NO_OPTION cancels. Firmar must come back enabled, and no certificate-selection label may
		// exist.
		Ui.responder(Ui.mensaje("Está por firmar recibos en disconformidad"), JOptionPane.NO_OPTION);
		Ui.esperarComponente(JButton.class, b -> "Firmar".equals(b.getText()) && b.isEnabled(), "Firmar habilitado otra vez");
		assertNull(Ui.buscar(JLabel.class, l -> "Seleccione el certificado de firma".equals(l.getText())));

		Ui.pulsar("Firmar");
		// YES_OPTION goes on to the certificate dialog, which is recognised by its label.
		Ui.responder(Ui.mensaje("Está por firmar recibos en disconformidad"), JOptionPane.YES_OPTION);
		Ui.esperarComponente(JDialog.class, d -> Ui.buscar(d, JLabel.class, l -> "Seleccione el certificado de firma".equals(l.getText())) != null, "certificados");
	}
}
