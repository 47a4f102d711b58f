/*
 * Walks through the interactive mode with one shared app instance, started once in iniciar with a
 * SoftHSM2 token. The tests run in name order because each relies on the state left by the one
 * before. A folder adds three documents, a fourth is added and removed, the destination is chosen,
 * and the PIN cases are tried. The last test signs everything and checks the PDF signature, the
 * XML signature of the text file, the footprint and the saved folders.
 */
package ar.com.lorvetro.signarestandalone.controladores;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ar.com.gs.controladores.CertController;
import ar.com.lorvetro.Ui;
import ar.com.lorvetro.signarStandalone.entidades.Documento;
import ar.com.lorvetro.signarStandalone.validador.BasicValidation;

import com.itextpdf.text.pdf.AcroFields;
import com.itextpdf.text.pdf.PdfPKCS7;
import com.itextpdf.text.pdf.PdfReader;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JTable;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import standin.ServidorHttp;

/**
 * El modo interactivo, como lo usa el usuario: agregar documentos (de
 * una carpeta, sin su subcarpeta), quitar uno, elegir el destino y firmar con el token de SoftHSM2
 * (PIN 1234).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FirmaInteractivaTest {

	/**
	 * All of these live under the temporary home: docs holds the inputs, destino receives the
	 * signed output, and servidor backs the footprint server.
	 */
	static File casa;
	static File docs;
	static File destino;
	static File servidor;
	static Principal p;

	@BeforeClass
	public static void iniciar() throws Exception {
		casa = Ui.casaTemporal();
		docs = new File(casa, "docs");
		docs.mkdirs();
		// docs ends up with a.pdf (two pages), b.pdf, notas.txt and sub/c.pdf.
		Ui.pdf(new File(docs, "a.pdf"), 2);
		Ui.pdf(new File(docs, "b.pdf"), 1);
		new File(docs, "sub").mkdirs();
		Ui.pdf(new File(docs, "sub/c.pdf"), 1);
		Files.write(new File(docs, "notas.txt").toPath(), "texto a firmar".getBytes(StandardCharsets.UTF_8));
		destino = new File(casa, "firmados");
		destino.mkdirs();
		servidor = new File(casa, "servidor");
		servidor.mkdirs();
		// The server's actual port goes into signar.footprint.url before the app starts, so
		// footprints land in this folder.
		ServidorHttp s = new ServidorHttp(0, servidor).iniciar();
		System.setProperty("signar.footprint.url", "http://127.0.0.1:" + s.getPuerto());
		p = Ui.iniciarConToken();
	}

	@Test
	public void a_agregaCarpetaYRechazaNombreRepetido() throws Exception {
		Ui.pulsar("Agregar Documentos");
		Ui.elegir(docs);
		// Three documents means a.pdf, b.pdf and notas.txt; sub/c.pdf in the subfolder is not
		// added.
		Ui.esperar(() -> p.getCantDocumentos() == 3, "tres documentos");
		Ui.pulsar("Agregar Documentos");
		// Adding a.pdf again is refused because the name is already listed, and the count stays at
		// three.
		Ui.elegir(new File(docs, "a.pdf"));
		Ui.responder(Ui.mensaje("Ya se encuentra un archivo de nombre a.pdf"), 0);
		Ui.esperar(() -> p.getFrame().labelProgreso.getText().equals("seleccione el metodo de firma"), "documentos cargados");
		assertEquals(3, p.getCantDocumentos());
	}

	@Test
	public void b_quitarSacaElDocumentoDeLaFila() throws Exception {
		File otra = new File(casa, "otra");
		otra.mkdirs();
		Ui.pulsar("Agregar Documentos");
		// sobra.pdf lives in another folder, so its name doesn't clash with those already listed.
		Ui.elegir(Ui.pdf(new File(otra, "sobra.pdf"), 1));
		Ui.esperar(() -> p.getCantDocumentos() == 4, "cuarto documento");
		JTable tabla = Ui.esperarComponente(JTable.class, t -> true, "tabla");
		// Row 3 is the fourth document, and column 3 holds a button editor; clicking it must
		// remove sobra.pdf from both the list and the table.
		Ui.enEdt(() -> tabla.editCellAt(3, 3));
		Ui.enEdt(() -> {
			((JButton) tabla.getEditorComponent()).doClick();
			return null;
		});
		Ui.esperar(() -> p.getCantDocumentos() == 3 && tabla.getRowCount() == 3, "documento quitado");
		for (Documento d : p.getDocumentos()) {
			assertFalse(d.getFileName().equals("sobra.pdf"));
		}
	}

	@Test
	public void c_eligeLaCarpetaDeDestino() throws Exception {
		Ui.pulsar("+");
		Ui.elegir(destino);
		// The chosen folder must be stored in the frame's carpetaDestino field and shown in
		// textCarpDest.
		Ui.esperar(() -> destino.equals(p.getFrame().carpetaDestino), "destino elegido");
		assertEquals(destino.getAbsolutePath(), p.getFrame().textCarpDest.getText());
	}

	@Test
	public void d_sinPinPideUnaClave() throws Exception {
		// With the PIN field still empty, Firmar asks for a key instead of signing.
		Ui.pulsar("Firmar");
		Ui.responder(Ui.mensaje("Ingrese una clave"), 0);
	}

	@Test
	public void e_pinIncorrectoMuestraElErrorYDejaFirmar() throws Exception {
		// 9999 is not the token PIN. After the error, Firmar must be enabled again for the next
		// test.
		Ui.clave("9999");
		Ui.pulsar("Firmar");
		Ui.responder(Ui.mensaje("La clave ingresada es incorrecta."), 0);
		Ui.esperarComponente(JButton.class, b -> "Firmar".equals(b.getText()) && b.isEnabled(), "Firmar habilitado");
	}

	@Test
	public void f_cancelarElCertificadoDejaFirmar() throws Exception {
		// 1234 opens the token. The last test doesn't enter the PIN again, so it relies on the PIN
		// typed here.
		Ui.clave("1234");
		Ui.pulsar("Firmar");
		Ui.pulsar("Cancelar");
		Ui.esperarComponente(JButton.class, b -> "Firmar".equals(b.getText()) && b.isEnabled(), "Firmar habilitado");
	}

	@Test
	public void g_firmaPdfYArchivosConElTokenYRegistraLaHuella() throws Exception {
		// The reason text is set on the event thread and must come back as the reason of the PDF
		// signature.
		Ui.enEdt(() -> {
			p.getFrame().txtAreaRazon.setText("Aprobado");
			return null;
		});
		Ui.pulsar("Firmar");
		Ui.pulsar("Aceptar");
		Ui.mensaje("Proceso de firma finalizado. ¿Abrir la carpeta destino?");

		PdfReader reader = new PdfReader(new File(destino, "a.pdf").getAbsolutePath());
		AcroFields campos = reader.getAcroFields();
		String firma = campos.getSignatureNames().get(0);
		PdfPKCS7 pkcs7 = campos.verifySignature(firma);
		assertTrue(pkcs7.verify());
		// The signature must verify and cover the whole file, and its signer must be the
		// certificate selected in CertController.
		assertTrue(campos.signatureCoversWholeDocument(firma));
		assertEquals(CertController.getInstance().getCertificadoSeleccionado().getCert(), pkcs7.getSigningCertificate());
		assertEquals("Aprobado", pkcs7.getReason());
		// b.pdf is only checked for existence.
		assertTrue(new File(destino, "b.pdf").isFile());

		File xml = new File(destino, "notas.xml");
		// notas.txt is not a PDF, so its signature is written to notas.xml; BasicValidation checks
		// it against the original, and the first result must be valid.
		assertTrue(new BasicValidation(new File(docs, "notas.txt").getPath(), xml.getPath()).validate().get(0).isValidate());

		Ui.esperar(() -> new File(servidor, "footprints.log").isFile(), "huella");
		String huella = new String(Files.readAllBytes(new File(servidor, "footprints.log").toPath()), StandardCharsets.UTF_8);
		// Outside schema mode the footprint carries template id standalone_001 and counts the
		// three signed documents.
		assertTrue(huella, huella.contains("\"template_id\":\"standalone_001\",\"docs_firmados\":3"));

		// lo que hace "No" antes de terminar: guarda las carpetas para el proximo inicio
		p.guardarPropiedades();
		Properties guardadas = new Properties();
		// The properties file sits under .lorvetro in the temporary home, and both folders are
		// stored as absolute paths.
		guardadas.load(new FileInputStream(new File(casa, ".lorvetro/config.properties")));
		assertEquals(destino.getAbsolutePath(), guardadas.getProperty("firmadorStandalone.carpetaDestino"));
		assertEquals(docs.getAbsolutePath(), guardadas.getProperty("firmadorStandalone.carpetaBase"));
	}

}
