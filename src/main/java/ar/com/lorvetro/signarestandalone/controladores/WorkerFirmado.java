/*
 * Runs the signing step on a background thread and tells Principal when it ends. doInBackground
 * signs through SignerLib with the certificate selected in CertController. It returns false when
 * firmarConCertificado gives -1 and true otherwise. publicarFirmando and publicarFirmado publish a
 * document id so that process refreshes the Consola table on the Swing thread.
 */
package ar.com.lorvetro.signarestandalone.controladores;

import ar.com.gs.controladores.CertController;
import ar.com.lorvetro.signarStandalone.firma.SignerLib;
import ar.com.lorvetro.signarStandalone.vistas.Consola;

import java.util.List;

import javax.swing.SwingWorker;

	public class WorkerFirmado extends SwingWorker<Boolean, Object> {
		public static volatile WorkerFirmado workerFirmado;
	    private Consola frame;
	    private CertController certController;
	    /**
	     * Takes the Consola and CertController instances once, when getInstance first builds the
	     * worker.
	     */
	    private WorkerFirmado() {
	    	this.frame=Consola.getInstance();
			this.certController=CertController.getInstance();
	    }
	    
	    public static WorkerFirmado getInstance(){
			if (workerFirmado == null) {
	            synchronized (WorkerFirmado.class) {
	                if (workerFirmado == null) {
	                	workerFirmado = new WorkerFirmado();
	                }
	            }
	        }
	        return workerFirmado;
		}

	    @Override
	    protected Boolean doInBackground() throws Exception {
	        boolean run = true;

	        SignerLib signerLib =  new SignerLib();
	        
	        if(run){
		        int r = signerLib.firmarConCertificado(certController.getCertificadoSeleccionado());
		        
		        if(r == -1){
		        	run = false;
		        	return false;
		        }
		        
	        }
	        

	        return true;
	    }
	    @Override
	    protected void done() {
	        // Runs whether signing returned true or false or threw, since the result is never read
	        // with get().
	        Principal.getInstance().finFirmado();
	    }
	    

	    @Override
	    protected void process(List<Object> chunks) {
	    	frame.refrescarTabla();
	    }
	    
	    public void publicarFirmando(String dId){
	    	publish(dId);
	    }
	    public void publicarFirmado(String dId){
	    	publish(dId);
	    }

}
