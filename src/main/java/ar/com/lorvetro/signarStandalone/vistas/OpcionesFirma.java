/*
 * Modal, undecorated settings dialog that loads the ConfigFirmaPDF instance into Swing controls
 * and writes the controls back to it when the user saves. The constructor builds a tabbed pane.
 * The PDF tab holds three radio buttons for the signing mode, combos for page and position, margin
 * fields, a font combo, a suffix checkbox and an ImageConfigPanel. An XML tab holds a format
 * combo. Choosing the existing-page mode enables the image panel, and choosing either other mode
 * disables it. Guardar runs updateConfig, which copies the control values into configPDF and
 * stores its JSON form through ConfigProperties, then hands the image settings to
 * OpcionesFirmaController.
 */
package ar.com.lorvetro.signarStandalone.vistas;

import ar.com.lorvetro.signarStandalone.entidades.ConfigFirmaPDF;
import ar.com.lorvetro.signarStandalone.utils.ConfigProperties;
import ar.com.lorvetro.signarStandalone.vistas.controllers.OpcionesFirmaController;
import ar.com.lorvetro.signarestandalone.controladores.Principal;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

public class OpcionesFirma extends JDialog {
	
	/**
	 * Anonymous listeners use this reference to reach the dialog, because inside them `this` is
	 * the listener object.
	 */
	private OpcionesFirma thisFrame = this;
	private static final long serialVersionUID = 1L;
	/**
	 * Margins are edited as free text next to a "%" label and only become numbers when
	 * updateConfig parses them.
	 */
	private JTextField tFieldMarginHor;
	private JTextField textField_1;
	/**
	 * Holds the three mode radio buttons, so at most one can be on. Each button's action command
	 * is its mode constant written in decimal, and updateConfig parses it back.
	 */
	private ButtonGroup bG;
	private JComboBox<String> comboBoxHoja;
	private JComboBox<String> comboBoxUbicacionEnHoja;
	/**
	 * Font selector read by updateConfig. The XML tab's combo is a separate local variable with
	 * the same name, so changes there never reach this field.
	 */
	private JComboBox<String> comboBox;
	private JTextField tFieldMarginVert;
	private final JCheckBox chckbxAgregarfAl = new JCheckBox("Agregar sufijo \"-F\" al archivo firmado");
	
	/**
	 * Read to fill every control in the constructor, and written by updateConfig before it is
	 * persisted.
	 */
	ConfigFirmaPDF configPDF = ConfigFirmaPDF.getInstance();
	private ImageConfigPanel imageOptionsPanel;
	private OpcionesFirmaController opcionesFirmaController = OpcionesFirmaController.getInstance();

	/**
	 * Launch the application.
	 */
	public static void main(String[] args) {
		try {
			OpcionesFirma dialog = new OpcionesFirma(null);
			dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
			dialog.setVisible(true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Create the dialog.
	 */
	public OpcionesFirma(Principal principal) {
		// Modal, so setVisible blocks the caller until one of the buttons disposes the dialog.
		setModal(true);
		// Copies the main frame's always-on-top flag so the modal dialog cannot end up behind it.
		setAlwaysOnTop(principal.getFrame().isAlwaysOnTop());
		String backgroundColor = "#2669a0";
		// With no title bar (next lines), this 4-pixel border in the button color is the only
		// visible frame. setUndecorated must run before the dialog becomes displayable, which
		// holds here because setVisible comes later.
		getRootPane().setBorder(BorderFactory.createMatteBorder(4,4,4,4, Color.decode(backgroundColor)));
		setUndecorated(true);
		setBounds(100, 100, 450, 450);
		JTabbedPane tabbedPane = new JTabbedPane(JTabbedPane.TOP);
		getContentPane().add(tabbedPane, BorderLayout.NORTH);
		
		JPanel panel = new JPanel();
		panel.setBackground(Color.WHITE);
		tabbedPane.addTab("Firma PDF", null, panel, "Parametros para la firma PDF");
		JPanel panel_1 = new JPanel();
		JPanel panel_2 = new JPanel();
		JPanel panel_3 = new JPanel();
		JButton btnConfigurarDatosDe = new JButton("Datos de certificado");
		btnConfigurarDatosDe.setFocusTraversalPolicyProvider(true);
		btnConfigurarDatosDe.setBorder(new EmptyBorder(5, 5, 5, 5));
		btnConfigurarDatosDe.setBackground(Color.decode(backgroundColor));
		btnConfigurarDatosDe.setFont(principal.getFrame().fontBold);
		btnConfigurarDatosDe.setForeground(Color.WHITE);
		btnConfigurarDatosDe.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				
			}
		});
		// GroupLayout skips invisible components by default, so the hidden button, text field,
		// label and "+" button below take no space even though they stay in the layout groups.
		btnConfigurarDatosDe.setVisible(false);
		
		textField_1 = new JTextField();
		textField_1.setColumns(10);
		textField_1.setVisible(false);
		
		JLabel lblSeleccionarImagen = new JLabel("Seleccionar imagen");
		
		JButton button = new JButton("+");
		button.setFocusTraversalPolicyProvider(true);
		button.setBorder(new EmptyBorder(5, 5, 5, 5));
		button.setBackground(Color.decode(backgroundColor));
		button.setFont(principal.getFrame().fontBold);
		button.setForeground(Color.WHITE);
		
		lblSeleccionarImagen.setVisible(false);
		button.setVisible(false);
		
		JLabel lblFuente = new JLabel("Fuente");
		comboBox = new JComboBox<String>();
		comboBox.addItem("Helvetica");
		comboBox.addItem("Courier");
		comboBox.addItem("Times new Roman");
		// On a non-editable combo this selects only a value that is already in the list. Any other
		// stored font leaves the first item, Helvetica, selected.
		comboBox.setSelectedItem(configPDF.getFont());
		
		// The image panel starts from the settings the controller returns, not from configPDF.
		imageOptionsPanel = new ImageConfigPanel(opcionesFirmaController.getImageConfig());
		
		GroupLayout gl_panel = new GroupLayout(panel);
		gl_panel.setHorizontalGroup(
			gl_panel.createParallelGroup(Alignment.LEADING)
				.addGroup(gl_panel.createSequentialGroup()
					.addContainerGap()
					.addGroup(gl_panel.createParallelGroup(Alignment.LEADING)
						.addComponent(chckbxAgregarfAl)
						.addComponent(panel_3, GroupLayout.Alignment.TRAILING, GroupLayout.PREFERRED_SIZE, 421, Short.MAX_VALUE)
						.addComponent(panel_1, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 421, Short.MAX_VALUE)
						.addComponent(panel_2, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 421, Short.MAX_VALUE)
						.addComponent(imageOptionsPanel, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 421, Short.MAX_VALUE)
						.addGroup(Alignment.TRAILING, gl_panel.createSequentialGroup()
							.addComponent(lblFuente)
							.addGap(18)
							.addGroup(gl_panel.createParallelGroup(Alignment.LEADING, false)
								.addComponent(btnConfigurarDatosDe, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
								.addComponent(comboBox, 0, 151, Short.MAX_VALUE))
							.addPreferredGap(ComponentPlacement.RELATED, 42, Short.MAX_VALUE)
							.addGroup(gl_panel.createParallelGroup(Alignment.LEADING, false)
								.addGroup(gl_panel.createSequentialGroup()
									.addComponent(lblSeleccionarImagen)
									.addPreferredGap(ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
									.addComponent(button))
								.addComponent(textField_1, GroupLayout.PREFERRED_SIZE, 158, GroupLayout.PREFERRED_SIZE))
							.addGap(13)))
					.addContainerGap())
		);
		gl_panel.setVerticalGroup(
			gl_panel.createParallelGroup(Alignment.LEADING)
				.addGroup(gl_panel.createSequentialGroup()
					.addGap(7)
					.addComponent(panel_1, GroupLayout.PREFERRED_SIZE, 35, GroupLayout.PREFERRED_SIZE)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(panel_2, GroupLayout.PREFERRED_SIZE, 35, GroupLayout.PREFERRED_SIZE)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(panel_3, GroupLayout.PREFERRED_SIZE, 96, GroupLayout.PREFERRED_SIZE)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(imageOptionsPanel, GroupLayout.PREFERRED_SIZE, 120, GroupLayout.PREFERRED_SIZE)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addGroup(gl_panel.createParallelGroup(Alignment.BASELINE)
						.addComponent(lblSeleccionarImagen)
						.addComponent(button)
						.addComponent(lblFuente)
						.addComponent(comboBox, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
					.addPreferredGap(ComponentPlacement.RELATED)
					.addGroup(gl_panel.createParallelGroup(Alignment.BASELINE)
						.addComponent(textField_1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addComponent(btnConfigurarDatosDe))
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(chckbxAgregarfAl)
					.addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
		);
		
		bG = new ButtonGroup();
		
		JRadioButton rdbtnFirmaEnHoja_1 = new JRadioButton("Firma en hoja existente");
		// itemStateChanged fires on both selection and deselection. Picking another mode in the
		// group therefore deselects this button and disables the image panel.
		rdbtnFirmaEnHoja_1.addItemListener(new ItemListener() {
			
			@Override
			public void itemStateChanged(ItemEvent arg0) {
				imageOptionsPanel.setEnabled(rdbtnFirmaEnHoja_1.isSelected());
			}
		});
		rdbtnFirmaEnHoja_1.setActionCommand(Integer.toString(ConfigFirmaPDF.MODO_HOJA_EXISTENTE));
		bG.add(rdbtnFirmaEnHoja_1);
		chckbxAgregarfAl.setBackground(Color.WHITE);
		chckbxAgregarfAl.setSelected(configPDF.isAgregarSufijoArchivoFirmado());
		
		comboBoxHoja = new JComboBox<String>();
		comboBoxHoja.addItem("Primera hoja");
		comboBoxHoja.addItem("Ultima hoja");
		// Stored page 1 selects index 0 ("Primera hoja"); any other value selects index 1 ("Ultima
		// hoja"). updateConfig maps these back as "first" and "last".
		comboBoxHoja.setSelectedIndex(configPDF.getHojaAfirmar() == 1? 0:1);
		
		comboBoxUbicacionEnHoja = new JComboBox<String>();
		comboBoxUbicacionEnHoja.addItem("Superior Izquierda");
		comboBoxUbicacionEnHoja.addItem("Superior Centro");
		comboBoxUbicacionEnHoja.addItem("Superior Derecha");
		comboBoxUbicacionEnHoja.addItem("Inferior Izquierda");
		comboBoxUbicacionEnHoja.addItem("Inferior Centro");
		comboBoxUbicacionEnHoja.addItem("Inferior Derecha");
		// The stored position is used directly as the index, so it must be 0 to 5 in the item
		// order above. A value outside that range makes setSelectedIndex throw
		// IllegalArgumentException.
		comboBoxUbicacionEnHoja.setSelectedIndex(configPDF.getUbicacionFirma());
		
		JLabel lblMargen = new JLabel("Margen horizontal");
		
		tFieldMarginHor = new JTextField();
		tFieldMarginHor.setText(String.valueOf(configPDF.getMarginHor()));
		tFieldMarginHor.setColumns(10);
		
		JLabel label = new JLabel("%");
		
		JLabel lblMargenVertical = new JLabel("Margen vertical");
		
		tFieldMarginVert = new JTextField();
		tFieldMarginVert.setText(String.valueOf(configPDF.getMarginVer()));
		tFieldMarginVert.setColumns(10);
		
		JLabel label_2 = new JLabel("%");
		GroupLayout gl_panel_3 = new GroupLayout(panel_3);
		gl_panel_3.setHorizontalGroup(
			gl_panel_3.createParallelGroup(Alignment.LEADING)
				.addGroup(gl_panel_3.createSequentialGroup()
					.addContainerGap()
					.addGroup(gl_panel_3.createParallelGroup(Alignment.LEADING, false)
						.addComponent(lblMargenVertical, Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
						.addComponent(lblMargen, Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 118, Short.MAX_VALUE))
					.addGroup(gl_panel_3.createParallelGroup(Alignment.LEADING)
						.addGroup(gl_panel_3.createSequentialGroup()
							.addPreferredGap(ComponentPlacement.RELATED)
							.addComponent(tFieldMarginHor, GroupLayout.PREFERRED_SIZE, 39, GroupLayout.PREFERRED_SIZE)
							.addPreferredGap(ComponentPlacement.RELATED)
							.addComponent(label))
						.addGroup(Alignment.TRAILING, gl_panel_3.createSequentialGroup()
							.addPreferredGap(ComponentPlacement.RELATED)
							.addComponent(tFieldMarginVert, GroupLayout.PREFERRED_SIZE, 39, GroupLayout.PREFERRED_SIZE)
							.addPreferredGap(ComponentPlacement.RELATED)
							.addComponent(label_2, GroupLayout.PREFERRED_SIZE, 12, GroupLayout.PREFERRED_SIZE)))
					.addPreferredGap(ComponentPlacement.RELATED, 55, Short.MAX_VALUE)
					.addGroup(gl_panel_3.createParallelGroup(Alignment.LEADING)
						.addComponent(comboBoxUbicacionEnHoja, Alignment.TRAILING, GroupLayout.PREFERRED_SIZE, 163, GroupLayout.PREFERRED_SIZE)
						.addComponent(comboBoxHoja, Alignment.TRAILING, GroupLayout.PREFERRED_SIZE, 163, GroupLayout.PREFERRED_SIZE))
					.addContainerGap())
				.addGroup(gl_panel_3.createSequentialGroup()
					.addComponent(rdbtnFirmaEnHoja_1, GroupLayout.DEFAULT_SIZE, 173, Short.MAX_VALUE)
					.addGap(248))
		);
		gl_panel_3.setVerticalGroup(
			gl_panel_3.createParallelGroup(Alignment.LEADING)
				.addGroup(gl_panel_3.createSequentialGroup()
					.addContainerGap()
					.addComponent(comboBoxHoja, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
					.addPreferredGap(ComponentPlacement.RELATED, 26, Short.MAX_VALUE)
					.addComponent(comboBoxUbicacionEnHoja, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
					.addContainerGap())
				.addGroup(gl_panel_3.createSequentialGroup()
					.addComponent(rdbtnFirmaEnHoja_1, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addGroup(gl_panel_3.createParallelGroup(Alignment.BASELINE)
						.addComponent(label)
						.addComponent(tFieldMarginHor, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addComponent(lblMargen))
					.addPreferredGap(ComponentPlacement.RELATED)
					.addGroup(gl_panel_3.createParallelGroup(Alignment.BASELINE)
						.addComponent(lblMargenVertical)
						.addComponent(tFieldMarginVert, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addComponent(label_2))
					.addGap(4))
		);
		panel_3.setLayout(gl_panel_3);
		
		JRadioButton rdbtnFirmaEnHoja = new JRadioButton("Firma en 'Hoja de firmas'");
		rdbtnFirmaEnHoja.setActionCommand(Integer.toString(ConfigFirmaPDF.MODO_HOJA_NUEVA));
		rdbtnFirmaEnHoja.setHorizontalAlignment(SwingConstants.LEFT);
		bG.add(rdbtnFirmaEnHoja);
		GroupLayout gl_panel_2 = new GroupLayout(panel_2);
		gl_panel_2.setHorizontalGroup(
			gl_panel_2.createParallelGroup(Alignment.LEADING)
				.addGroup(gl_panel_2.createSequentialGroup()
					.addComponent(rdbtnFirmaEnHoja)
					.addContainerGap(274, Short.MAX_VALUE))
		);
		gl_panel_2.setVerticalGroup(
			gl_panel_2.createParallelGroup(Alignment.TRAILING)
				.addComponent(rdbtnFirmaEnHoja, GroupLayout.DEFAULT_SIZE, 35, Short.MAX_VALUE)
		);
		panel_2.setLayout(gl_panel_2);
		
		JRadioButton rdbtnFirmaInvisible = new JRadioButton("Firma Invisible");
		rdbtnFirmaInvisible.setActionCommand(Integer.toString(ConfigFirmaPDF.MODO_INVISIBLE));
		rdbtnFirmaInvisible.setHorizontalAlignment(SwingConstants.LEFT);
		bG.add(rdbtnFirmaInvisible);
		
		// Restores the saved mode and the matching image-panel state. An unrecognised mode falls
		// back to the invisible button without changing the image panel. Because every branch
		// selects a button, updateConfig can rely on the group having a selection.
		switch (configPDF.getModoFirmado()) {
		case ConfigFirmaPDF.MODO_INVISIBLE:
			bG.setSelected(rdbtnFirmaInvisible.getModel(), true);
			imageOptionsPanel.setEnabled(false);
			break;
		case ConfigFirmaPDF.MODO_HOJA_NUEVA:
			bG.setSelected(rdbtnFirmaEnHoja.getModel(), true);
			imageOptionsPanel.setEnabled(false);
			break;
		case ConfigFirmaPDF.MODO_HOJA_EXISTENTE:
			bG.setSelected(rdbtnFirmaEnHoja_1.getModel(), true);
			imageOptionsPanel.setEnabled(true);
			break;
		default:
			bG.setSelected(rdbtnFirmaInvisible.getModel(), true);
			break;
		}
			
		
		GroupLayout gl_panel_1 = new GroupLayout(panel_1);
		gl_panel_1.setHorizontalGroup(
			gl_panel_1.createParallelGroup(Alignment.LEADING)
				.addGroup(gl_panel_1.createSequentialGroup()
					.addComponent(rdbtnFirmaInvisible)
					.addContainerGap(310, Short.MAX_VALUE))
		);
		gl_panel_1.setVerticalGroup(
			gl_panel_1.createParallelGroup(Alignment.TRAILING)
				.addComponent(rdbtnFirmaInvisible, GroupLayout.DEFAULT_SIZE, 35, Short.MAX_VALUE)
		);
		panel_1.setLayout(gl_panel_1);
		panel.setLayout(gl_panel);
		JPanel panel1 = new JPanel();
		tabbedPane.addTab("FIRMA XML", null, panel1, null);
		// This local combo shadows the font field and is used only inside the XML tab.
		JComboBox<String> comboBox = new JComboBox<String>();
		comboBox.addItem("Detached");
		comboBox.addItem("Enveloping");
		comboBox.addItem("Attached");
		panel1.add(comboBox);
		

		
		JPanel buttonPane = new JPanel();
		buttonPane.setLayout(new FlowLayout(FlowLayout.RIGHT));
		getContentPane().add(buttonPane, BorderLayout.SOUTH);
		{
			JButton okButton = new JButton("Guardar");
			okButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent arg0) {
					// updateConfig has already written and persisted the PDF settings before the
					// image check runs. A failed check keeps the dialog open and skips only the
					// image save and the dispose.
					thisFrame.updateConfig();
					if (imageOptionsPanel.isEnabled() && imageOptionsPanel.getConfig().isEnabled() && !imageOptionsPanel.validateConfig())
						return;
					
					opcionesFirmaController.saveImageConfig(imageOptionsPanel.getConfig());
					
					thisFrame.dispose();
				}
			});
			okButton.setFocusTraversalPolicyProvider(true);
			okButton.setBorder(new EmptyBorder(5, 5, 5, 5));
			okButton.setBackground(Color.decode(backgroundColor));
			okButton.setFont(principal.getFrame().fontBold);
			okButton.setForeground(Color.WHITE);
			
			
			buttonPane.add(okButton);
			// Pressing Enter anywhere in the dialog triggers Guardar.
			getRootPane().setDefaultButton(okButton);
			
		}
		{
			JButton cancelButton = new JButton("Cancel");
			cancelButton.setActionCommand("OK");
			cancelButton.setFocusTraversalPolicyProvider(true);
			cancelButton.setBorder(new EmptyBorder(5, 5, 5, 5));
			cancelButton.setBackground(Color.decode(backgroundColor));
			cancelButton.setFont(principal.getFrame().fontBold);
			cancelButton.setForeground(Color.WHITE);
			cancelButton.setActionCommand("Cancel");
			cancelButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent arg0) {
					thisFrame.dispose();
				}
			});

			buttonPane.add(cancelButton);
			
		}
		// Called after setBounds, so the platform picks the screen position and the 100,100 origin
		// is not used. The 450x450 size still applies.
		this.setLocationByPlatform(true);
	}
	
	/**
	 * The mode and suffix flag are always written. The font is written only for visible modes.
	 * Margins, page and position are written only for the existing-page mode, so switching to
	 * another mode keeps their previous stored values. The config is persisted last.
	 */
	protected void updateConfig(){
		// Never null in practice, since the constructor always selects one button. The action
		// command is the decimal mode constant set on each button.
		int modoFirma = Integer.parseInt(bG.getSelection().getActionCommand());
		configPDF.setModoFirmado(modoFirma);
		configPDF.setAgregarSufijoArchivoFirmado(chckbxAgregarfAl.isSelected());
		if (modoFirma != ConfigFirmaPDF.MODO_INVISIBLE)
			configPDF.setFont(comboBox.getSelectedItem().toString());
		
		if (modoFirma == ConfigFirmaPDF.MODO_HOJA_EXISTENTE)  {
			// A margin that is not a plain integer throws NumberFormatException here. The
			// exception stops the Guardar listener before anything is saved, and the dialog stays
			// open.
			configPDF.setMarginHor(Integer.parseInt(tFieldMarginHor.getText()));
			configPDF.setMarginVer(Integer.parseInt(tFieldMarginVert.getText()));
			// Index 0 ("Primera hoja") maps to "first"; index 1 maps to "last".
			String hojaDeFirma = comboBoxHoja.getSelectedIndex() == 0 ? "first" : "last";
			configPDF.setModoFirmado(hojaDeFirma);
			configPDF.setUbicacionFirma(comboBoxUbicacionEnHoja.getSelectedIndex());
		}
		
		saveConfigToFile();
	}

	/**
	 * Stores the whole PDF configuration as a single JSON string under one property key.
	 */
	private void saveConfigToFile() {
		Properties prop = new Properties();
		prop.setProperty("firmadorStandalone.pdfConfig", configPDF.asJson());
		ConfigProperties.actualizarPropiedades(prop);
	}
}
