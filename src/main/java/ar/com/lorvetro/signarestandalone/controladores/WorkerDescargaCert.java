/*
 * Downloads a single certificate file from the configured URL into a temporary file and reports
 * the outcome to ConfigFirmaController. doInBackground sends a plain GET without headers. On a 200
 * it takes a file name from Content-Disposition, falling back to certificado.p12, writes the body,
 * and stores the temp path and a success flag in fields. done passes that flag on, and callers
 * read the path through getRutaCertNube; setURL must be called before execute.
 */
package ar.com.lorvetro.signarestandalone.controladores;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

import kong.unirest.GetRequest;
import kong.unirest.HttpResponse;
import kong.unirest.Unirest;

public class WorkerDescargaCert extends SwingWorker<Boolean, String> {
	
	/**
	 * Shared instance built lazily by getInstance with double-checked locking.
	 */
	public static volatile WorkerDescargaCert workerDescargaCert;
	private String url;
	private String rutaCertNube;
	/**
	 * Set to true only after the file has been written; nothing in this class sets it back to
	 * false.
	 */
	private boolean resultadoDescargaCert = false;
	
	//Singleton
	public static WorkerDescargaCert getInstance(){
		if (workerDescargaCert == null) {
            synchronized (WorkerDescargaCert.class) {
                if (workerDescargaCert == null) {
                	workerDescargaCert = new WorkerDescargaCert();
                }
            }
        }
        return workerDescargaCert;
	}
	
	@Override
	protected Boolean doInBackground() throws IOException {
		
		System.out.println("-----Inicia descarga certificado-----");
		System.out.println("Tambien se elimina al finalizar la ejecución.");
		GetRequest request = Unirest.get(url);
		System.out.println("Preparando un get a: " + request.getUrl());
		HttpResponse<byte[]> response = request.asBytes();
		System.out.println("Status:"+ response.getStatus());
		
		// Any non-200 status returns false without touching the flag or the path.
		if(200 == response.getStatus()) {
			
        	String fileName;
        	// A missing header, or any exception while reading it, falls back to the default name.
        	try {
				 fileName = response.getHeaders().getFirst("Content-Disposition").replaceFirst("(?i)^.*filename=\"?([^\"]+)\"?.*$", "$1");
			} catch (Exception e) {
				fileName = "certificado.p12";
			}
        		
        	if(fileName.isEmpty()) fileName = "certificado.p12";
              
        	
        	fileName = (fileName != null && !fileName.isEmpty())? fileName : "certificado.p12";
	    	String[] splittedFilename = fileName.split("\\.(?=[^\\.]+$)");
	    	// With no filename parameter the regex keeps the whole header: only a "name.ext" is used.
	    	if (splittedFilename.length != 2) splittedFilename = "certificado.p12".split("\\.");
	    	// The "__" keeps the prefix at least three characters long, as createTempFile
	    	// requires; "firma.p12" gives a name like firma__<digits>.p12.
	    	File temp = File.createTempFile(splittedFilename[0]+"__", "."+splittedFilename[1]);
	    	System.out.println(temp.getAbsolutePath());
        	ReadableByteChannel rbc =  Channels.newChannel(new ByteArrayInputStream(response.getBody()));
        	System.out.println(temp.getAbsolutePath());
        	FileOutputStream fos = new FileOutputStream(temp);
        	// Copies at most 16777216 bytes (16 MiB) of the body into the file.
        	fos.getChannel().transferFrom(rbc, 0, 16777216);
        	fos.close();
        	
        	BufferedReader in = new BufferedReader(
                    new InputStreamReader(new ByteArrayInputStream( response.getBody() )));
        	
            String inputLine;
            StringBuffer responseFile = new StringBuffer();
     
            while ((inputLine = in.readLine()) != null) {
                responseFile.append(inputLine);
            }
            in.close();
            
        	temp.deleteOnExit();
        	// Full path of the temp file, read by callers through getRutaCertNube once done has
        	// run.
        	setRutaCertNube(temp.getAbsolutePath());
        	System.out.println("Descargado el certificado:"+fileName);
        	resultadoDescargaCert = true;
        	return true;
           
		}
		return false;
	}

	public void setURL(String urlString) {
		this.url = urlString;
	}

	public void setMethod(String method) {
		return;
	}

	@Override
    protected void process(List<String> chunks) {

    }
    @Override
    protected void done() {
        try {
        	get();
        	// Passes the stored flag rather than the value of get(); both are true only after a
        	// 200.
        	ConfigFirmaController.getInstance().habilitarCertificadoDescargado(isOkDescargaCert());
        }
        catch (InterruptedException | ExecutionException e  ){
            e.printStackTrace();
            // A thrown exception, such as a failed connection, is reported as a failed download.
            ConfigFirmaController.getInstance().habilitarCertificadoDescargado(false);
        }


    }

	public String getRutaCertNube() {
		return rutaCertNube;
	}

	public void setRutaCertNube(String rutaCertNube) {
		this.rutaCertNube = rutaCertNube;
	}

	public boolean isOkDescargaCert() {
		return resultadoDescargaCert;
	}
	
}
