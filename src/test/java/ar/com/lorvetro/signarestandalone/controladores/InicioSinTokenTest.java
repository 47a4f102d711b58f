/*
 * Points signar.pkcs11.drivers at a library that doesn't exist, so no token can be found, and
 * starts the app with no arguments. The test checks that the progress label asks in red for the
 * token and that no token provider is selected.
 */
package ar.com.lorvetro.signarestandalone.controladores;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import ar.com.lorvetro.Ui;
import ar.com.lorvetro.signarStandalone.runnable.AppMainStandalone;

import java.awt.Color;

import org.junit.Test;

/** Sin un driver que lo encuentre, la ventana pide insertarlo. */
public class InicioSinTokenTest {

	@Test
	public void sinTokenLoPide() throws Exception {
		Ui.casaTemporal();
		System.setProperty("signar.pkcs11.drivers", "/no/existe/libpkcs11.so");
		AppMainStandalone.main(new String[0]);
		Principal p = Principal.getInstance();
		Ui.esperar(() -> p.getFrame() != null && p.getFrame().isShowing(), "ventana principal");
		// The fixed pause gives the token search, which repeats every two seconds, at least one
		// pass before the label is read.
		Thread.sleep(3000);
		assertEquals("Token no detectado. Insertelo para continuar", Ui.enEdt(() -> p.getFrame().labelProgreso.getText()));
		assertEquals(Color.RED, p.getFrame().labelProgreso.getForeground());
		assertNull(p.getProviderDeTokenSeleccionado());
	}
}
