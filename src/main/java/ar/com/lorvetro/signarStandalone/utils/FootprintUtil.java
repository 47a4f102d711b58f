/*
 * Reports each signing run to a telemetry endpoint. record builds one Transaction and an Origin
 * from the stored device properties and posts them as JSON asynchronously, keeping the pending
 * request in a static field. waitForAsyncs later blocks on that request.
 */
package ar.com.lorvetro.signarStandalone.utils;

import ar.com.lorvetro.signarStandalone.entidades.footprint.Origin;
import ar.com.lorvetro.signarStandalone.entidades.footprint.Transaction;
import ar.com.lorvetro.signarStandalone.runnable.AppMainStandalone;
import ar.com.lorvetro.signarestandalone.controladores.EsquemaController;
import ar.com.lorvetro.signarestandalone.controladores.Principal;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import kong.unirest.HttpResponse;
import kong.unirest.JsonNode;
import kong.unirest.Unirest;

public final class FootprintUtil {

	/**
	 * The base URL can be replaced through the signar.footprint.url system property.
	 */
	protected static String baseUrl = System.getProperty("signar.footprint.url", "https://telemetry.example");

	/**
	 * Only the latest request is held: a second record call replaces it, and waitForAsyncs then
	 * waits on that one alone.
	 */
	private static CompletableFuture<HttpResponse<JsonNode>> future = null;

	public static void record(Integer signedDocs) {

		Properties props = ConfigProperties.cargarPropiedades();

		// Identifier used outside schema runs; in a schema run it becomes the controller's
		// template id, with "test_" prepended in test mode.
		String templateId = "standalone_001";
		if (Principal.EJECUTA_ESQUEMA) {
			templateId = EsquemaController.getInstance().getTemplateId();
			if (EsquemaController.ESQUEMA_EN_TEST) {
				templateId = "test_" + templateId;
			}
		}

		List<Transaction> transactions = new ArrayList<>();
		Transaction transaction = new Transaction(templateId, signedDocs,
				Instant.now().getEpochSecond());
		transactions.add(transaction);

		// cargarPropiedades does not create the device.* keys, so these are null unless
		// createDeviceProperties has run in this or an earlier process.
		Origin origin = new Origin(props.getProperty("device.id"), props.getProperty("device.arch"),
				props.getProperty("device.os"), transactions);

		future = Unirest.post(baseUrl + "/firmas/registrar")
				.header("Content-Type", "application/json")
				.header("User-Agent", "SignarStandalone/" + AppMainStandalone.VERSION_NUMBER)
				.body(origin)
				.asJsonAsync(response -> System.out.println(response.getStatus() + " footprint sent"));
	}

	public static void waitForAsyncs() {

		if (future != null) {
			try {
				// Blocks at most five seconds; a timeout or failed request is printed and the
				// future is left in place.
				future.get(5L, TimeUnit.SECONDS);
			} catch (InterruptedException | ExecutionException | TimeoutException e) {
				e.printStackTrace();
			}
		}	
	}

}
