package ar.com.lorvetro.signarStandalone.vistas;

import ar.com.lorvetro.signarStandalone.entidades.ImageConfig;
import ar.com.lorvetro.signarStandalone.entidades.ImagePosition;
import ar.com.lorvetro.signarestandalone.controladores.Principal;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Clase que representa un panel con los objetos que se usan pata la configuración de una imagen a
 * adjuntar con un PDF firmado.
 *
 */
public class ImageConfigPanel extends JPanel {

	private static final long serialVersionUID = -2032089314178169468L;

	private JCheckBox enableCheck;
	
	private JTextField imageField;
	
	private JButton cleanButton;
	
	private JLabel errorMessage;
	
	/**
	 * Everything below the checkbox. These are enabled only while the panel is enabled and the
	 * checkbox is selected. The checkbox itself is not in this list.
	 */
	private List<JComponent> subPanelComponents;
	
	/**
	 * The ImageConfig passed in. Every listener writes straight into it, and getConfig returns
	 * this same object.
	 */
	private ImageConfig config;
	
	/**
	 * Constructor de la clase.
	 * @param stored	configuracion de la imagen a adjuntar guardada
	 */
	public ImageConfigPanel(ImageConfig stored) {
		this.setLayout(new BoxLayout(this,BoxLayout.Y_AXIS));
		this.setBorder(BorderFactory.createEmptyBorder( 4, 4, 4, 4 ));
		this.subPanelComponents = new ArrayList<>();
		this.config = stored;
		
		// Order matters. The checkbox must exist, and subPanel1 must create errorMessage, before
		// enableSubPanelComponents runs. stored must not be null.
		this.add(this.checkBox(stored));
		this.add(Box.createRigidArea(new Dimension(0,8)));
		this.add(this.subPanel1(stored));
		this.add(this.subPanel2(stored));
		
		this.enableSubPanelComponents(stored.isEnabled());
	}
	
	/**
	 * Método que obtiene el panel donde se ubica el objeto <code>JCheckBox</code>
	 * @param stored	configuracion de la imagen a adjuntar guardada
	 * @return	panel con un <code>JCheckBox</code>
	 */
	private JCheckBox checkBox(ImageConfig stored) {
		
		this.enableCheck = new JCheckBox("Adjuntar imagen");
		this.enableCheck.setSelected(stored.isEnabled());		
		this.enableCheck.setAlignmentX(Component.LEFT_ALIGNMENT);
		
		ItemListener listener = new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				
				ImageConfigPanel.this.config.setEnabled(ImageConfigPanel.this.enableCheck.isSelected());
				ImageConfigPanel.this.enableSubPanelComponents(ImageConfigPanel.this.enableCheck.isSelected());
			}
		};
		// Added after setSelected, so the initial state does not fire the listener while the
		// subpanels do not exist yet.
		this.enableCheck.addItemListener(listener);
		return this.enableCheck;
	}
	
	/**
	 * Método que obtiene un panel con el objeto <code>JTextField</code>, el botón (+) y el botón Limpiar.
	 * @param stored	configuracion de la imagen a adjuntar guardada
	 * @return	panel con los objetos configurables de la imagen a adjuntar.
	 */
	private JPanel subPanel1(ImageConfig stored) {
		
		JLabel selectLabel = new JLabel("Seleccionar");
		
		this.imageField = new JTextField("");
		this.imageField.setEditable(false);
		// getName must not be null, since isEmpty is called on it below.
		this.imageField.setText(stored.getName());
		this.imageField.setMaximumSize(new Dimension(165,25));
		Border margin = new EmptyBorder(0, 0, 0, 0);
		this.imageField.setBorder(new CompoundBorder(new MatteBorder(1, 1, 1, 1, new Color(128,128,128)), margin));
		
		JButton addButton = new JButton("+");
		addButton.setBorder(new MatteBorder(1, 0, 1, 1, new Color(128,128,128)));
		addButton.setFont(new Font("Helvetica", Font.BOLD, 16));
		addButton.setMaximumSize(new Dimension(20,25));
		addButton.setMinimumSize(new Dimension(30,25));
		addButton.setToolTipText("Añadir imagen");
		
		addButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				ImageConfigPanel.this.selectImageFile();	
			}
			
		});
		
		this.cleanButton = new JButton("Limpiar");
		this.cleanButton.setBorder(null);
		this.cleanButton.setContentAreaFilled(false);
		this.cleanButton.setForeground(new Color(175,0,0));
		// "Limpiar" is visible only while an image name is set.
		this.cleanButton.setVisible(!stored.getName().isEmpty());
		
		this.cleanButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Resets the path and name to empty strings, not null. validateConfig then fails
				// until a new image is chosen.
				ImageConfigPanel.this.config.setOriginalPath("");
				ImageConfigPanel.this.config.setName("");
				ImageConfigPanel.this.imageField.setText("");
				ImageConfigPanel.this.cleanButton.setVisible(false);
				
			}
		});
		
		JPanel subPanel = new JPanel();
		
		subPanel.setLayout(new BoxLayout(subPanel,BoxLayout.Y_AXIS));
		// The maximum size keeps BoxLayout from stretching this row across the panel width.
		subPanel.setMaximumSize(new Dimension(421,45));
		subPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
		
		JPanel auxiliar = new JPanel();
		auxiliar.setLayout(new BoxLayout(auxiliar,BoxLayout.X_AXIS));	
		auxiliar.setAlignmentX(Component.LEFT_ALIGNMENT);
		
		auxiliar.add(Box.createRigidArea(new Dimension(4,0)));
		auxiliar.add(selectLabel);
		auxiliar.add(Box.createRigidArea(new Dimension(8,0)));
		auxiliar.add(this.imageField);
		auxiliar.add(addButton);
		auxiliar.add(Box.createRigidArea(new Dimension(16,0)));
		auxiliar.add(this.cleanButton);
		
		subPanel.add(auxiliar);
		subPanel.add(this.errorLabel());
		
		this.subPanelComponents.add(selectLabel);
		this.subPanelComponents.add(this.imageField);
		this.subPanelComponents.add(addButton);
		this.subPanelComponents.add(this.cleanButton);		
		
		return subPanel;
	}
	
	/**
	 * Método que obtiene una etiqueta de error para la configuración de la imagen (oculto
	 * por defecto).
	 * @return etiqueta con el mensaje de error
	 */
	private JLabel errorLabel() {
		
		this.errorMessage = new JLabel("Debes seleccionar una imagen");
		this.errorMessage.setVisible(false);
		this.errorMessage.setForeground(Color.RED);
		this.errorMessage.setAlignmentX(Component.LEFT_ALIGNMENT);
		Border margin = new EmptyBorder(0, 4, 0, 0);
		this.errorMessage.setBorder(new CompoundBorder(this.errorMessage.getBorder(), margin));
		return this.errorMessage;
	}
	
	/**
	 * Método que obtiene un panel con el objeto <code>JComboBox</code> y su etiqueta.
	 * @param stored	configuracion de la imagen a adjuntar guardada
	 * @return panel con las opciones de que posición usará la imagen con respecto a la firma.
	 */
	private JPanel subPanel2(ImageConfig stored){
		
		JLabel positionLabel = new JLabel("Posición relativa a la firma");
		
		JComboBox<ImagePosition> positionsCombo = new JComboBox<ImagePosition>(ImagePosition.values());
		// Set before the listener is added, so the stored position is not written back on
		// construction.
		positionsCombo.setSelectedItem(stored.getPosition());
		positionsCombo.setMaximumSize(new Dimension(165,25));
		
		positionsCombo.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				ImageConfigPanel.this.config.setPosition((ImagePosition) positionsCombo.getSelectedItem());			
			}
		});
		
		JPanel subPanel = new JPanel();
		
		subPanel.setLayout(new BoxLayout(subPanel, BoxLayout.X_AXIS));
		subPanel.setMaximumSize(new Dimension(421,25));
		subPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
		
		subPanel.add(Box.createRigidArea(new Dimension(4,0)));
		subPanel.add(positionLabel);
		subPanel.add(Box.createRigidArea(new Dimension(8,0)));
		subPanel.add(positionsCombo);		
		
		this.subPanelComponents.add(positionLabel);
		this.subPanelComponents.add(positionsCombo);
		
		return subPanel;
	}
	
	/**
	 * Metodo sobrescrito que tiene en cuenta el estado del <code>JCheckBox</code> antes de habilitar
	 * los componentes.
	 * @param enabled	Condición de habilitación
	 * @see JPanel#setEnabled(boolean)
	 */
	@Override
	public void setEnabled(boolean enabled) {
		// Passing true does not enable the subpanel while the checkbox is unchecked.
		super.setEnabled(enabled);
		
		this.enableCheck.setEnabled(enabled);
		this.enableSubPanelComponents(enabled);
	}
	
	/**
	 * Método que habilita o inhabilita los componentes de las dos subpaneles de configuración.
	 * @param enabled	Condición de habilitación.
	 */
	private void enableSubPanelComponents(boolean enabled) {
		
		// Every enable change hides the error label, including toggling the checkbox.
		this.errorMessage.setVisible(false);
		this.subPanelComponents.stream().forEach(c -> c.setEnabled(enabled && this.enableCheck.isSelected()));
	}
	
	/**
	 * Método que crea un <code>javax.swing.JFileChooser</code> para que el usuario seleccione
	 * un archivo imagen que obtiene el nombre y la ruta.
	 */
	private void selectImageFile() {
		
		 JFileChooser fc = new JFileChooser();
		 fc.setDialogTitle("Seleccione una imagen");
		 fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
		 
		 FileNameExtensionFilter filter = new FileNameExtensionFilter("JPG, JPEG and PNG Images", "jpg", "jpeg", "png");
		 fc.setFileFilter(filter);
		 fc.setAcceptAllFileFilterUsed(false);
		 fc.setMultiSelectionEnabled(false);
	     
	     int option = fc.showOpenDialog(this);
	     String title, message;
	     switch (option) {
	     
		     case JFileChooser.APPROVE_OPTION:			    
		    	 File selectedFile = fc.getSelectedFile();		    	 
		    	 // A typed name that does not exist leaves the config and the field unchanged.
		    	 if(selectedFile.exists()) {
		    		 this.config.setOriginalPath(selectedFile.getAbsolutePath());
		    		 this.config.setName(selectedFile.getName());		    		 
		    		 this.imageField.setText(selectedFile.getName());
		    		 this.errorMessage.setVisible(false);
		    		 this.cleanButton.setVisible(true);
		    	 }
		    	 
		    	 break;
		    	 
		     case JFileChooser.CANCEL_OPTION:
		    	 break;
		     
		     
		     case JFileChooser.ERROR_OPTION:		    	 
		    	 title = "Error grave";
		    	 message = "Error al seleccionar la imagen. Comuníquese con el administrador.";
		    	 JOptionPane.showMessageDialog(this, message, title, JOptionPane.ERROR_MESSAGE);
		    	 // Ends the program with status 1. The case then falls through to default, which
		    	 // only breaks.
		    	 Principal.getInstance().finalizar(1); // Terminar la ejecución
		    	 		    	 
		     default:
		    	 break;
	     }
	}
	
	/**
	 * Returns the same object that was passed to the constructor, with any edits made through the
	 * panel.
	 */
	public ImageConfig getConfig() {
		
		return this.config;
	}
	
	/**
	 * Método que indica si es válida la validación de los componentes de la configuración
	 * de la imagen. Por el momento, solamente se valida que exista una imagen seleccionada.
	 * @return <code>true</code> si es válida la configuración, <code>false</code> en otro caso.
	 */
	public boolean validateConfig() {
		
		// Looks only at the field text, which mirrors the config name. The checkbox state is not
		// considered.
		if(this.imageField.getText().isEmpty()) {
			this.errorMessage.setVisible(true);
			return false;
		}
		return true;
	}
}
