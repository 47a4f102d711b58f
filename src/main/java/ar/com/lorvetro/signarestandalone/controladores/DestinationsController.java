/*
 * Reads the destinations section of the job and configures the upload worker singleton for a
 * remote destination: URL, method, file field, name keeping, form fields and headers. Values pass
 * through EsquemaController.parseParameters, and form fields with special placeholders go to
 * dedicated worker setters. iniciarSubida then runs the worker, so procesarDestinos with a
 * "remote" section must be called first.
 */
package ar.com.lorvetro.signarestandalone.controladores;

import ar.com.lorvetro.signarStandalone.utils.JSONUtils;

import com.google.gson.JsonObject;

import java.util.HashMap;

public class DestinationsController {

	public static final int DESTINO_SUBIDA = 0;

	public static volatile DestinationsController destinationsController;
    
    private WorkerSubida workerSubida;
    
    private EsquemaController esquemaController;

    /**
     * Always DESTINO_SUBIDA; nothing here assigns it any other value.
     */
    public final int metodoEjecucion = DESTINO_SUBIDA;
    
    private DestinationsController(){
    	esquemaController = EsquemaController.getInstance();
    }
      
    public static DestinationsController getInstance(){ 
        if(destinationsController == null){ 
            synchronized(DestinationsController.class){ 
                if(destinationsController == null){ 
                	destinationsController = new DestinationsController() ; 
                } 
            }
        }
        return destinationsController;
    }

	public void procesarDestinos(JsonObject jsonData) {
		
		// Gson's getAsJsonObject returns null for a missing key, so "remote" is optional. Inside
		// it, URI, method, fileField and formFields must be present.
		if(jsonData.getAsJsonObject("remote") != null) {
			workerSubida = WorkerSubida.getInstance();
			
			JsonObject remote = jsonData.getAsJsonObject("remote");
			
			workerSubida.setURL(
					esquemaController.parseParameters(
						remote.get("URI").getAsString()
					));

			// The method is used as written, unlike the URL and the file field, which are parsed
			// first.
			workerSubida.setMethod(remote.get("method").getAsString());
			
			String fileField = remote.get("fileField").getAsString();
			fileField = esquemaController.parseParameters(fileField);
			workerSubida.setFileField(fileField);
			
			if(remote.get("keepName") != null) {
				boolean keepName = remote.get("keepName").getAsBoolean();
				workerSubida.setKeepName(keepName);
			}
				
			parseFormFields(remote.get("formFields").getAsJsonObject());
			
			HashMap<String,String> headers = JSONUtils.asHashMap(remote.getAsJsonObject("headers"));
			
			if(headers != null)
				computarHeaders(headers);
		}
		
		if(jsonData.getAsJsonObject("signatureFootprint") != null) {
			JsonObject remote = jsonData.getAsJsonObject("signatureFootprint");
			workerSubida = WorkerSubida.getInstance();
			String uri = remote.get("URI").getAsString();
			uri = esquemaController.parseParameters(uri);
			
		}
	
	}

	private void parseFormFields(JsonObject jsonElement) {
		
		HashMap<String,String> fields = JSONUtils.asHashMap(jsonElement);
		
		// Removals go to the copy while the original map is iterated, which avoids a
		// ConcurrentModificationException.
		HashMap<String,String> auxFields = (HashMap<String, String>) fields.clone();
		
		fields.forEach((key, value) -> {
			String valAux = esquemaController.parseParameters(value);
			
			// A value with several placeholders goes to each matching setter. Example: "{$SIGNER}
			// - {$FILE_NAME}" reaches both the signer setter and the file-name setter and is not
			// sent as a plain field.
			if(value.contains("{$FILE_ID}")) {
				workerSubida.setFormFieldWithFileID(key, valAux);
				auxFields.remove(key);
			}
		
			if(value.contains("{$SIGNER}")) {
				workerSubida.setFormFieldWithSigner(key, valAux);
				auxFields.remove(key);
			}
			
			if(value.contains("{$SELECTED_OPTION}")) {
				workerSubida.setFormFieldWithSelectedOption(key, valAux);
				auxFields.remove(key);
			}
			
			if(value.contains("{$FILE_NAME}")) {
				workerSubida.setFormFieldWithFileName(key, valAux);
				auxFields.remove(key);
			}
			      
			// Ampersand variables become derivables keyed "formField&" plus the field name. Any
			// other field still in the copy gets its parsed value, so {"tipo":"pdf"} is sent as
			// tipo set to parseParameters("pdf").
			if(EsquemaController.PatronVarAmpersand.matcher(value).find()) {
				
				esquemaController.agregarDerivable("formField&"+key, value);
				auxFields.remove(key);
				
			}else if(auxFields.containsKey(key))
				auxFields.put(key, valAux);	
			
			});
		
		
		workerSubida.setFormFields(auxFields);

	}

	void computarHeaders(HashMap<String,String> destinationheaders) {
		
		HashMap<String,String> headers = new HashMap<String, String>();
		
		// Default headers go in first, so a destination header with the same name overrides the
		// default.
		headers.putAll(esquemaController.getDefaultHeaders());
		
		destinationheaders.forEach((key, value) -> {
			String newValue = esquemaController.parseParameters(value);
			headers.put(key, newValue);
		});
		
		workerSubida.setHeaders(headers);
		
	}
	
	/**
	 * Needs the workerSubida that procesarDestinos assigns; without that call there is no worker
	 * to execute.
	 */
	public void iniciarSubida() {
		workerSubida.execute();
	}

}
