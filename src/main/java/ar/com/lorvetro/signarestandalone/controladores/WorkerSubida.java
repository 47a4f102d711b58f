/*
 * Uploads the signed file of each document in Principal's list as a multipart POST and marks each
 * one as uploaded or invalid. doInBackground fills the {$FILE_ID} URL template for each document
 * and sends the body built by generarPostGeneral. That body merges the fixed form fields, up to
 * four placeholder fields, the signed file and an optional derived field. The setters hold the
 * configuration and must run before execute; done refreshes the table and calls
 * Principal.etapaFinal.
 */
package ar.com.lorvetro.signarestandalone.controladores;

import ar.com.lorvetro.signarStandalone.entidades.Documento;
import ar.com.lorvetro.signarStandalone.entidades.EstadoDoc;
import ar.com.lorvetro.signarStandalone.vistas.Consola;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;

import javax.swing.SwingWorker;

import kong.unirest.HttpRequestWithBody;
import kong.unirest.HttpResponse;
import kong.unirest.JsonNode;
import kong.unirest.MultipartBody;
import kong.unirest.Unirest;

public class WorkerSubida extends SwingWorker<Boolean,String>{
    public static volatile WorkerSubida workerSubida;
    private String url;
    private String fileField;
    private boolean keepName=false;
    private HashMap<String, String> headers;
    private HashMap<String, String> formFields;
    private Consola consola;
    /**
     * Each of these four pairs holds a field name and a value template; a null name, the initial
     * state, leaves that field out.
     */
    private String[] formFieldWithFileID = new String[2];
    private String[] formFieldWithSigner = new String[2];
    private String[] formFieldWithSelectedOption = new String[2];
    private String[] formFieldWithFileName = new String[2];
    private WorkerSubida(){
    	
    }
    //Singleton
    public static WorkerSubida getInstance(){
        if (workerSubida == null) {
            synchronized (WorkerSubida.class) {
                if (workerSubida == null) {
                    workerSubida = new WorkerSubida();
                }
            }
        }
        return workerSubida;
    }
    
    @Override
    protected Boolean doInBackground() throws Exception {
    	List<Documento> documentos = Principal.getInstance().getDocumentos();
    	this.consola = Consola.getInstance();
    	// Without the placeholder, every document is posted to the same URL.
    	boolean urlContainsFILE_IDflag = url.contains("{$FILE_ID}");
    	for(Documento doc : documentos) {
    		doc.setEstado(EstadoDoc.SUBIENDO);
    		publish();	
    		String requestURL = urlContainsFILE_IDflag?url.replace("{$FILE_ID}", doc.getId()) : url;
    		System.out.println("preparing 'POST' request to URL");
    		
    		//Armar el body multipart con los campos del formulario y el archivo firmado
    		MultipartBody request = generarPostGeneral(doc, requestURL);

    		System.out.println("Sending 'POST' request to URL : " + request.getUrl());
    		// The response is parsed as JSON; a connection failure throws here and ends the whole
    		// loop.
    		HttpResponse<JsonNode> response = request.asJson();
    		
    		// Both 200 and 201 count as success; success is not published here.
    		if((response.getStatus()==200) || (response.getStatus()==201 )) {
    			doc.setEstado(EstadoDoc.SUBIDO);
                System.out.println(response.getBody());
    		}else {
    			Principal.getInstance().documentoInvalido(doc);
        		System.out.println(response.getBody());
    			System.out.println("Codigo de respuesta "+ response.getStatus());
    		}
    		
    	}
    	
    	return null;
    }
    //Arma el MultiPart Body generico
	MultipartBody generarPostGeneral(Documento doc, String url) throws IOException {
		EsquemaController esquemaCont = EsquemaController.getInstance(); 
		File signedF = new File(doc.getFullSignedFilePath());
		
		// The signed file is deleted when the JVM exits normally.
		signedF.deleteOnExit();
			  
		HttpRequestWithBody request = Unirest.post(url).headers(headers);
		MultipartBody multiPartBody;
		
		HashMap<String,Object> filterMapObj = new HashMap<String, Object>();
 		// Copied so that the placeholder fields below can be added, overriding same-named fixed
 		// fields, without changing formFields itself.
 		filterMapObj.putAll(formFields);
 		
 		if(formFieldWithFileID[0]!=null) {
 			// For example, template "doc-{$FILE_ID}" with id "42" gives "doc-42".
 			String fieldWithFILEID = formFieldWithFileID[1].replace("{$FILE_ID}", doc.getId());
			filterMapObj.put(formFieldWithFileID[0], fieldWithFILEID);
 		}
 		if(formFieldWithSigner[0]!=null) {
 			String fieldWithSigner = formFieldWithSigner[1].replace("{$SIGNER}", esquemaCont.getDn());
			filterMapObj.put(formFieldWithSigner[0], fieldWithSigner);
 		}
 		if(formFieldWithSelectedOption[0]!=null) {
 			String fieldWithSelectedOption = formFieldWithSelectedOption[1].replace("{$SELECTED_OPTION}", esquemaCont.getSelectedOption());
			filterMapObj.put(formFieldWithSelectedOption[0], fieldWithSelectedOption);
 		}
 		if(formFieldWithFileName[0]!=null) {
 			String fieldWithFileName = formFieldWithFileName[1].replace("{$FILE_NAME}", doc.getNombreVisibleWithoutExt());
			filterMapObj.put(formFieldWithFileName[0], fieldWithFileName);
 		}
 		
    	multiPartBody = request.fields(filterMapObj);
	    	
		
    	if(keepName) {
    		//Se envia el archivo firmado con el nombre visible y el sufijo "-f"
			InputStream signedFile = new FileInputStream(doc.getFullSignedFilePath());
			String name = doc.getNombreVisible();
			int index = name.lastIndexOf('.') < 0 ? name.length() : name.lastIndexOf('.');
			// Inserts -f before the last dot: "informe.pdf" becomes "informe-f.pdf", and a name
			// with no dot, "informe", becomes "informe-f".
			String fileName = name.substring(0, index) + "-f" + name.substring(index);
			multiPartBody = multiPartBody.field(fileField, signedFile, 
					fileName);
    	}
    	else {
    		if(formFieldWithFileName[0]!=null) {
    			// The file part is typed application/pdf only when a file name field is
    			// configured.
    			multiPartBody = multiPartBody.field(fileField, signedF, "application/pdf");
    		}else {
    			multiPartBody = multiPartBody.field(fileField, signedF);
    		}
    	}
    	
    	
	    // A derivable key such as "formField&nota" adds a field named "nota", the text after the
	    // &. Its value is parsed against the document's additional field values.
	    if(esquemaCont.derivablesContiene("formField&")) {
	    	String key_completa =esquemaCont.getFullKeyDerivable("formField&");
	    	String value = esquemaCont.getDerivable(key_completa);
	    	String valor_del_formField = esquemaCont.parseDerivable(value, doc.getAdditionalFieldValues());
	    	multiPartBody = multiPartBody.field( key_completa.split("&")[1], valor_del_formField);
	    }
	    
    	return multiPartBody;

	}
    
	public void setMethod(String method) {
    }

    public void setURL (String urlString){
    	this.url = urlString;
    }
   
    public void setFileField (String fileField){
    	this.fileField = fileField;
    }
    public void setKeepName (boolean keepName){
    	this.keepName = keepName;
    }
    public void setFormFields (HashMap<String, String> fields){
    	this.formFields = fields;
    }
    public void setHeaders (HashMap <String, String> headersMap){
    	this.headers = headersMap;
    }
    
	@Override
    protected void process(List<String> chunks) {
		consola.refrescarTabla();		
    }
	public void setFormFieldWithFileID(String key, String value) {
		this.formFieldWithFileID = new String[] {key,value};
	}
	public void setFormFieldWithSigner(String key, String value) {
		this.formFieldWithSigner = new String[] {key,value};
	}
	public void setFormFieldWithSelectedOption(String key, String value) {
		this.formFieldWithSelectedOption = new String[] {key,value};		
	}
	public void setFormFieldWithFileName(String key, String value) {
		this.formFieldWithFileName = new String[] {key,value};
	}
	
    @Override
    protected void done() {
    	// Refreshes once more so that the final SUBIDO states, which are never published, appear
    	// in the table.
    	consola.refrescarTabla();
    	Principal.getInstance().etapaFinal();
    }

}
