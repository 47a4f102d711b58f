/*
 * Builds a modal, undecorated dialog that lists each certificate from CertController as a radio
 * button. Each button is labelled with the capitalized subject CN and followed by the issuer, the
 * serial number and, near expiry, a warning. Every radio button carries its certificate alias as
 * its action command. BtnAction reads the selected button from buttonGroup when Aceptar or
 * Cancelar is pressed. parsear pulls single attributes out of X.500 names and capitalizeString
 * formats the holder's name.
 */
package ar.com.lorvetro.signarStandalone.vistas;

import ar.com.gs.controladores.CertController;
import ar.com.gs.entidades.Certificado;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Panel;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;

public class DialogCertificados extends JDialog {

	private static final long serialVersionUID = 1L;
	private CertController certController;
	
	/**
	 * Package-private so BtnAction can read the selected model; it holds one button per
	 * certificate.
	 */
	ButtonGroup buttonGroup;
	
	public DialogCertificados() {
		// Copies the main console's always-on-top state so the modal dialog is not hidden behind
		// it.
		setAlwaysOnTop(Consola.getInstance().isAlwaysOnTop());
		setModal(true);
		
		certController = CertController.getInstance();
	

		// Se crea la ventana
		String backgroundColor = "#2669a0";
		// The 4-pixel border in the title colour frames the window, since it is undecorated.
		getRootPane().setBorder( BorderFactory.createMatteBorder( 4, 4, 4, 4, Color.decode( backgroundColor ) ) );
		// The list must not be empty: certs.get(0) below throws IndexOutOfBoundsException before
		// the dialog is built.
		List<Certificado> certs = certController.getCertificados();

		Container contentPane = getContentPane();
				
		/*Seteo de certificado inicial para evitar problemas en caso de cancelar
		   una seleccion de certificado y quedar uno seleccionado por default*/
		certController.setCertificadoSeleccionado(certs.get(0));
		

		setUndecorated(true);
		
		setLocationRelativeTo(Consola.getInstance());

		JPanel listPane = new JPanel();
		listPane.setLayout( new BoxLayout( listPane, BoxLayout.PAGE_AXIS ) );
		
		// Title Bar
		JPanel titleBar = new JPanel();
		titleBar.setBackground(Color.decode(backgroundColor));
		titleBar.setOpaque(true);
		titleBar.setBorder(null);
		titleBar.setLayout(new BoxLayout(titleBar, BoxLayout.X_AXIS));
		JLabel titulo = new JLabel("Seleccione el certificado de firma");
		titulo.setForeground(Color.WHITE);
		titulo.setFont(Consola.getInstance().fontBold);
		titleBar.add(Box.createRigidArea( new Dimension( 5, 0 ) ) );
		titleBar.add(titulo);
		titleBar.add(Box.createHorizontalGlue());
		new ComponentMover(this, titleBar);
		listPane.add(titleBar);
		listPane.add(Box.createRigidArea( new Dimension( 0, 5 ) ) );

		// ** Panel inferior
		JPanel buttonPane = new JPanel();
		buttonPane.setLayout(new BoxLayout(buttonPane, BoxLayout.X_AXIS));		
		buttonPane.setBorder( BorderFactory.createEmptyBorder( 5, 5, 5, 5 ) );
		buttonPane.add( Box.createHorizontalGlue() );
		buttonPane.setBackground(Color.decode("#ecf0f1"));
		
		// Width 0 does no harm because BorderLayout stretches the PAGE_END component across the
		// dialog; only the 32-pixel height matters.
		buttonPane.setPreferredSize(new Dimension(0, 32));
		buttonPane.setOpaque(false);
		
		JButton cancelButton = new JButton("Cancelar");
		cancelButton.setBorder(null);
		cancelButton.setFont(Consola.getInstance().fontBold);
		cancelButton.setBackground(Color.decode(backgroundColor));
		cancelButton.setForeground(Color.WHITE);
		cancelButton.addActionListener( new BtnAction(this) );
		
		cancelButton.setPreferredSize(new Dimension(100, 32));

		buttonPane.add(cancelButton);
		buttonPane.add( Box.createRigidArea( new Dimension( 10, 0 ) ) );
		JButton okButton = new JButton("Aceptar");
		buttonPane.add(okButton);
		okButton.setBorder(null);
		okButton.setFont(Consola.getInstance().fontBold);
		okButton.setBackground(Color.decode(backgroundColor));
		okButton.setPreferredSize(new Dimension(100, 32));
		okButton.setForeground(Color.WHITE);
		getRootPane().setDefaultButton(okButton);

		// Both buttons dispatch on their label text as the action command, so renaming a label
		// without setting an action command leaves BtnAction doing nothing.
		okButton.addActionListener( new BtnAction(this) );
		
		JScrollPane scrollPane = new JScrollPane();
		scrollPane.setOpaque(false);
		listPane.add(scrollPane);

		Container cont = new Container();
		scrollPane.setViewportView(cont);
		scrollPane.setBorder(BorderFactory.createEmptyBorder( 0, 5, 0, 5 ));
		scrollPane.getViewport().setBackground(Color.WHITE);
		scrollPane.getVerticalScrollBar().setBackground(Color.white);

		cont.setLayout(new BoxLayout(cont, BoxLayout.Y_AXIS));
		
		buttonGroup = new ButtonGroup();
		
		for(Certificado cert : certs){

			Panel panel = new Panel();
			cont.add(panel);
			panel.setLayout( new BoxLayout( panel, BoxLayout.Y_AXIS ) );
			

			String titular = cert.getCert().getSubjectX500Principal().getName();
			// For a subject such as "CN=FIRMA DE PRUEBA,O=X" this yields "Firma De Prueba"; a name
			// with no CN makes parsear return null and capitalizeString then throws
			// NullPointerException.
			titular = capitalizeString(parsear(titular,"CN"));
			JRadioButton rdbtnNewRadioButton = new JRadioButton(titular);
			rdbtnNewRadioButton.setActionCommand(cert.getAlias());
			rdbtnNewRadioButton.setOpaque(false);
			rdbtnNewRadioButton.setFont(Consola.getInstance().font);
			panel.add(rdbtnNewRadioButton);
			buttonGroup.add(rdbtnNewRadioButton);
			// Only the first button added is selected, which matches the certificate stored from
			// certs.get(0).
			if(buttonGroup.getSelection()==null)
				buttonGroup.setSelected(rdbtnNewRadioButton.getModel(), true);
			

			String emisor = cert.getCert().getIssuerX500Principal().getName();
			System.out.println(emisor);
			 // The issuer is shown as "CN, O"; a missing attribute appears as the text "null".
			 emisor = parsear(emisor,"CN")+", "+parsear(emisor, "O");
			// Longer texts are cut to 47 characters plus "...", so a 60-character issuer shows as
			// 50 characters.
			if(emisor.length()>47)
				emisor = emisor.substring(0,47)+"...";
			 JLabel lblNewLabel_1 = new JLabel("Emisor: "+emisor);
			 panel.add(lblNewLabel_1);
			 
			 JLabel lblNewLabel_2 = new JLabel("Nro Serie: "+cert.getCert().getSerialNumber());
			 panel.add(lblNewLabel_2);
			 
			  // The warning appears for 30 days or fewer, including zero and negative values.
			  if(cert.getDiasAExpirar() <= 30){
				  JLabel lblNewLabel_3 = new JLabel("Dias a expirar: "+cert.getDiasAExpirar());
				  lblNewLabel_3.setForeground(Color.RED);
				  lblNewLabel_3.setText("ADVERTENCIA - "+lblNewLabel_3.getText());
				  panel.add(lblNewLabel_3);
			  }
			 
			JSeparator separator = new JSeparator();
			cont.add(separator);
		}
		

		contentPane.add(listPane, BorderLayout.CENTER);
		contentPane.add(buttonPane, BorderLayout.PAGE_END);
		
		pack();
		setLocationByPlatform(true);

	}
	// parsear
	/**
	 * Metodo usado para obtener un valor a partir de su prefijo o clave.
	 * @param name	datos sobre el principal que representa al certificado
	 * @param pre	prefijo o clave sobre la cual se obtiene el valor.
	 * @return	valor del atributo consultado.
	 */
	private String parsear(String name, String pre){
		List<String> allMatches = new ArrayList<String>();
		// Each match is a key of one to three word characters, "=", then dots, hyphens, word
		// characters, spaces, bracketed words or escaped commas "\,". A plain comma or any other
		// character ends the value, e.g. "CN=A&B" yields only "CN=A".
		Matcher m = Pattern.compile("\\w{1,3}=(\\.|-|\\w|\\s|\\[\\w*\\]|\\\\,)+").matcher(name);
		while (m.find()) {
		    allMatches.add(m.group());
		}
		
		String[] campos = allMatches.toArray(new String[0]);
		for(int i=0; i<campos.length; i++)
		{
			// The first field containing "pre=" wins, in name order; every "pre=" and every
			// backslash is removed, so "\," turns into ",".
			if(campos[i].contains(pre+"=")){
				return campos[i].replace(pre+"=", "").replace("\\", "");
			}
		}
		
		// Reached when no field holds the key.
		return null;
	}
	
	public static String capitalizeString(String string) {
		  // Lowercases everything, then uppercases the first letter after the start, a space, a
		  // dot or an apostrophe: "O'BRIEN S.A." becomes "O'Brien S.A.". A leading digit does not
		  // reset the flag, so "1ABC" gives "1Abc".
		  char[] chars = string.toLowerCase().toCharArray();
		  boolean found = false;
		  for (int i = 0; i < chars.length; i++) {
		    if (!found && Character.isLetter(chars[i])) {
		      chars[i] = Character.toUpperCase(chars[i]);
		      found = true;
		    } else if (Character.isWhitespace(chars[i]) || chars[i]=='.' || chars[i]=='\'') { 
		      found = false;
		    }
		  }
		  return String.valueOf(chars);
		}
}
