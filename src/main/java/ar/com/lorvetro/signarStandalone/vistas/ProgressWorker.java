/*
 * Background SwingWorker, shared as one instance, that animates the main frame's progress bar
 * while documents are processed. doInBackground ticks on a timer and publishes an index, which
 * process copies onto the bar on the event thread. logicaDeProgreso splits 0 to 100 into one band
 * per document and jumps the index to the start of the band for the number of finished documents.
 * setPBar must run before execute, because both the loop and process read pb.
 */
package ar.com.lorvetro.signarStandalone.vistas;

import ar.com.lorvetro.signarStandalone.entidades.EstadoDoc;
import ar.com.lorvetro.signarestandalone.controladores.Principal;

import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.JProgressBar;
import javax.swing.SwingWorker;

public final class ProgressWorker extends SwingWorker<Void, Integer> {
	
	private static ProgressWorker progressWorker;
    private JProgressBar pb;
	
	private Principal principal = Principal.getInstance();
    
    int delay = 1000;
    int index = 0;
    int nroDocs = 0;
    int maxParcial = 10;
    int maxParcialAnterior = 10;
    
    public static ProgressWorker getInstance() {
        if (progressWorker == null) {
        	progressWorker = new ProgressWorker();
        }
        return progressWorker;
    }
    
    private ProgressWorker () {
    	
    }

    @Override
    protected void process(List<Integer> chunks) {
        if (!this.isDone()) {
        	// Publishes can be coalesced, so only the newest value in the batch matters.
        	pb.setValue(chunks.get(chunks.size() - 1));
        }
    }

    @Override
    protected Void doInBackground() throws Exception {
        while (pb.getValue() < 99) {
        	
        	// With 0 documents the delay is 1000 ms, with 2 documents it is 3000 ms, and from 4
        	// documents on it is capped at 4000 ms.
        	delay = principal.getCantDocumentos() >= 4 ? 4000 : 1000*(principal.getCantDocumentos() + 1);
        	
        	if (principal.getCantDocumentos() != 0) {
        		logicaDeProgreso();
        	}
        	
            if (index < maxParcial) {
            	index++;
            	publish(index);
            }
            Thread.sleep(delay);
        }
        return null;
    }

	private void logicaDeProgreso() {
		
		nroDocs = principal.getCantDocEnEstados(EstadoDoc.INVALIDO, principal.estadoApp.getEstadoCompleto());
		
		// Guards the division below. refrescarSinDelay calls this method without first checking
		// the count.
		if (principal.getCantDocumentos() <= 0) {
			return;
		}
		
		// Integer math, for example 3 documents with 1 finished: 100/3=33, times 2 gives 66. The
		// index then jumps to 33 and creeps up to 66.
		maxParcial = 100 / principal.getCantDocumentos() * (nroDocs + 1);
		
		if (maxParcial != maxParcialAnterior) {
			index = (100 / principal.getCantDocumentos()) * nroDocs;
			maxParcialAnterior = maxParcial;
		}

	}

    public void refrescarSinDelay() {
        logicaDeProgreso();
        publish(index);
    }

    @Override
    protected void done() {
        try {
          get();
        } catch (CancellationException | InterruptedException e) {
          // Cancellation and interruption end here with the same printed message.
          System.out.println("Cancelado correctamente. no es error");
        } catch (ExecutionException e) {
          e.printStackTrace();
        } 
	}

	public void setPBar() {
		this.pb = principal.getFrame().progressBar;
		pb.setValue(0);
	}
	
	public void finalizarProgressWorker()
	{
		
	}
}
