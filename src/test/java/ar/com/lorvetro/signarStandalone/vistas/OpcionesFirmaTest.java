/*
 * Checks the signing options dialog end to end: the options are saved, survive a simulated restart
 * and shape a PDF signed afterwards. The shared state is the ConfigFirmaPDF singleton, the
 * ConfigProperties cache and OpcionesFirmaController. The restart step overwrites or clears these
 * before reloading.
 */
package ar.com.lorvetro.signarStandalone.vistas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ar.com.lorvetro.Ui;
import ar.com.lorvetro.signarStandalone.entidades.ConfigFirmaPDF;
import ar.com.lorvetro.signarStandalone.entidades.ImageConfig;
import ar.com.lorvetro.signarStandalone.entidades.ImagePosition;
import ar.com.lorvetro.signarStandalone.utils.ConfigProperties;
import ar.com.lorvetro.signarStandalone.vistas.controllers.OpcionesFirmaController;
import ar.com.lorvetro.signarestandalone.controladores.Principal;

import com.itextpdf.text.pdf.AcroFields;
import com.itextpdf.text.pdf.PdfReader;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;

import org.junit.Test;

/**
 * Las opciones de firma se guardan, se cargan en el proximo inicio y la firma sale con
 * esa apariencia (hoja existente, ultima hoja, imagen abajo, sufijo "-F").
 */
public class OpcionesFirmaTest {

	@Test
	public void lasOpcionesSeGuardanSeCarganYSeAplicanAlFirmar() throws Exception {
		File casa = Ui.casaTemporal();
		File imagen = new File(casa, "sello.png");
		// A blank 60x30 PNG is enough for the image, since its content is never checked.
		ImageIO.write(new BufferedImage(60, 30, BufferedImage.TYPE_INT_RGB), "png", imagen);
		Principal p = Ui.iniciarConToken();

		Ui.pulsar("Configurar firma");
		OpcionesFirma dialogo = Ui.esperarComponente(OpcionesFirma.class, d -> true, "opciones");
		pulsar(dialogo, "Firma en hoja existente");
		pulsar(dialogo, "Adjuntar imagen");
		// Saving with "Adjuntar imagen" on and no image chosen must show the error label and keep
		// the dialog open.
		pulsar(dialogo, "Guardar");
		Ui.esperar(() -> Ui.buscar(dialogo, JLabel.class, l -> l.getText().equals("Debes seleccionar una imagen") && l.isVisible()) != null, "error de imagen");
		assertTrue(dialogo.isShowing());

		pulsar(dialogo, "+");
		Ui.elegir(imagen);
		Ui.enEdt(() -> {
			// The combo boxes have no names, so each one is found by its contents. The one with
			// two items is set to its second entry. The three-item one holding ImagePosition
			// values is set to Abajo. The one listing "Courier" second is set to Courier.
			Ui.buscar(dialogo, JComboBox.class, c -> c.getItemCount() == 2).setSelectedIndex(1);
			Ui.buscar(dialogo, JComboBox.class, c -> c.getItemCount() == 3 && c.getItemAt(0) instanceof ImagePosition).setSelectedItem(ImagePosition.Abajo);
			Ui.buscar(dialogo, JComboBox.class, c -> "Courier".equals(c.getItemAt(1))).setSelectedItem("Courier");
			return null;
		});
		pulsar(dialogo, "Agregar sufijo \"-F\" al archivo firmado");
		pulsar(dialogo, "Guardar");
		Ui.esperar(() -> !dialogo.isShowing(), "opciones guardadas");
		// Saving copies the chosen image into the .lorvetro folder under the temporary home.
		assertTrue(new File(casa, ".lorvetro/sello.png").isFile());

		// proximo inicio: la configuracion se vuelve a leer del archivo
		ConfigFirmaPDF config = ConfigFirmaPDF.getInstance();
		// Different values are put into the singleton first. Then ConfigProperties' private static
		// cache is cleared by reflection, and Principal's private cargarPropiedades runs on the
		// EDT. The assertions below can therefore only pass if cargarPropiedades restores the
		// saved values.
		config.setModoFirmado(ConfigFirmaPDF.MODO_INVISIBLE);
		config.setAgregarSufijoArchivoFirmado(false);
		config.setFont("Helvetica");
		Field cache = ConfigProperties.class.getDeclaredField("configProperties");
		cache.setAccessible(true);
		cache.set(null, null);
		Method cargar = Principal.class.getDeclaredMethod("cargarPropiedades");
		cargar.setAccessible(true);
		Ui.enEdt(() -> cargar.invoke(p));
		assertEquals(ConfigFirmaPDF.MODO_HOJA_EXISTENTE, config.getModoFirmado());
		assertEquals(-1, config.getHojaAfirmar());
		assertEquals("Courier", config.getFont());
		assertTrue(config.isAgregarSufijoArchivoFirmado());
		ImageConfig imagenGuardada = OpcionesFirmaController.getInstance().getImageConfig();
		assertTrue(imagenGuardada.isEnabled());
		assertEquals(ImagePosition.Abajo, imagenGuardada.getPosition());

		File docs = new File(casa, "docs");
		docs.mkdirs();
		Ui.pulsar("Agregar Documentos");
		Ui.elegir(Ui.pdf(new File(docs, "acta.pdf"), 2));
		Ui.pulsar("+");
		// The destination is the source folder, so with the suffix on, the output is acta-f.pdf
		// next to acta.pdf.
		Ui.elegir(docs);
		Ui.clave("1234");
		Ui.pulsar("Firmar");
		Ui.pulsar("Aceptar");
		Ui.mensaje("Proceso de firma finalizado");

		PdfReader firmado = new PdfReader(new File(docs, "acta-f.pdf").getAbsolutePath());
		AcroFields campos = firmado.getAcroFields();
		String nombre = campos.getSignatureNames().get(0);
		assertTrue(campos.verifySignature(nombre).verify());
		AcroFields.FieldPosition posicion = campos.getFieldPositions(nombre).get(0);
		// The signature field is expected on page 2 of the two-page PDF, 160 points tall, and at
		// the bottom right: left edge past 300 and bottom below 100.
		assertEquals(2, posicion.page);
		assertEquals(160f, posicion.position.getHeight(), 0.5f);
		assertTrue("abajo a la derecha", posicion.position.getLeft() > 300 && posicion.position.getBottom() < 100);
	}

	private static void pulsar(OpcionesFirma dialogo, String texto) throws Exception {
		AbstractButton boton = Ui.enEdt(() -> Ui.buscar(dialogo, AbstractButton.class, b -> texto.equals(b.getText())));
		javax.swing.SwingUtilities.invokeLater(boton::doClick);
		// A fixed pause, because doClick runs later on the EDT and this helper does not wait for
		// its effect.
		Thread.sleep(300);
	}
}
