/*
 * Action listener shared by the Aceptar and Cancelar buttons of DialogCertificados, told apart by
 * the action command, which defaults to the button label. Aceptar closes the dialog, stores the
 * chosen certificate in CertController and then notifies Principal.
 */
package ar.com.lorvetro.signarStandalone.vistas;

import ar.com.gs.controladores.CertController;
import ar.com.lorvetro.signarestandalone.controladores.Principal;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class BtnAction implements ActionListener {

	private Principal p;
	private DialogCertificados parent;
	private CertController certController;
	
	
	public BtnAction(DialogCertificados parent) {
		this.p = Principal.getInstance();
		this.parent = parent;
		this.certController = CertController.getInstance();
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		String s = e.getActionCommand();
		
		if (s.equals("Aceptar")) {
			parent.dispose();
			// The selected radio button's action command is the certificate alias, so the alias is
			// resolved back to a certificate before it is stored.
			certController.setCertificadoSeleccionado(certController.obtenerCertificadoPorAlias(parent.buttonGroup.getSelection().getActionCommand()));			
			p.certificadoSeleccionado();
		} 
		
		// Cancelar leaves the selection as it is; the dialog constructor has already stored the
		// first certificate.
		if (s.equals("Cancelar")) {
			p.habilitarFirmado();
			parent.dispose();			

		}

	}
}
