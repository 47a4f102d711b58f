package ar.com.lorvetro.signarestandalone.controladores;

import ar.com.lorvetro.Ui;
import ar.com.lorvetro.signarStandalone.runnable.AppMainStandalone;

import java.io.File;

import org.junit.Test;

import standin.ServidorHttp;

/**
 * Si el servidor de los documentos y del certificado no contesta, cada descarga
 * avisa el problema en lugar de quedar esperando.
 */
public class EsquemaSinRedTest {

	@Test
	public void lasDescargasSinRespuestaSeInforman() throws Exception {
		File carpeta = new File(Ui.casaTemporal(), "servidor");
		ServidorHttp s = Ui.servidor(carpeta, "esquema.json", "{\"templateVersion\": \"test\", \"data\": {\"signatureType\": \"PDF\", \"pdfSignatureConfig\": {},"
				+ "\"certConfig\": {\"certificateLocation\": [\"path\"], \"customPath\": \"http://127.0.0.1:1/certificados/firma.p12\"},"
				+ "\"fileOrigins\": {\"remote\": {\"URI\": \"http://127.0.0.1:1/doc\", \"method\": \"GET\"}}}}");
		AppMainStandalone.main(new String[] { "http://127.0.0.1:" + s.getPuerto() + "/esquema.json", "{}" });
		Ui.mensaje("Hubo un problema con la descarga de certificado");
		Ui.mensaje("No se pudieron descargar los documentos");
	}
}
