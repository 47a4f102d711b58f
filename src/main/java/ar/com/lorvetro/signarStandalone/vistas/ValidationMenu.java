/*
 * Shows an undecorated dialog where the user picks an original file and an XML signature file,
 * then checks the signature. Each "+" button asks the Principal controller for a path and writes
 * it into its own text field, and either field can also be typed into. Validar starts a background
 * thread that passes the two field texts to ValidationLib.validar. Cancelar disposes the dialog.
 * The constructor builds everything, including the layout and the placement.
 */
package ar.com.lorvetro.signarStandalone.vistas;

import ar.com.lorvetro.signarStandalone.validador.ValidationLib;
import ar.com.lorvetro.signarestandalone.controladores.Principal;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

public class ValidationMenu extends JDialog {
	
	/**
	 * Inside the anonymous listeners, "this" means the listener, so they use this field to reach
	 * the dialog: as the parent for the file chooser and as the target of dispose.
	 */
	private JDialog thisFrame = this;
	

	private static final long serialVersionUID = 1L;
	/**
	 * Path of the original file. Validation uses whatever text it holds when Validar runs, so a
	 * typed path works as well as a chosen one.
	 */
	private JTextField rutaArchivoOrig;
	/**
	 * Path of the XML signature file, passed as the second argument to ValidationLib.validar.
	 */
	private JTextField rutaXML;
	private Principal principal;

	public ValidationMenu(Principal controlPrincipal) { 
		this.principal = controlPrincipal;
		setMinimumSize(new Dimension(100, 100));	
		String backgroundColor = "#2669a0";
		// With no decorations there is no title bar, so this 4-pixel border in the shared button
		// colour is what marks the dialog's edge.
		getRootPane().setBorder(BorderFactory.createMatteBorder(4, 4, 4, 4, Color.decode(backgroundColor) ) );
		setUndecorated(true);
		Container contentPane = getContentPane();
		// Positions the dialog against the main frame before any content or size exists; the
		// platform placement requested after pack comes later.
		this.setLocationRelativeTo(controlPrincipal.getFrame());
		
		JLabel lblValidadorDeFirma = new JLabel("Validador de Firma XML");
		lblValidadorDeFirma.setHorizontalAlignment(SwingConstants.CENTER);
		       
		JLabel lblArchivoOriginal = new JLabel("Archivo Original");
		
		JLabel lblFirmaXml = new JLabel("Firma XML");
		
		rutaArchivoOrig = new JTextField();
		rutaArchivoOrig.setColumns(10);
		
		JButton btnSelecArchivoOrig = new JButton("+");
		btnSelecArchivoOrig.setFocusTraversalPolicyProvider(true);
		btnSelecArchivoOrig.setBorder(new EmptyBorder(0, 5, 0, 5));
		btnSelecArchivoOrig.setBackground(Color.decode(backgroundColor));
		btnSelecArchivoOrig.setFont(controlPrincipal.getFrame().fontBold);
		btnSelecArchivoOrig.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent evento) {
				// Sends the "archivo" kind and this dialog to the controller's chooser; whatever
				// string comes back replaces the field text.
				rutaArchivoOrig.setText(controlPrincipal.seleccionarArchivoOriginal("archivo", thisFrame));				
			}
		});
		
		rutaXML = new JTextField();
		rutaXML.setColumns(10);
		
		JButton btnSelectXML = new JButton("+");
		btnSelectXML.setFocusTraversalPolicyProvider(true);
		btnSelectXML.setBorder(new EmptyBorder(0, 5, 0, 5));
		btnSelectXML.setBackground(Color.decode(backgroundColor));
		btnSelectXML.setFont(controlPrincipal.getFrame().fontBold);
		btnSelectXML.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent evento) {
				// Uses the same chooser as the original-file button but with "XML" as the kind, so
				// the result lands in the signature field.
				rutaXML.setText(controlPrincipal.seleccionarArchivoOriginal("XML", thisFrame));				
			}
		});
		
		JButton btnValidar = new JButton("Validar");
		btnValidar.setFocusTraversalPolicyProvider(true);
		btnValidar.setBorder(new EmptyBorder(5, 5, 5, 5));
		btnValidar.setBackground(Color.decode(backgroundColor));
		btnValidar.setFont(controlPrincipal.getFrame().fontBold);
		
		JButton btnCancelar = new JButton("Cancelar");
		btnCancelar.setFocusTraversalPolicyProvider(true);
		btnCancelar.setBorder(new EmptyBorder(5, 5, 5, 5));
		btnCancelar.setBackground(Color.decode(backgroundColor));
		btnCancelar.setFont(controlPrincipal.getFrame().fontBold);
		btnCancelar.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent evento) {
				// Disposing closes only this dialog; a validation thread that has already started
				// keeps running.
				thisFrame.dispose();
			}
		});
		
		GroupLayout groupLayout = new GroupLayout(contentPane);
		// Horizontally there is a label column, a stretchable field column and a "+" column. The
		// Validar/Cancelar pair sits after a fixed 127-pixel gap, and the title stretches across
		// the full width.
		groupLayout.setHorizontalGroup(
			groupLayout.createParallelGroup(Alignment.TRAILING)
				.addGroup(groupLayout.createSequentialGroup()
					.addContainerGap()
					.addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
						.addComponent(lblFirmaXml)
						.addComponent(lblArchivoOriginal))
					.addPreferredGap(ComponentPlacement.UNRELATED)
					.addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
						.addComponent(rutaXML, GroupLayout.DEFAULT_SIZE, 236, Short.MAX_VALUE)
						.addComponent(rutaArchivoOrig, GroupLayout.DEFAULT_SIZE, 174, Short.MAX_VALUE))
					.addPreferredGap(ComponentPlacement.RELATED)
					.addGroup(groupLayout.createParallelGroup(Alignment.TRAILING)
						.addComponent(btnSelecArchivoOrig)
						.addComponent(btnSelectXML))
					.addGap(14))
				.addGroup(Alignment.LEADING, groupLayout.createSequentialGroup()
					.addGap(127)
					.addComponent(btnValidar)
					.addPreferredGap(ComponentPlacement.UNRELATED)
					.addComponent(btnCancelar)
					.addContainerGap(117, Short.MAX_VALUE))
				.addGroup(groupLayout.createSequentialGroup()
					.addContainerGap()
					.addComponent(lblValidadorDeFirma, GroupLayout.DEFAULT_SIZE, 388, Short.MAX_VALUE)
					.addContainerGap())
		);
		// Vertically the order is the title, the original-file row, the XML row, a 20-pixel gap,
		// then the two action buttons. Each row is aligned on the text baseline.
		groupLayout.setVerticalGroup(
			groupLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup()
					.addGap(6)
					.addComponent(lblValidadorDeFirma)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addGroup(groupLayout.createParallelGroup(Alignment.BASELINE)
						.addComponent(btnSelecArchivoOrig)
						.addComponent(lblArchivoOriginal)
						.addComponent(rutaArchivoOrig, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
					.addPreferredGap(ComponentPlacement.UNRELATED)
					.addGroup(groupLayout.createParallelGroup(Alignment.BASELINE)
						.addComponent(lblFirmaXml)
						.addComponent(btnSelectXML)
						.addComponent(rutaXML, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
					.addGap(20)
					.addGroup(groupLayout.createParallelGroup(Alignment.BASELINE)
						.addComponent(btnValidar)
						.addComponent(btnCancelar))
					.addContainerGap())
		);
		contentPane.setLayout(groupLayout);
		
		// This listener is attached after the layout; it only needs the two fields, which exist
		// from the start.
		btnValidar.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evento) {
            	// Validation runs on its own thread so the dialog stays responsive while the files
            	// are read. Each click starts a new thread.
            	Thread hiloValidacion = new Thread()	
            	{
                    @Override
                    public void run() {
                    	try {
							ValidationLib.validar(rutaArchivoOrig.getText(), rutaXML.getText());
						} catch (IOException e) {
							// An IOException is only printed to standard error; the dialog shows
							// nothing to the user.
							e.printStackTrace();
						}
                    }
                };

                hiloValidacion.start();
            }
        });
		
		// pack sizes the dialog from the layout's preferred sizes. setLocationByPlatform then lets
		// the windowing system choose where the dialog appears.
		pack();
        setLocationByPlatform(true);
	}
}
