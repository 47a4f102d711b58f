/*
 * Exercises EsquemaController and ConfigFirmaController directly, with no server involved. A
 * single Base64 argument holding a schema URL and JSON parameters is loaded once in parametros.
 * Each test then checks parameter substitution, derivable values, the PDF signature settings or
 * the schema signature check against that loaded state.
 */
package ar.com.lorvetro.signarestandalone.controladores;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ar.com.lorvetro.Ui;
import ar.com.lorvetro.signarStandalone.entidades.ConfigFirmaPDF;
import ar.com.lorvetro.signarStandalone.utils.JSONUtils;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;

import org.junit.BeforeClass;
import org.junit.Test;

/** Las reglas en que se apoya el modo esquema: argumentos, parametros, derivables y autenticidad. */
public class ReglasEsquemaTest {

	static EsquemaController esquema;

	@BeforeClass
	public static void parametros() throws Exception {
		Ui.casaTemporal();
		// The URL and the parameters are joined by a ';', and the ';' inside the value of a must
		// not split them; page 3 and upper-center are used later by the PDF settings test.
		String argumento = "http://127.0.0.1:1/esquema.json;{\"a\": \"x;y\", \"lista\": [1, 2], \"nada\": null, \"pagina\": \"3\","
				+ " \"donde\": \"upper-center\", \"obj\": {\"k\": \"v\"}}";
		Principal.getInstance().cargarArgumentos(new String[] { Base64.getEncoder().encodeToString(argumento.getBytes(StandardCharsets.UTF_8)) });
		esquema = EsquemaController.getInstance();
	}

	@Test
	public void elArgumentoBase64DaUrlYParametros() {
		assertTrue(Principal.EJECUTA_ESQUEMA);
		assertEquals("x;y", esquema.parseParameters("${a}"));
		// Schema mode is turned off both by a decoded argument with no ';' and by a call with
		// three arguments.
		Principal.getInstance().cargarArgumentos(new String[] { Base64.getEncoder().encodeToString("sin separador".getBytes()) });
		assertFalse(Principal.EJECUTA_ESQUEMA);
		Principal.getInstance().cargarArgumentos(new String[] { "a", "b", "c" });
		assertFalse(Principal.EJECUTA_ESQUEMA);
	}

	@Test
	public void losParametrosSeReemplazanEnElTexto() {
		// Each ${name} is replaced by its value: strings as plain text, arrays as compact JSON
		// such as [1,2], and null as null. Objects and arrays can also be fetched as parsed JSON.
		assertEquals("p x;y / 3", esquema.parseParameters("p ${a} / ${pagina}"));
		assertEquals("[1,2]", esquema.parseParameters("${lista}"));
		assertNull(esquema.parseParameters("${nada}"));
		assertEquals("v", esquema.parseToJsonObjectParameters("${obj}").get("k").getAsString());
		assertEquals(2, esquema.parseArrayParameters("${lista}").size());
	}

	@Test
	public void losDerivablesSeResuelvenConLosValoresDelDocumento() {
		// The full key formField&estado is stored. Prefix lookups with formField& find it, while
		// coordinates finds nothing. parseDerivable fills &{estado} from the given map, giving
		// "estado OBS".
		esquema.agregarDerivable("formField&estado", "&{estado}");
		assertTrue(esquema.derivablesContiene("formField&"));
		assertFalse(esquema.derivablesContiene("coordinates"));
		assertEquals("formField&estado", esquema.getFullKeyDerivable("formField&"));
		HashMap<String, String> valores = new HashMap<String, String>();
		valores.put("estado", "OBS");
		assertEquals("estado OBS", esquema.parseDerivable("estado &{estado}", valores));
	}

	@Test
	public void laConfiguracionPdfDelEsquema() {
		// ${pagina} and ${donde} resolve from the loaded parameters: custom page 3 and
		// upper-center. The coordinates "10, 20, 30,40", with uneven spacing, parse to 10, 20, 30,
		// 40, and upper-center maps to location 1.
		ConfigFirmaController.getInstance().procesarFirmaPDF(JSONUtils.parsearJson("{\"reason\": \"Firma &{motivo}\", \"VisibilityConfig\": {"
				+ "\"signaturePage\": \"custom\", \"customPageNumber\": \"${pagina}\", \"coordinates\": \"10, 20, 30,40\", \"signatureLocation\": \"${donde}\"}}"));
		ConfigFirmaPDF config = ConfigFirmaPDF.getInstance();
		// signaturePage custom selects MODO_HOJA_EXISTENTE.
		assertEquals(ConfigFirmaPDF.MODO_HOJA_EXISTENTE, config.getModoFirmado());
		assertEquals(3, config.getHojaAfirmar());
		assertArrayEquals(new int[] { 10, 20, 30, 40 }, config.getCoordenadas());
		assertEquals(1, config.getUbicacionFirma());
		// The reason is kept exactly as written, &{motivo} included, under the derivable key
		// reason.
		assertEquals("Firma &{motivo}", esquema.getDerivable("reason"));
	}

	@Test
	public void unEsquemaQueNoEsDePruebaSinFirmaValidaSeRechaza() throws Exception {
		// firmaEsquemaEsValida is private, so it is reached by reflection.
		Method valida = EsquemaController.class.getDeclaredMethod("firmaEsquemaEsValida", com.google.gson.JsonObject.class);
		valida.setAccessible(true);
		String data = "\"data\": {\"template\": {\"id\": \"signar_01\", \"expiration\": \"99999999999999\"}}";
		String firma = Base64.getEncoder().encodeToString(new byte[256]);
		// A non-test templateVersion with an arbitrary signature is rejected and leaves
		// ESQUEMA_EN_TEST false. templateVersion test passes without any signature and sets the
		// flag.
		assertFalse((Boolean) valida.invoke(esquema, JSONUtils.parsearJson("{\"templateVersion\": \"1\", \"signature\": \"" + firma + "\", " + data + "}")));
		assertFalse(EsquemaController.ESQUEMA_EN_TEST);
		assertTrue((Boolean) valida.invoke(esquema, JSONUtils.parsearJson("{\"templateVersion\": \"test\", " + data + "}")));
		assertTrue(EsquemaController.ESQUEMA_EN_TEST);
	}
}
