/*
 * Tests XML signing and validation end to end, both through the UI and through BasicValidation
 * directly. firmar runs once: it creates a fresh home folder, starts the app with the token, adds
 * a CSV, picks the destination folder, types the password and signs. Every test then shares the
 * same original and signature file. Tests run in name order because c_ rewrites the original,
 * which would break the a_ and b_ checks if it ran earlier.
 */
package ar.com.lorvetro.signarStandalone.validador;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ar.com.lorvetro.Ui;
import ar.com.lorvetro.signarestandalone.controladores.Principal;

import es.mityc.firmaJava.libreria.xades.ResultadoValidacion;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Un archivo que no es PDF se firma con el token en una firma XAdES separada, y
 * "Validar firma XML" dice si es valida, con el firmante y la fecha, o por que no lo es.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ValidacionXmlTest {

	static File original;
	static File firma;

	@BeforeClass
	public static void firmar() throws Exception {
		File casa = Ui.casaTemporal();
		File docs = new File(casa, "docs");
		docs.mkdirs();
		original = new File(docs, "planilla de datos.csv");
		Files.write(original.toPath(), "a;b\n1;2\n".getBytes(StandardCharsets.UTF_8));
		File destino = new File(casa, "firmados");
		destino.mkdirs();
		Principal p = Ui.iniciarConToken();
		Ui.pulsar("Agregar Documentos");
		Ui.elegir(original);
		Ui.pulsar("+");
		Ui.elegir(destino);
		Ui.clave("1234");
		Ui.pulsar("Firmar");
		Ui.pulsar("Aceptar");
		Ui.mensaje("Proceso de firma finalizado");
		// The detached signature takes the original's base name with .xml in the destination
		// folder.
		firma = new File(destino, "planilla de datos.xml");
	}

	@Test
	public void a_validarMuestraFirmanteYFecha() throws Exception {
		String mensaje = validarDesdeElMenu();
		assertTrue(mensaje, mensaje.startsWith("La firma es válida."));
		assertTrue(mensaje, mensaje.contains("CN=Firmante Token"));
		assertTrue(mensaje, mensaje.contains("Fecha de la firma: "));
	}

	@Test
	public void b_firmaAlteradaNoEsValida() throws Exception {
		String xml = new String(Files.readAllBytes(firma.toPath()), StandardCharsets.UTF_8);
		// The first character of the signature value is swapped between "A" and "B", changing
		// exactly one character while the XML stays well-formed.
		Matcher valor = Pattern.compile("<ds:SignatureValue>(.)").matcher(xml);
		assertTrue(valor.find());
		String cambiado = xml.substring(0, valor.start(1)) + (valor.group(1).equals("A") ? "B" : "A") + xml.substring(valor.end(1));
		File alterada = new File(firma.getParentFile(), "alterada.xml");
		Files.write(alterada.toPath(), cambiado.getBytes(StandardCharsets.UTF_8));
		// BasicValidation is called directly here, bypassing the menu, and only the first result
		// is checked.
		ResultadoValidacion r = new BasicValidation(original.getPath(), alterada.getPath()).validate().get(0);
		assertFalse(r.isValidate());
		assertTrue(r.getLog(), r.getLog().contains("El valor de la firma no corresponde"));
	}

	@Test
	public void b_otroOriginalNoEsValido() throws Exception {
		// An untouched signature checked against a different file must fail as a modified
		// original, because the reference is resolved against whatever file is passed as the
		// original.
		File otro = new File(original.getParentFile(), "otro.csv");
		Files.write(otro.toPath(), "otro".getBytes(StandardCharsets.UTF_8));
		ResultadoValidacion r = new BasicValidation(otro.getPath(), firma.getPath()).validate().get(0);
		assertFalse(r.isValidate());
		assertTrue(r.getLog(), r.getLog().contains("fue modificado luego de la firma"));
	}

	@Test
	public void c_originalCambiadoNoEsValido() throws Exception {
		Files.write(original.toPath(), "a;b\n1;3\n".getBytes(StandardCharsets.UTF_8));
		String mensaje = validarDesdeElMenu();
		assertTrue(mensaje, mensaje.startsWith("La firma no es válida."));
		assertTrue(mensaje, mensaje.contains("fue modificado luego de la firma"));
	}

	private static String validarDesdeElMenu() throws Exception {
		Ui.pulsar("Validar firma XML");
		// The validator dialog is recognized as the first showing JDialog that contains a text
		// field.
		JDialog menu = Ui.esperarComponente(JDialog.class, d -> Ui.buscar(d, JTextField.class, t -> true) != null, "validador");
		Ui.enEdt(() -> {
			JTextField primero = Ui.buscar(menu, JTextField.class, t -> true);
			JTextField segundo = Ui.buscar(menu, JTextField.class, t -> t != primero);
			// The order of the fields in the container is not relied on. The field higher on
			// screen gets the original's path and the lower one gets the signature's path.
			boolean ordenados = primero.getY() < segundo.getY();
			(ordenados ? primero : segundo).setText(original.getPath());
			(ordenados ? segundo : primero).setText(firma.getPath());
			return null;
		});
		Ui.pulsar("Validar");
		JOptionPane resultado = Ui.mensaje("La firma");
		String mensaje = String.valueOf(resultado.getMessage());
		// The result message is closed and the validator cancelled before returning, so the next
		// test opens a fresh dialog.
		Ui.responder(resultado, JOptionPane.OK_OPTION);
		Ui.pulsar("Cancelar");
		Ui.esperar(() -> !menu.isShowing(), "cierre del validador");
		return mensaje;
	}
}
