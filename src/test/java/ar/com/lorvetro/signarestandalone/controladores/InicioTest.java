/*
 * Starts the app without arguments and requires the main window to show and its progress label to
 * switch to asking for documents, which requires a detected token.
 */
package ar.com.lorvetro.signarestandalone.controladores;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import ar.com.lorvetro.Ui;
import ar.com.lorvetro.signarStandalone.runnable.AppMainStandalone;

import org.junit.Test;

/** La ventana principal abre y la busqueda encuentra el token de SoftHSM2. */
public class InicioTest {

	@Test
	public void laVentanaAbreYDetectaElToken() throws Exception {
		Ui.casaTemporal();
		AppMainStandalone.main(new String[0]);
		Principal p = Principal.getInstance();
		Ui.esperar(() -> p.getFrame() != null && p.getFrame().isShowing(), "ventana principal");
		Ui.esperar(() -> "agregue documentos para firmar".equals(p.getFrame().labelProgreso.getText()), "token detectado");
		assertNotNull(p.getProviderDeTokenSeleccionado());
		// Providers built from the SunPKCS11 template get names prefixed with SunPKCS11-, so this
		// ties the selection to a PKCS#11 token.
		assertTrue(p.getProviderDeTokenSeleccionado().startsWith("SunPKCS11-"));
	}
}
