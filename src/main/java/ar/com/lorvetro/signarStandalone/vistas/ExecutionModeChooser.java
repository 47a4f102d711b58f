/*
 * Builds an undecorated dialog laid out as a single column: a prompt label and three buttons named
 * for PDF signing, XML signing and XML signature validation, shown in the order they are added.
 */
package ar.com.lorvetro.signarStandalone.vistas;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.border.EmptyBorder;

public class ExecutionModeChooser extends JDialog {
	private static final long serialVersionUID = 1L;

	public ExecutionModeChooser() {
		setUndecorated(true);
		
		JButton btnFirmaPdf = new JButton("Firma PDF");
		btnFirmaPdf.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				
			}
		});
		// Zero rows lets GridLayout add a row per component, all the same height, in one column.
		getContentPane().setLayout(new GridLayout(0, 1, 0, 0));
		
		JLabel lblModoDeEjecucin = new JLabel("Seleccione el modo de Ejecución");
		// The 10-pixel left inset keeps the label text off the edge, since the grid cell fills the
		// whole width.
		lblModoDeEjecucin.setBorder(new EmptyBorder(0, 10, 0, 0));
		getContentPane().add(lblModoDeEjecucin);
		getContentPane().add(btnFirmaPdf);
		
		JButton btnFirmaXml = new JButton("Firma XML");
		getContentPane().add(btnFirmaXml);
		
		JButton btnValidarFirmaXml = new JButton("Validar Firma XML");
		getContentPane().add(btnValidarFirmaXml);
	}
}
