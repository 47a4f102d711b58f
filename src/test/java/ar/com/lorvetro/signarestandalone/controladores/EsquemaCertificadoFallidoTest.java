/*
 * Checks that when the certificate named in the parameters can't be downloaded, the "path"
 * location is dropped both from the configured certificate locations and from the store dropdown.
 * Only the first entry of Consola.OPCIONES_UBIC_CERT is left.
 */
package ar.com.lorvetro.signarestandalone.controladores;

import static org.junit.Assert.assertEquals;

import ar.com.lorvetro.Ui;
import ar.com.lorvetro.signarStandalone.vistas.Consola;

import java.util.Arrays;

import javax.swing.JComboBox;

import org.junit.Test;

/** Si falla la descarga del certificado, esa ubicacion se quita y queda el token. */
public class EsquemaCertificadoFallidoTest {

	@Test
	public void laDescargaFallidaQuitaLaUbicacion() throws Exception {
		// no-existe.p12 is never copied into the served certificados folder, so the download
		// through customPath has nothing to fetch.
		EsquemaCertificadosTest.iniciar("\"HWTOKEN\", \"path\"", "no-existe.p12");
		Ui.esperar(() -> WorkerDescargaCert.getInstance().isDone(), "descarga fallida");
		Ui.esperar(() -> ConfigFirmaController.getInstance().getCertLocation().size() == 1, "ubicación quitada");
		assertEquals(Arrays.asList(Consola.OPCIONES_UBIC_CERT[0]), ConfigFirmaController.getInstance().getCertLocation());
		JComboBox<?> almacenes = Ui.esperarComponente(JComboBox.class, c -> c.getItemCount() == 1, "un solo almacén");
		assertEquals(Consola.OPCIONES_UBIC_CERT[0], almacenes.getItemAt(0));
	}
}
