/*
 * Downloads every document in Principal's list on a background thread and records each result on
 * the document. For each document, the id is put into the URL template and a GET is sent with the
 * configured headers. A 200 body is written to a temporary file by persistTempFile, and any other
 * status hands the document to Principal.documentoInvalido. publish calls make process refresh the
 * Consola table on the Swing thread. done either reports an unrecoverable network error or returns
 * the app to waiting and enables signing, and setURL and setHeaders must be called before execute.
 */
package ar.com.lorvetro.signarestandalone.controladores;

import ar.com.lorvetro.signarStandalone.entidades.Documento;
import ar.com.lorvetro.signarStandalone.entidades.EstadoApp;
import ar.com.lorvetro.signarStandalone.entidades.EstadoDoc;
import ar.com.lorvetro.signarStandalone.vistas.Consola;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.util.HashMap;
import java.util.List;

import javax.swing.SwingWorker;

import kong.unirest.GetRequest;
import kong.unirest.HttpResponse;
import kong.unirest.Unirest;

public class WorkerDescarga extends SwingWorker<Boolean,String>{

	
	/**
	 * Shared instance built lazily by getInstance with double-checked locking; volatile makes the
	 * fully constructed object visible to other threads.
	 */
	public static volatile WorkerDescarga workerDescarga;
	private String url;
	private HashMap<String, String> headers;
	private Consola consola;
	private WorkerDescarga(){}
	//Singleton
	public static WorkerDescarga getInstance(){
		if (workerDescarga == null) {
            synchronized (WorkerDescarga.class) {
                if (workerDescarga == null) {
                	workerDescarga = new WorkerDescarga();
                }
            }
        }
        return workerDescarga;
	}
	//Codigo a ejecutar en la descarga de cada documento
	@Override
    protected Boolean doInBackground() throws Exception {
		
		// Kept in a field because process and done also use it, and both run only after
		// doInBackground has started.
		this.consola = Consola.getInstance();
		List<Documento> documentos = Principal.getInstance().getDocumentos();
		
 		// Checked once: when the template has no {$FILE_ID} placeholder, every document is
 		// requested from the same URL.
 		boolean urlContainsFILE_IDflag = url.contains("{$FILE_ID}");

		
		
		for (Documento doc : documentos) {
			doc.setEstado(EstadoDoc.DESCARGANDO);
			publish();
			// For example, "/docs/{$FILE_ID}/pdf" with id "17" becomes "/docs/17/pdf".
			String requestURL = urlContainsFILE_IDflag?url.replace("{$FILE_ID}", doc.getId()) : url;
			
			GetRequest request = Unirest.get(requestURL).headers(headers);
			System.out.println("preparing 'GET' request to URL : " + request.getUrl());
            // The whole body is read into memory; an exception here, such as no connection, leaves
            // the loop and surfaces in done through get().
            HttpResponse<byte[]> response = request.asBytes();
            System.out.println(response.getStatus());
			
			// Only 200 counts as success; a failed document does not stop the loop for the
			// remaining ones.
			if(200 == response.getStatus()) {
            	
                doc.setArchivo(persistTempFile(response, doc));
                doc.setEstado(EstadoDoc.CARGADO);
                publish();
                System.out.println(doc.getFilePath());
              //TODO manejar excepcion de interrupcion 
            }

            else if (401 == response.getStatus()) {
        		Principal.getInstance().documentoInvalido(doc);
        		// Publishing the id triggers process so the table shows the failed document.
        		publish(doc.getId());
    			System.out.println(doc.getId()+" no existe");
        	}else {
        		Principal.getInstance().documentoInvalido(doc);
        		publish(doc.getId());
    			System.out.println(doc.getId()+" no pudo ser descargado");
        	}
           
		}
		
		
		// The value is never read: done uses get() only to rethrow a failure from this method.
		return null;
	}

	/**
	 * Example: remote path "Acta.PDF" and no header give the visible name "Acta.pdf"; a header
	 * attachment; filename="informe.v2.pdf" gives "informe.v2.pdf" instead.
	 */
	private File persistTempFile(HttpResponse<byte[]> response, Documento doc) throws IOException {
		String preFileName = doc.getRemotePath();
		if (preFileName == null) {
			preFileName = doc.getId();
		}
    	
        
        System.out.println("Content disposition recibido:");
        
    	String cd = response.getHeaders().getFirst("Content-Disposition");
    	System.out.println(cd);
    	
    	// Drops a trailing .pdf in any letter case, so "Acta.PDF" becomes "Acta" and the extension
    	// is not doubled.
    	preFileName = (preFileName.toLowerCase().endsWith(".pdf"))
        		?preFileName.substring(0,preFileName.length() - 4)
        		:preFileName;
    	
    	
    	String[] splittedFilename = new String[] { preFileName, "pdf" };
    	
	    if (cd != null && !cd.isEmpty()) {
	        // Without a filename parameter the regex does not match and the whole header stays,
	        // e.g. "inline", which has no dot and is therefore rejected below.
	        String fileName = cd.replaceFirst("(?i)^.*filename=\"?([^\"]+)\"?.*$", "$1");
	        // Splits only at the last dot: "informe.v2.pdf" gives ["informe.v2", "pdf"].
	        String[] parsedFilename = fileName.split("\\.(?=[^\\.]+$)");
	        //Solo se usa el nombre recibido si tiene nombre y extension
	        if (parsedFilename.length == 2) {
	        	splittedFilename = parsedFilename;
	        }
	    } 
	    
	     
	    
	    // createTempFile needs a prefix of at least three characters, which the "__" guarantees
	    // for any non-empty name; the generated name also carries random digits, so it differs
	    // from the visible name.
	    File temp = File.createTempFile(splittedFilename[0]+"__", "."+splittedFilename[1]);
    	ReadableByteChannel rbc =  Channels.newChannel(new ByteArrayInputStream(response.getBody()));
    	System.out.println(temp.getAbsolutePath());
    	FileOutputStream fos = new FileOutputStream(temp);
    	// Long.MAX_VALUE as the count puts no size cap on the copy.
    	fos.getChannel().transferFrom(rbc, 0, Long.MAX_VALUE);
    	fos.close();
    	
    	BufferedReader in = new BufferedReader(
                new InputStreamReader(new ByteArrayInputStream( response.getBody() )));
    	
        String inputLine;
        StringBuffer responseFile = new StringBuffer();
 
        while ((inputLine = in.readLine()) != null) {
            responseFile.append(inputLine);
        }
        in.close();
        
    	// The file is removed when the JVM exits normally, so it lasts only for this session.
    	temp.deleteOnExit();
    	// Uses the chosen name, not the temp file's generated one.
    	doc.setNombreVisible(splittedFilename[0]+"."+splittedFilename[1]);
    	return temp;
    }
	public void setURL(String urlString) {
		this.url = urlString;
	}

	public void setMethod(String method) {
		
	}

	public void setHeaders(HashMap<String, String> headers) {
		this.headers = headers;
	}
    //Setear comportamiento al terminar la descarga
    @Override
    protected void done() {
    	// get() rethrows any exception from doInBackground wrapped in an ExecutionException.
    	try {
    		get();
    	} catch (Exception e) {
    		// A request that failed with no answer (no network, server down) ends the download.
    		e.printStackTrace();
    		Principal.getInstance().informarProblemaIrrecuperable("No se pudieron descargar los documentos, consulte con su administrador.", "Error de red");
    		return;
    	}
    	// Reached whenever every request got an answer, even if some documents were marked
    	// invalid.
    	Principal.getInstance().setEstadoApp(EstadoApp.EN_ESPERA);
    	//Habilita boton de firmado cuando se descarga algo
    	consola.habilitarFirmado();
    	return;
    }

    //Codigo que ejecuta mientras se tiene informacion disponible
    @Override
    protected void process(List<String> chunks) {
    	//Actualiza tabla para mostrar descarga exitosa o fallida de cada doc
		consola.refrescarTabla();
    }
}
