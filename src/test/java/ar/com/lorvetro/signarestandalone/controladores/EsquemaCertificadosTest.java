/*
 * Drives the standalone app through a schema that offers the "ask" and "path" certificate
 * locations. A local HTTP server serves the schema, a one-page PDF and a PKCS#12 file, and the app
 * is launched with the schema URL and a JSON parameter naming the certificate. iniciar is shared
 * with EsquemaCertificadoFallidoTest, which passes a name that isn't served. The test first signs
 * with the downloaded store and then with a file picked by hand.
 */
package ar.com.lorvetro.signarestandalone.controladores;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import ar.com.lorvetro.Ui;
import ar.com.lorvetro.signarStandalone.runnable.AppMainStandalone;
import ar.com.lorvetro.signarStandalone.vistas.Consola;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JRadioButton;

import org.junit.Test;

import standin.ServidorHttp;

/**
 * Ubicaciones de certificado "ask" (archivo y clave) y "path" (descargado del
 * servidor). Despues del chequeo del esquema de prueba se sigue por las ramas que no son de
 * prueba de Principal.firmar.
 */
public class EsquemaCertificadosTest {

	/**
	 * String.format replaces only the %s slot with the quoted location list; {port} and ${cert}
	 * pass through unchanged, so a literal percent sign added here would break the format call.
	 */
	static final String ESQUEMA = "{\"templateVersion\": \"test\", \"data\": {\"signatureType\": \"PDF\", \"pdfSignatureConfig\": {},"
			+ "\"certConfig\": {\"certificateLocation\": [%s], \"customPath\": \"http://127.0.0.1:{port}/certificados/${cert}\"},"
			+ "\"fileOrigins\": {\"remote\": {\"URI\": \"http://127.0.0.1:{port}/doc\", \"method\": \"GET\"}},"
			+ "\"fileDestination\": {\"remote\": {\"URI\": \"http://127.0.0.1:{port}/subir\", \"method\": \"POST\", \"fileField\": \"f\", \"formFields\": {}}}}}";

	/**
	 * The second main argument is the JSON parameter object, and its cert value is pasted in
	 * unescaped, so it must not contain quotes.
	 */
	static ServidorHttp iniciar(String ubicaciones, String cert) throws Exception {
		File carpeta = new File(Ui.casaTemporal(), "servidor");
		ServidorHttp s = Ui.servidor(carpeta, "esquema.json", String.format(ESQUEMA, ubicaciones));
		Ui.pdf(new File(carpeta, "doc"), 1);
		new File(carpeta, "certificados").mkdirs();
		// Files.copy without options fails when the target already exists, so iniciar can run only
		// once per server folder.
		try (InputStream p12 = Consola.class.getResourceAsStream("/firma/FOR_TESTING.p12")) {
			Files.copy(p12, new File(carpeta, "certificados/firma.p12").toPath());
		}
		// The copy without an extension lets a test download a certificate whose name carries no
		// .p12 and still open it as a store.
		Files.copy(new File(carpeta, "certificados/firma.p12").toPath(), new File(carpeta, "certificados/firma").toPath());
		AppMainStandalone.main(new String[] { "http://127.0.0.1:" + s.getPuerto() + "/esquema.json", "{\"cert\": \"" + cert + "\"}" });
		return s;
	}

	@Test
	public void archivoYCertificadoDescargadoAbrenSuAlmacen() throws Exception {
		// el certificado se descarga con un nombre sin extension
		ServidorHttp s = iniciar("\"ask\", \"path\"", "firma");
		// The download must be both finished and successful; isDone alone would also hold after a
		// failed download.
		Ui.esperar(() -> WorkerDescargaCert.getInstance().isDone() && WorkerDescargaCert.getInstance().isOkDescargaCert(), "descarga del certificado");
		@SuppressWarnings("unchecked")
		JComboBox<String> almacenes = Ui.esperarComponente(JComboBox.class, c -> c.getItemCount() == 2, "tipos de almacén");
		assertEquals(Consola.OPCIONES_UBIC_CERT[1], almacenes.getItemAt(0));
		assertEquals(Consola.OPCIONES_UBIC_CERT[3], almacenes.getItemAt(1));
		// The flag is a static, so from here on it stays false for the rest of the JVM, after the
		// schema check has already passed with it set.
		EsquemaController.ESQUEMA_EN_TEST = false;

		Ui.enEdt(() -> {
			almacenes.setSelectedItem(Consola.OPCIONES_UBIC_CERT[3]);
			return null;
		});
		Ui.clave("TEST_KEYSTORE_PASSWORD");
		Ui.pulsar("Firmar");
		Ui.esperarComponente(JRadioButton.class, r -> "Firmante De Prueba".equals(r.getText()), "certificado descargado");
		Ui.pulsar("Cancelar");

		Ui.enEdt(() -> {
			Consola.getInstance().deshabilitarFirmado();
			almacenes.setSelectedItem(Consola.OPCIONES_UBIC_CERT[1]);
			return null;
		});
		Ui.esperar(() -> Ui.buscar(JLabel.class, l -> "Archivo seleccionado".equals(l.getText()) && l.isShowing()) != null, "opción archivo");
		assertFalse("sin un archivo elegido no se firma", Ui.enEdt(() -> Ui.buscar(JButton.class, b -> "Firmar".equals(b.getText())).isEnabled()));
		Ui.pulsar("+");
		// This resolves to the served firma.p12 only if user.home is the folder that holds
		// servidor.
		Ui.elegir(new File(System.getProperty("user.home"), "servidor/certificados/firma.p12"));
		Ui.esperarComponente(JButton.class, b -> "Firmar".equals(b.getText()) && b.isEnabled(), "Firmar con archivo");
		// A wrong password comes first; its error dialog must be dismissed before the right
		// password is tried on the same screen.
		Ui.clave("mala");
		Ui.pulsar("Firmar");
		Ui.responder(Ui.mensaje("La clave ingresada es incorrecta."), 0);
		Ui.clave("TEST_KEYSTORE_PASSWORD");
		Ui.pulsar("Firmar");
		// This time the signer radio button must be found inside a dialog.
		Ui.esperarComponente(JDialog.class, d -> Ui.buscar(d, JRadioButton.class, r -> "Firmante De Prueba".equals(r.getText())) != null, "certificado del archivo");
		s.detener();
	}
}
