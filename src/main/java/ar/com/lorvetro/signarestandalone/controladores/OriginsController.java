/*
 * Reads an origins JSON object: when it has a "remote" entry, it configures the shared download
 * worker with URL, method and headers, and adds one document per fileList entry to the Principal
 * document list. When it only has "local", it marks local mode. A single instance is created
 * lazily with double-checked locking. procesarOrigenes must run with a remote origin before
 * computarHeaders or iniciarDescarga, since only that path assigns workerDescarga.
 */
package ar.com.lorvetro.signarestandalone.controladores;

import ar.com.lorvetro.signarStandalone.entidades.Documento;
import ar.com.lorvetro.signarStandalone.utils.JSONUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashMap;

/** Esta clase se encarga de unificar todo aquello vinculado</br>
 * con el uso de origenes. </br>
 * Para poder gestionar depende de <i>GuiController</i> y </br>
 * <i>EsquemaController</i></br>*/
public class OriginsController {
	public static final int DESCARGA_DE_ORIGEN = 0;
	public static final int LOCAL_DE_ORIGEN = 1;
	public static volatile OriginsController originsController;
	
	/**
	 * Starts as local, so getMetodoEjecucion reports local until a remote origin is processed.
	 */
	private int metodoEjecucion = LOCAL_DE_ORIGEN;
	
	private WorkerDescarga workerDescarga;
	private EsquemaController esquemaController;
	private JsonArray fileList;
	
	private OriginsController() {
		esquemaController = EsquemaController.getInstance();
	}
	
	public static OriginsController getInstance() {
		if (originsController == null) {
            synchronized (OriginsController.class) {
                if (originsController == null) {
                	originsController = new OriginsController();
                }
            }
        }
        return originsController;
	}
	
	public void procesarOrigenes(JsonObject origins) {
			// Gson returns null here when "remote" is absent, which lets the "local" branch run.
			if (origins.getAsJsonObject("remote") != null) {
				metodoEjecucion = DESCARGA_DE_ORIGEN;
				workerDescarga = WorkerDescarga.getInstance();
				JsonObject remote = origins.getAsJsonObject("remote");
				workerDescarga.setURL(esquemaController.parseParameters(remote.get("URI").getAsString()));
				workerDescarga.setMethod(remote.get("method").getAsString());
				
				if (remote.has("fileList")) {
					String fileListString = remote.get("fileList").getAsString();
					// If the resolved string cannot be read as an array, it is parsed as a single
					// JSON value and wrapped in a one-element array, so the loop below handles
					// both forms.
					try {
						fileList = esquemaController.parseArrayParameters(fileListString);
					}catch(IllegalStateException e) {
						String aux = esquemaController.parseParameters(fileListString);
						JsonElement je = JSONUtils.toJsonObject(aux);
						fileList = new JsonArray();
						fileList.add(je);
					}

					// Object entries must carry "id" and may carry "path"; any other entry is read
					// as a plain id string.
					for (JsonElement jsonElement : fileList) {
						if (jsonElement.isJsonObject()) {
							Documento doc = originsController.nuevoDocumento(jsonElement.getAsJsonObject().get("id").getAsString());
							if (jsonElement.getAsJsonObject().get("path") != null) {
								doc.setRemotePath(jsonElement.getAsJsonObject().get("path").getAsString());
							}
						}else {
							originsController.nuevoDocumento(jsonElement.getAsString());
						}
					}
				}else {
					// Without a fileList, exactly one document is created, with id 1 and both name
					// and remote path set to "documento".
					originsController.nuevoDocumentoUnico("documento");
				}
								
				HashMap<String,String> originsHeaders = JSONUtils.asHashMap(remote.getAsJsonObject("headers"));
				
				if(originsHeaders != null) {
					computarHeaders(originsHeaders);
				}
				
				GuiController.getInstance().terminarDeProcesarAdditionalFields();
				
				// An empty fileList array leaves zero documents, so this reports the empty stack
				// as an unrecoverable problem.
				if (Principal.getInstance().getCantDocumentos() == 0) {
					String titulo = "No hay documentos para firmar";
					String desc = "La pila de documentos a firmar se encuentra vacía.";
					Principal.getInstance().informarProblemaIrrecuperable(desc, titulo);
				}
			}else if (origins.has("local")) {
				metodoEjecucion = LOCAL_DE_ORIGEN;
		}
	}
	
	private Documento nuevoDocumentoUnico(String valor) {
		Principal p = Principal.getInstance();
		Documento doc = new Documento(1, valor);
		doc.setRemotePath(valor);
		p.getDocumentos().add(doc);
		return doc;
	}
	
	public Documento nuevoDocumento(String id) {
		Principal p = Principal.getInstance();
		Documento doc = new Documento(id);
		p.getDocumentos().add(doc);
		return doc;
	}
	
	public void computarHeaders(HashMap<String,String> originsHeaders) {
		HashMap<String,String> headers = new HashMap<String,String>();
		// Defaults go in first, so an origin header with the same key replaces the default value.
		headers.putAll(esquemaController.getDefaultHeaders());
		originsHeaders.forEach((key, value) -> {
			String newValue = esquemaController.parseParameters(value);
			headers.put(key, newValue);
		});
		workerDescarga.setHeaders(headers);
	}
	
	public void iniciarDescarga() {
		// workerDescarga is null until procesarOrigenes has handled a remote origin.
		workerDescarga.execute();
	}
	
	public int getMetodoEjecucion() {
		return metodoEjecucion;
	}

	public void setMetodoEjecucion(int metodoEjecucion) {
		this.metodoEjecucion = metodoEjecucion;
	}

	/**
	 * Only LOCAL_DE_ORIGEN counts as local; any other stored value is treated as download.
	 */
	public boolean isOrigenLocal() {
		if (metodoEjecucion == LOCAL_DE_ORIGEN) {
			return true;
		}else {
			return false;
		}
	}
}
