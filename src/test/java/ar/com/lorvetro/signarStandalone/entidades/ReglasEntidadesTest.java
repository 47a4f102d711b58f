/*
 * Tests the ConfigFirmaPDF JSON round trip and the naming of Documento's signed files, without any
 * window. ConfigFirmaPDF is a singleton, so each step changes shared state and depends on the
 * steps before it.
 */
package ar.com.lorvetro.signarStandalone.entidades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

/** Reglas de la configuracion PDF guardada y de los nombres de los archivos firmados. */
public class ReglasEntidadesTest {

	@Test
	public void laConfiguracionPdfSeGuardaYSeCargaEnJson() {
		ConfigFirmaPDF config = ConfigFirmaPDF.getInstance();
		// The test expects mode "3" to come back as MODO_HOJA_EXISTENTE with page -1, the last
		// page.
		config.setModoFirmado("3");
		config.setFont("Courier");
		config.setAgregarSufijoArchivoFirmado(true);
		String json = config.asJson();
		// Every field is first overwritten with a different value, so the assertions can only pass
		// if the values come from the JSON.
		config.setModoFirmado(ConfigFirmaPDF.MODO_INVISIBLE);
		config.setFont("Helvetica");
		config.setAgregarSufijoArchivoFirmado(false);
		config.loadFromJson(json);
		assertEquals(ConfigFirmaPDF.MODO_HOJA_EXISTENTE, config.getModoFirmado());
		assertEquals("la hoja 3 se guarda como la ultima", -1, config.getHojaAfirmar());
		assertEquals("Courier", config.getFont());
		assertTrue(config.isAgregarSufijoArchivoFirmado());

		// Partial JSON: modoFirmado is applied, then loading stops at the first missing key, font.
		// So font stays "Courier", and marginHor is expected to be 4, not the 9 in the JSON.
		config.loadFromJson("{\"modoFirmado\": 1, \"marginHor\": 9}");
		assertEquals(ConfigFirmaPDF.MODO_HOJA_NUEVA, config.getModoFirmado());
		assertEquals("la carga se corta en la primera clave que falta", "Courier", config.getFont());
		assertEquals(4, config.getMarginHor());
		// With every key present, hojaAfirmar 0 is expected to be read back as 1.
		config.loadFromJson("{\"modoFirmado\": 2, \"font\": \"Times\", \"marginHor\": 1, \"marginVer\": 1, \"hojaAfirmar\": 0,"
				+ " \"ubicacionFirma\": 0, \"agregarSufijoArchivoFirmado\": false}");
		assertEquals(1, config.getHojaAfirmar());
	}

	@Test
	public void nombresDeLosArchivosFirmados() {
		// The "-f" suffix goes before the extension when the flag asks for it. It is also forced
		// whenever the destination is the source folder, so the original is not overwritten, and
		// this holds with either extension case.
		File carpeta = new File("/origen");
		Documento pdf = new Documento();
		pdf.setArchivo(new File(carpeta, "acta.pdf"));
		pdf.setearCarpetaDestino("/destino", false);
		assertEquals("/destino" + File.separator + "acta.pdf", pdf.getFullSignedFilePath());
		pdf.setearCarpetaDestino("/destino", true);
		assertEquals("/destino" + File.separator + "acta-f.pdf", pdf.getFullSignedFilePath());
		pdf.setearCarpetaDestino(carpeta.getAbsolutePath(), false);
		assertEquals("en la misma carpeta no se pisa el original", new File(carpeta, "acta-f.pdf").getAbsolutePath(), pdf.getFullSignedFilePath());
		pdf.setArchivo(new File(carpeta, "ACTA.PDF"));
		pdf.setearCarpetaDestino(carpeta.getAbsolutePath(), false);
		assertEquals("tampoco con la extension en mayusculas", new File(carpeta, "ACTA-f.PDF").getAbsolutePath(), pdf.getFullSignedFilePath());

		Documento otro = new Documento();
		otro.setArchivo(new File(carpeta, "datos.TXT"));
		// A .TXT file gets the XML signature type, and its signed name swaps the extension for
		// .xml.
		assertEquals(Documento.FIRMA_XML, otro.getTipoFirma());
		otro.setearCarpetaDestino("/destino");
		assertEquals("/destino" + File.separator + "datos.xml", otro.getFullSignedFilePath());
		// Pairs of input name and expected name. A name without an extension gets .xml appended,
		// and "x.xml" keeps its name when the folder differs.
		String[] nombres = { "config.json", "config.xml", "x.c", "x.xml", "LEEME", "LEEME.xml" };
		for (int i = 0; i < nombres.length; i += 2) {
			otro.setArchivo(new File(carpeta, nombres[i]));
			otro.setearCarpetaDestino("/destino");
			assertEquals("/destino" + File.separator + nombres[i + 1], otro.getFullSignedFilePath());
		}
		otro.setArchivo(new File(carpeta, "datos.xml"));
		otro.setearCarpetaDestino(carpeta.getAbsolutePath());
		assertEquals("en la misma carpeta no se pisa el original", new File(carpeta, "datos-f.xml").getAbsolutePath(), otro.getFullSignedFilePath());
	}
}
