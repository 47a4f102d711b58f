/*
 * Builds and drives the single undecorated Swing window of the standalone signer: a title bar, a
 * progress area, a panel of signing parameters and, once cargarTabla runs, a table of documents
 * and their states. The frame is a lazily created singleton whose private constructor places every
 * component at fixed coordinates. When Principal.EJECUTA_ESQUEMA is set, it leaves out the
 * destination folder, add-documents, XML validation, configuration and reason controls. The Firmar
 * button stays disabled until habilitarFirmado finds the app in EN_ESPERA and a usable certificate
 * source. nuevoTokenConectado and informarEsquemaCargado may arrive before or after construction,
 * and the interfazCargada and esquemaCargado flags reconcile that order.
 */
package ar.com.lorvetro.signarStandalone.vistas;

import ar.com.lorvetro.signarStandalone.entidades.AdditionalField;
import ar.com.lorvetro.signarStandalone.entidades.Documento;
import ar.com.lorvetro.signarStandalone.entidades.DropdownOption;
import ar.com.lorvetro.signarStandalone.entidades.EstadoApp;
import ar.com.lorvetro.signarStandalone.runnable.AppMainStandalone;
import ar.com.lorvetro.signarestandalone.controladores.ConfigFirmaController;
import ar.com.lorvetro.signarestandalone.controladores.EsquemaController;
import ar.com.lorvetro.signarestandalone.controladores.GuiController;
import ar.com.lorvetro.signarestandalone.controladores.OriginsController;
import ar.com.lorvetro.signarestandalone.controladores.Principal;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontFormatException;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;

/**
 * Reached only through getInstance, since the constructor is private; most public methods mutate
 * Swing components and read document state owned by Principal.
 */
public class Consola extends JFrame {

	/**
	 * Volatile is what makes the double-checked locking in getInstance hold: without it another
	 * thread could see a non-null reference before the constructor's writes are visible.
	 */
	private static volatile Consola consola = null;
	private static final long serialVersionUID = -7498124298294190916L;
	/**
	 * Placeholder shown in textCert until it gains focus; the focus listener compares the current
	 * text against this exact string to decide whether to clear it.
	 */
	private static String textCertMessage = "Seleccione un archivo de certificado";
	/**
	 * Position matters: redefinirUbicacion, habilitarFirmado, comprobarSiSePuedeFirmar and
	 * agregarTokenHWUbicdeCert test the selected combo item against these entries by index, so
	 * reordering changes which controls appear and which checks apply. Items added from
	 * getCertLocation are recognised only if they equal one of these strings exactly.
	 */
	public final static String[] OPCIONES_UBIC_CERT = { "Token de Hardware", "Archivo de certificado", "Almacen de Windows", "Almacen en Servidor" };

	private JPanel contentPane;
	private JPasswordField passwordField;
	private JButton botonFirmar;
	public JProgressBar progressBar;
	public JLabel labelProgreso;
	private JTable tabla;
	private DefaultTableModel tablaModel;
	private Principal principal;

	public JTextArea txtAreaRazon;
	public JLabel lblRazon;

	private String[] columnas;

	public JComboBox<String> comboTipoPeriodo;
	private JPanel panel;

	Font font;
	Font fontBold;
	private String backgroundColor;

	private Container tabFirmador;

	/**
	 * Set by setCarpetaDestino, which also creates the directory when missing.
	 */
	public File carpetaDestino;
	private JButton botonChooserDest;
	public JTextField textCarpDest;
	public JCheckBox checkVisible;
	public JCheckBox checkSufijo;
	/**
	 * Becomes true only in nuevoTokenConectado and is never reset here. It gates habilitarFirmado,
	 * comprobarSiSePuedeFirmar and actualizarLabelProgreso, and decides whether
	 * poblarUbicacionCert moves the selection.
	 */
	private boolean existenTokensDeHardware = false;
	/**
	 * Set as the last layout step of the constructor. Before that, nuevoTokenConectado skips
	 * updateTokenStatus and configurarSegunEsquema does nothing, because the components they touch
	 * may not exist yet.
	 */
	private boolean interfazCargada = false;
	private ProgressWorker progressWorker;
	private JLabel lblUsuario;
	private JLabel lblFirmadorDeDocumentos;
	/**
	 * Set by informarEsquemaCargado. configurarSegunEsquema acts only when this and
	 * interfazCargada are both true, so whichever of the constructor and informarEsquemaCargado
	 * comes second does the work.
	 */
	private boolean esquemaCargado;
	/**
	 * Created disabled and not placed in the constructor; configurarSegunEsquema adds and enables
	 * it only when signing methods exist. comprobarSiSePuedeFirmar uses isEnabled to tell whether
	 * the store choice is in effect.
	 */
	private JComboBox<String> comboBoxUbicacionDeCert;
	private JLabel lblClave;
	private ConfigFirmaController configFirmaController;
	private JScrollPane scrollPane;
	/**
	 * The placeholder is real text in the area, so getText returns it when nothing was typed. That
	 * value is what the Firmar handler passes to setRazon.
	 */
	public static String razonMessage = "Opcional";
	/**
	 * Column that refrescarIdTabla writes the document state to: 2 in the basic table, 3 in the
	 * table with the extra attribute column.
	 */
	private int columnaEstado;
	/**
	 * When set before cargarTabla, selects the table layout with a checkbox column for this
	 * attribute instead of the basic one.
	 */
	private AdditionalField additionalFieldsEnUso;
	/**
	 * A row's checkbox is ticked when the document's additional field equals this value; see
	 * refrescarIdTabla.
	 */
	private String aFDefaultValue;
	private JButton botonChooserCert;
	private JLabel lblRutaCert;
	private JTextField textCert;
	private JLabel lblClaveFileCert;
	private JPasswordField passwordFieldFileCert;
	/**
	 * Makes cargarTabla build the table only once; later calls return without touching it.
	 */
	private boolean tablaCargada = false;
	private JLabel labelCerrar;
	private JLabel labelVersion;
	private JPanel panelMinimizar;
	private JSeparator separator;
	private JComboBox<String> comboBoxDropdown;


	

	/**
	 * Runs once, from getInstance. The controller singletons are fetched first because listeners
	 * created below close over principal and configFirmaController.
	 */
	private Consola() {
		principal = Principal.getInstance();
		configFirmaController = ConfigFirmaController.getInstance();
		progressWorker = ProgressWorker.getInstance();
		backgroundColor = "#2669a0";

		try {
			// Any failure here is swallowed, leaving whatever look and feel was active.
			UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
		} catch (Exception e) {

		}

		KeyboardFocusManager focusManager = KeyboardFocusManager.getCurrentKeyboardFocusManager();
		// This is a global focus listener, so it matches the reason area by the component name set
		// in actualizarArea, not by reference. When focus moves onto the area the placeholder is
		// cleared and the text colour darkened; when it moves elsewhere an empty area gets the grey
		// placeholder back.
		focusManager.addPropertyChangeListener(new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent e) {
				String propertyName = e.getPropertyName();
				if ("focusOwner".equals(propertyName) && e.getNewValue() != null) {
					Component component = (Component) e.getNewValue();
					String name = component.getName();
					// Only the reason area is matched. For any other new focus owner the else
					// branch runs, and it checks txtAreaRazon for null because actualizarArea
					// creates no area when EJECUTA_ESQUEMA is set.
					if ("txtAreaRazon".equals(name)) {
						if (razonMessage.equals(txtAreaRazon.getText())) {
							txtAreaRazon.setText("");
							txtAreaRazon.setForeground(Color.decode("#2C3E50"));
						}
					} else if (txtAreaRazon != null) {
						if ("".equals(txtAreaRazon.getText())) {
							txtAreaRazon.setText(razonMessage);
							txtAreaRazon.setForeground(Color.GRAY);
						}
					}					
				}
			}

		});

		// This local shadows the field named font. The four locals start at this Helvetica
		// fallback, and any that the try below does not reach keep it; fontBold is a field
		// assigned only inside the try.
		Font font = new Font("Helvetica", Font.BOLD, 16);
		Font fontSubtitle = font;
		Font glyph = font;
		Font glyphSubtitle = font;
		InputStream inputStream = Consola.class.getResourceAsStream("/font/Roboto-Regular.ttf");

		// Loading is sequential, so an exception stops the remaining steps. For example, a failure
		// on the glyph file keeps the Roboto fonts but leaves glyph and glyphSubtitle at the
		// fallback.
		try {
			font = Font.createFont(Font.TRUETYPE_FONT, inputStream);
			inputStream.close();
			font = font.deriveFont(Font.PLAIN, 14F);
			fontSubtitle = font.deriveFont(Font.BOLD, 18F);
			// A stream cannot be read twice, and each is closed once createFont has consumed it,
			// so the same regular Roboto file is opened again to produce the bold variant.
			inputStream = Consola.class.getResourceAsStream("/font/Roboto-Regular.ttf");
			fontBold = Font.createFont(Font.TRUETYPE_FONT, inputStream);
			inputStream.close();
			fontBold = fontBold.deriveFont(Font.BOLD, 14F);
			inputStream = Consola.class.getResourceAsStream("/font/glyphicons-halflings-regular.ttf");
			glyph = Font.createFont(Font.TRUETYPE_FONT, inputStream);
			inputStream.close();
			glyph = glyph.deriveFont(Font.PLAIN, 24F);
			glyphSubtitle = glyph.deriveFont(Font.PLAIN, 14F);

		} catch (FontFormatException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		setBounds(100, 100, 983, 476);
		// A minimum width of 400 lets hideDocuments shrink the frame to 465 pixels wide; a height
		// of 0 sets no height limit.
		setMinimumSize(new Dimension(400,0 ));
		
		
		// With no native decorations, closing and minimizing come from the close label and
		// panelMinimizar below, and the matte border on the root pane draws the window edge.
		setUndecorated(true);
		getRootPane().setBorder(
				BorderFactory.createMatteBorder(4, 4, 4, 4, Color.decode(backgroundColor)));
		contentPane = new JPanel();
		contentPane.setBackground(Color.decode("#f6f6f6"));
		contentPane.setBorder(null);
		setContentPane(contentPane);
		// With a null layout every component needs explicit bounds, and nothing moves on resize;
		// hideDocuments therefore repositions the header controls by hand.
		contentPane.setLayout(null);

		JLabel lblCerrar = new JLabel();
		lblCerrar.setVerticalAlignment(SwingConstants.TOP);
		lblCerrar.setHorizontalAlignment(SwingConstants.CENTER);
		lblCerrar.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent arg0) {
				// Closing goes through Principal.finalizar rather than the frame's close
				// operation, since the undecorated frame has no native close button.
				principal.finalizar(1);
			}
		});
		lblCerrar.setForeground(Color.WHITE);
		lblCerrar.setFont(glyph);
		// The text is a single code point from the glyph font, given in hexadecimal; it renders
		// with that font only if loading succeeded above.
		lblCerrar.setText(new String(Character.toChars(Integer.parseInt("E014", 16))));
		lblCerrar.setBounds(941, 3, 37, 45);
		this.labelCerrar = lblCerrar;
		contentPane.add(lblCerrar);

		lblFirmadorDeDocumentos = new JLabel("Firmador de documentos");
		lblFirmadorDeDocumentos.setVerticalAlignment(SwingConstants.BOTTOM);
		lblFirmadorDeDocumentos.setVerticalTextPosition(SwingConstants.BOTTOM);
		lblFirmadorDeDocumentos.setFont(font.deriveFont(Font.BOLD,18F));
		lblFirmadorDeDocumentos.setForeground(Color.decode("#ffffff"));

		
		lblFirmadorDeDocumentos.setBounds(106, 18, 637, 24);
		contentPane.add(lblFirmadorDeDocumentos);
		

		JSeparator separator = new JSeparator();
		
		JPanel panelMinimizar = new JPanel();
		panelMinimizar.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				setExtendedState(JFrame.ICONIFIED);	
			}
		});
		JLabel lblVersion = new JLabel(AppMainStandalone.VERSION_NUMBER);
		lblVersion.setBounds(910, 20, 110, 45);
		lblVersion.setForeground(Color.WHITE);
		this.labelVersion = lblVersion;
		contentPane.add(lblVersion);
		panelMinimizar.setForeground(Color.WHITE);
		panelMinimizar.setOpaque(false);
		// The transparent panel receives the minimize clicks, while the separator's 4-pixel white
		// bottom border under it is the visible mark.
		panelMinimizar.setBounds(904, 0, 35, 53);
		this.panelMinimizar = panelMinimizar;
		contentPane.add(panelMinimizar);
		separator.setBorder(new MatteBorder(0, 0, 4, 0, new Color(255, 255, 255)));
		separator.setBackground(Color.decode("#2C3E50"));
		separator.setForeground(Color.decode("#2C3E50"));
		separator.setBounds(909, 3, 26, 9);
		this.separator = separator;
		contentPane.add(separator);
		
		// Holds every signing-parameter control with a null layout; later methods add components
		// to it at fixed coordinates, so overlapping bounds are possible when several options are
		// shown.
		tabFirmador = new JPanel();
		tabFirmador.setBounds(15, 186, 416, 276);
		tabFirmador.setBackground(Color.decode("#ECF0F1"));
		tabFirmador.setLayout(null);

		// In scheme mode this block is skipped, so textCarpDest and botonChooserDest stay null;
		// setCarpetaDestino writes to textCarpDest and so needs this mode.
		if (!Principal.EJECUTA_ESQUEMA) {
			JLabel lblCarpDest = new JLabel("Carpeta de destino");
			lblCarpDest.setFont(fontBold);
			lblCarpDest.setForeground(Color.decode("#2C3E50"));
			lblCarpDest.setBounds(15, 53, 216, 29);
			tabFirmador.add(lblCarpDest);

			botonChooserDest = new JButton("+");
			botonChooserDest.setBorder(new MatteBorder(2,0,2,2,new Color(220, 228, 236)));
			botonChooserDest.setBackground(Color.decode(backgroundColor));
			botonChooserDest.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent arg0) {
					principal.elegirCarpetaDestino();

				}
			});
			botonChooserDest.setFont(fontBold);
			botonChooserDest.setForeground(Color.WHITE);
			botonChooserDest.setEnabled(true);
			botonChooserDest.setBounds(366, 51, 35, 29);
			tabFirmador.add(botonChooserDest);

			textCarpDest = new JTextField("");
			textCarpDest.setHorizontalAlignment(SwingConstants.LEFT);
			textCarpDest.setEditable(true);
			textCarpDest.setFont(font);
			textCarpDest.setName("");
			textCarpDest.setForeground(Color.GRAY);
			textCarpDest.setBorder(new CompoundBorder(new MatteBorder(2,2,2,0,new Color(220, 228, 236)), new EmptyBorder(0, 5, 0, 0)));
			textCarpDest.setBounds(200, 51, 165, 29);
			textCarpDest.setBackground(Color.WHITE);
			textCarpDest.setVisible(true);
			tabFirmador.add(textCarpDest);
		}

		if (!Principal.EJECUTA_ESQUEMA) {
			JButton btnAgregarArchivos = new JButton("Agregar Documentos");

			btnAgregarArchivos.setFocusTraversalPolicyProvider(true);
			btnAgregarArchivos.setBorder(null);
			btnAgregarArchivos.setBackground(Color.decode(backgroundColor));
			btnAgregarArchivos.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent arg0) {
					principal.AgregarDocumentos();
				}
			});
			btnAgregarArchivos.setFont(fontBold);
			btnAgregarArchivos.setForeground(Color.WHITE);
			btnAgregarArchivos.setEnabled(true);
			btnAgregarArchivos.setBounds(15, 235, 185, 29);
			tabFirmador.add(btnAgregarArchivos);
		}

		if (!Principal.EJECUTA_ESQUEMA) {
			JButton btnValidarFirmaXML = new JButton("Validar firma XML");
	        btnValidarFirmaXML.addActionListener(new ActionListener() {
	        	public void actionPerformed(ActionEvent arg0) {
	                // invokeLater defers building the dialog until the current event has finished
	                // processing.
	                SwingUtilities.invokeLater(new Runnable() {
	                    public void run() {
	                        new ValidationMenu(principal).setVisible(true);
	                    }
	                });
	            }
	        });
	        btnValidarFirmaXML.setFocusTraversalPolicyProvider(true);
	        btnValidarFirmaXML.setBorder(null);
	        btnValidarFirmaXML.setBackground(Color.decode(backgroundColor));
	        btnValidarFirmaXML.setFont(fontBold);
	        btnValidarFirmaXML.setForeground(Color.WHITE);
	        btnValidarFirmaXML.setEnabled(true);
	        btnValidarFirmaXML.setBounds(15, 200, 185, 29);
	        tabFirmador.add(btnValidarFirmaXML);
		}
		
		if (!Principal.EJECUTA_ESQUEMA) {
			JButton btnConfigurarFirma = new JButton("Configurar firma");

			btnConfigurarFirma.setFocusTraversalPolicyProvider(true);
			btnConfigurarFirma.setBorder(null);
			btnConfigurarFirma.setBackground(Color.decode(backgroundColor));
			btnConfigurarFirma.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent arg0) {
					SwingUtilities.invokeLater(new Runnable() {
					    public void run() {
					    	 new OpcionesFirma(principal).setVisible(true);
					    }
					});
				}
			});
			btnConfigurarFirma.setFont(fontBold);
			btnConfigurarFirma.setForeground(Color.WHITE);
			btnConfigurarFirma.setEnabled(true);
			btnConfigurarFirma.setBounds(216, 200, 185, 29);
			tabFirmador.add(btnConfigurarFirma);
		}

		lblClave = new JLabel("Clave acceso dispositivo");
		lblClave.setFont(fontBold);
		lblClave.setForeground(Color.decode("#2C3E50"));
		lblClave.setBounds(15, 15, 216, 29);
		tabFirmador.add(lblClave);
		
		lblClaveFileCert = new JLabel("Clave acceso dispositivo");
		lblClaveFileCert.setFont(fontBold);
		lblClaveFileCert.setForeground(Color.decode("#2C3E50"));
		lblClaveFileCert.setBounds(15, 90, 216, 29);
		lblClaveFileCert.setVisible(false);
		tabFirmador.add(lblClaveFileCert);
	
		passwordField = new JPasswordField("") {
			private static final long serialVersionUID = 872952887924187051L;
			public void addNotify() {
				// Para solicitar el foco automaticamente al abrir la
				// interfaz grafica.
				super.addNotify();
				// Runs when the field joins the component hierarchy, so focus is requested only
				// once the field is actually displayable.
				requestFocusInWindow(); // Actual procedimiento para
				// acceder al foco.
			}
		};
		passwordField.setEditable(true);
		passwordField.setBorder(new CompoundBorder(new MatteBorder(2,2,2,2,new Color(220, 228, 236)), new EmptyBorder(0, 5, 0, 0)));
		passwordField.setBounds(201, 15, 200, 29);
		passwordField.setForeground(Color.BLACK);
		passwordField.setEchoChar('\u25CF');
		tabFirmador.add(passwordField);

		passwordFieldFileCert = new JPasswordField("") {
			private static final long serialVersionUID = 872952887924187051L;
			public void addNotify() {
				// Para solicitar el foco automaticamente al abrir la
				// interfaz grafica.
				super.addNotify();
				requestFocusInWindow(); // Actual procedimiento para
				// acceder al foco.
			}
		};
		passwordFieldFileCert.setEditable(true);
		passwordFieldFileCert.setBorder(new CompoundBorder(new MatteBorder(2,2,2,2,new Color(220, 228, 236)), new EmptyBorder(0, 5, 0, 0)));
		passwordFieldFileCert.setBounds(201, 90, 200, 29);
		passwordFieldFileCert.setForeground(Color.BLACK);
		passwordFieldFileCert.setEchoChar('\u25CF');
		passwordFieldFileCert.setVisible(false);
		tabFirmador.add(passwordFieldFileCert);

		
		JLabel lblSufijoEj1 = new JLabel("<html>ejemplo<font color='red'>-f</font>.pdf</html>");

		lblSufijoEj1.setFont(font);
		tabFirmador.add(lblSufijoEj1);

		botonFirmar = new JButton("Firmar");
		botonFirmar.setFocusTraversalPolicyProvider(true);
		botonFirmar.setBorder(null);
		botonFirmar.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				// Once Principal raises banderaFin, the same button closes the application instead
				// of starting another signing run.
				if (principal.banderaFin) {
					principal.finalizar(1);
				} else {
					if (comprobarSiSePuedeFirmar()) {
						// Disabled before any dialog or thread starts, so further clicks cannot
						// launch a second run. It is re-enabled here only when the user declines
						// the confirmation.
						botonFirmar.setEnabled(false);
						if (EsquemaController.ESQUEMA_RECIBOS_EMPLEADO) {
							// A single document whose additional field equals "disconformidad" is
							// enough to ask for confirmation. equals is called on
							// getAdditionalField, so every document needs a non-null value there.
							boolean enDisconformidad = principal.getDocumentos().stream().anyMatch(doc -> doc.getAdditionalField().equals("disconformidad"));
							if (enDisconformidad) {
								int confirm = JOptionPane.showConfirmDialog(null, "Está por firmar recibos en disconformidad. ¿Desea continuar con la acción?", "Confirmar acción", JOptionPane.YES_NO_OPTION);
								if (confirm != JOptionPane.YES_OPTION) {
									botonFirmar.setEnabled(true);
									return;
								}
							}
							// Signing runs on its own thread so the event thread returns at once
							// and stays free to repaint progress while principal.firmar works.
							Thread thread = new Thread() {
								public void run() {
									principal.firmar();
								}
							};
							thread.start();
						}
						else {
							if (!Principal.EJECUTA_ESQUEMA) {
								// The reason is copied into the signing configuration only outside
								// scheme mode, because txtAreaRazon exists only then.
								configFirmaController.getConfigFirma().setRazon(txtAreaRazon.getText());
							}
							Thread thread = new Thread() {
								public void run() {
									principal.firmar();
								}
							};
							thread.start();
						}		
					}
				}
			}
		});

		botonFirmar.setFont(fontBold);
		botonFirmar.setForeground(Color.white);
		// Starts disabled; habilitarFirmado is the only place here that enables it.
		botonFirmar.setEnabled(false);
		if (Principal.EJECUTA_ESQUEMA) {
			// Roughly centred when the neighbouring buttons are absent: (416 − 185) / 2 ≈ 115 in
			// the 416-wide tabFirmador.
			botonFirmar.setBounds(114, 235, 185, 29);
		} else {
			botonFirmar.setBounds(216, 235, 185, 29);
		}

		tabFirmador.add(botonFirmar);
		
        
		JLabel imagen = new JLabel("");
		imagen.setBounds(2, 0, 100, 53);
		contentPane.add(imagen);

		try {
			
			// Scaled to a fixed 90×25 regardless of the source size, so the logo's aspect ratio is
			// not preserved.
			imagen.setIcon(new ImageIcon(resize(ImageIO.read(getClass().getResource("/img/logo-navbar_min.png")), 90,25)));
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {		
			this.setIconImage(ImageIO.read(getClass().getResource("/img/icon.png")));
		} catch (IOException e) {
			e.printStackTrace();
		}
		this.setTitle("Signar Standalone");
		JLabel titleBar = new JLabel("");
		titleBar.setBackground(Color.decode(backgroundColor));
		titleBar.setOpaque(true);
		titleBar.setBorder(null);
		titleBar.setBounds(0,0, 1245, 53);
		// Swing paints earlier-added children on top, so the close label, version label and
		// minimize panel added before this opaque bar stay visible over it.
		contentPane.add(titleBar);

		JPanel SombraTitleBar = new DropShadowPanel(7);
		SombraTitleBar.setBounds(-5, 0, 1010, 60);
		contentPane.add(SombraTitleBar);

		SombraTitleBar.setLayout(null);
		new ComponentMover(this, titleBar);

		panel = new JPanel();
		panel.setBounds(12, 0, 950, 551);
		panel.setBackground(Color.WHITE);
		contentPane.add(panel);
		panel.setLayout(null);

		JLabel lblConfiguracion = new JLabel("Parametros de firmado");
		lblConfiguracion.setForeground(Color.decode("#2C3E50"));
		lblConfiguracion.setFont(fontSubtitle);
		lblConfiguracion.setBounds(38, 157, 291, 32);
		panel.add(lblConfiguracion);
	

		panel.add(tabFirmador);

		JLabel lblProgreso = new JLabel("Progreso");
		lblProgreso.setForeground(Color.decode("#2669a0"));
		lblProgreso.setFont(fontSubtitle);
		lblProgreso.setBounds(38, 60, 112, 24);
		panel.add(lblProgreso);

		JLabel lblDocumentosYEstados = new JLabel("Documentos y estados");
		lblDocumentosYEstados.setForeground(Color.decode("#2C3E50"));
		lblDocumentosYEstados.setFont(fontSubtitle);
		lblDocumentosYEstados.setBounds(447, 60, 328, 29);
		panel.add(lblDocumentosYEstados);
		
		JPanel progressHolder = new JPanel();
		progressHolder.setBackground(Color.decode("#ECF0F1"));
		progressHolder.setBounds(15, 86, 416, 67);
		panel.add(progressHolder);
		progressHolder.setLayout(null);
		
		progressBar = new JProgressBar();
		progressBar.setBounds(15, 30, 386, 29);
		progressBar.setBackground(Color.white);
		progressBar.setForeground(Color.decode(backgroundColor));
		progressBar.setFont(fontBold);
		progressHolder.add(progressBar);
		progressBar.setStringPainted(true);
		progressBar.setName("");
		
		// Initial text only; actualizarLabelProgreso, setLabelBarra and finalizacion replace it as
		// the state changes.
		labelProgreso = new JLabel("Token no detectado. Insertelo para continuar");
		labelProgreso.setBounds(15, 2, 386, 29);
		progressHolder.add(labelProgreso);
		labelProgreso.setForeground(Color.RED);
		labelProgreso.setFont(fontBold);

		JLabel glyphProgreso = new JLabel("");
		glyphProgreso.setForeground(Color.decode("#2C3E50"));
		glyphProgreso.setFont(glyphSubtitle);
		glyphProgreso.setText(new String(Character.toChars(Integer.parseInt("E031", 16))));
		glyphProgreso.setBounds(20, 62, 60, 20);
		panel.add(glyphProgreso);

		JLabel glyphParametro = new JLabel("");
		glyphParametro.setForeground(Color.decode("#2C3E50"));
		glyphParametro.setFont(glyphSubtitle);
		glyphParametro.setText(new String(Character.toChars(Integer.parseInt("E136", 16))));
		glyphParametro.setBounds(20, 164, 60, 20);
		panel.add(glyphParametro);

		JPanel panelDeSombra = new DropShadowPanel(3);

		panelDeSombra.setBounds(9, 0, 956, 551);
		contentPane.add(panelDeSombra);

		// The certificate-file controls start hidden and disabled; redefinirUbicacion shows them
		// only when the file option is selected.
		botonChooserCert = new JButton("+");
		botonChooserCert.setBorder(new MatteBorder(2,0,2,2,new Color(220, 228, 236)));
		botonChooserCert.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				cargarCertificado();
			}
		});
		botonChooserCert.setFont(fontBold);
		botonChooserCert.setEnabled(false);
		botonChooserCert.setVisible(false);
		botonChooserCert.setBounds(366, 50, 35, 29);
		tabFirmador.add(botonChooserCert);
		
		lblRutaCert = new JLabel("Ubicación del certificado");
		lblRutaCert.setFont(fontBold);
		lblRutaCert.setForeground(Color.decode("#2C3E50"));
		lblRutaCert.setBounds(15, 50, 190, 29);
		lblRutaCert.setVisible(false);
		tabFirmador.add(lblRutaCert);
		
		textCert = new JTextField(textCertMessage);
		textCert.setHorizontalAlignment(SwingConstants.LEFT);
		textCert.setEditable(true);
		textCert.setFont(font);
		textCert.setName("");
		textCert.setForeground(Color.GRAY);
		textCert.setBackground(Color.WHITE);
		textCert.setBorder(new CompoundBorder(new MatteBorder(2,2,2,0,new Color(220, 228, 236)), new EmptyBorder(0, 5, 0, 0)));
		textCert.setBounds(201, 50, 165, 29);
		textCert.setVisible(false);
		// Unlike the reason area, this placeholder is cleared on focus but never restored, so an
		// emptied field stays empty.
		textCert.addFocusListener(new FocusAdapter() {
			public void focusGained(FocusEvent e){
				textCert.setForeground(Color.decode("#2C3E50"));
				if(textCertMessage.equals(textCert.getText())) {
					textCert.setText("");
					textCert.setForeground(Color.decode("#2C3E50"));
				}
			}
		});
		tabFirmador.add(textCert);
				
		// Only created here; configurarSegunEsquema decides later whether it is shown and filled.
		this.comboBoxUbicacionDeCert = new javax.swing.JComboBox<String>();
		this.comboBoxUbicacionDeCert.setEnabled(false);

		// actualizarArea must run before the flag is set, and the flag before
		// configurarSegunEsquema, which acts only once it is true. A token reported before the
		// flag was set had its update skipped by nuevoTokenConectado, so it is applied now.
		actualizarArea();
		this.interfazCargada = true;
		configurarSegunEsquema();
		if (this.existenTokensDeHardware) {
			updateTokenStatus();
		}
	}
	
	/**
	 * Opens a chooser filtered to p12, pfx and pem files, starting in the working directory. On
	 * approval it stores the full path in textCert and re-runs habilitarFirmado, which in scheme
	 * mode checks that the path is an existing file; cancelling leaves the text unchanged.
	 */
	protected void cargarCertificado() {
		JFileChooser chooser = new JFileChooser();
		chooser.setMultiSelectionEnabled(false);
		FileNameExtensionFilter filter = new FileNameExtensionFilter("Almacenes de certificados", "p12", "pfx", "pem");
		chooser.addChoosableFileFilter(filter);
		chooser.setFileFilter(filter);
		chooser.setCurrentDirectory(new File(Paths.get(".").toAbsolutePath().normalize().toString()));
		int returnVal = chooser.showOpenDialog(this);
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			System.out.println("Archivo seleccionado: " + chooser.getSelectedFile().getName());
			this.textCert.setText(chooser.getSelectedFile().getPath());
			habilitarFirmado();
		}
		
	}

	/**
	 * When signing methods exist, it adds the store label and combo above the password row, fills
	 * the combo and moves the password row down. In scheme mode with a local origin, it then
	 * prompts for the PDFs to sign straight away.
	 */
	private void configurarSegunEsquema() {
		if (this.interfazCargada && this.esquemaCargado) {
			if (this.configFirmaController.getMetodosDeFirma() > 0) {
				JLabel lblUbicacinDeCertificados = new JLabel("Tipo de almacén");
				lblUbicacinDeCertificados.setFont(fontBold);
				lblUbicacinDeCertificados.setForeground(Color.decode("#2C3E50"));
				lblUbicacinDeCertificados.setBounds(15, 10, 216, 29);
				tabFirmador.add(lblUbicacinDeCertificados);

				this.comboBoxUbicacionDeCert.setBackground(Color.WHITE);
				this.comboBoxUbicacionDeCert.setFont(fontBold);
				this.comboBoxUbicacionDeCert.setForeground(Color.decode("#2C3E50"));
				this.comboBoxUbicacionDeCert.setBorder(new MatteBorder(2,2,2,2,new Color(220, 228, 236)));
				this.comboBoxUbicacionDeCert.setBounds(201, 10, 200, 29);
				this.comboBoxUbicacionDeCert.setEnabled(true);
				this.comboBoxUbicacionDeCert.setVisible(true);
	
				// The listener is attached before poblarUbicacionCert, so the selections made
				// while filling the combo already call redefinirUbicacion and set which controls
				// are visible.
				this.comboBoxUbicacionDeCert.addItemListener(new ItemListener() {
					@Override
					public void itemStateChanged(ItemEvent event) {
						if (event.getStateChange() == ItemEvent.SELECTED) {
							 redefinirUbicacion();
					    }
					}
				});
				
				tabFirmador.add(this.comboBoxUbicacionDeCert);
				this.poblarUbicacionCert();
								
				// The password row moves from y 15 to y 50 because the combo now occupies the top
				// row at y 10.
				this.lblClave.setBounds(15, 50, 190, 29);
				this.passwordField.setBounds(201, 50, 165, 29);
				
				revalidate();
				repaint();
			}
			if (Principal.EJECUTA_ESQUEMA && OriginsController.getInstance().isOrigenLocal()) {
					loadLocalFiles();
			}
		}		
	}
		
	/**
	 * Shows the inputs for the selected store. The token option shows the device password; the
	 * file option shows path, chooser and file password; the Windows store shows none; the server
	 * store shows passwordField under the relabelled lblRutaCert. Each branch ends in
	 * habilitarFirmado, and an item matching no option changes nothing.
	 */
	protected void redefinirUbicacion() {
		if (this.comboBoxUbicacionDeCert.getSelectedItem().equals(this.OPCIONES_UBIC_CERT[0])) {
			this.passwordField.setVisible(true);
			this.lblClave.setVisible(true);
			this.lblRutaCert.setText(this.OPCIONES_UBIC_CERT[0]);
			this.lblRutaCert.setVisible(false);
			
			this.textCert.setVisible(false);
			this.botonChooserCert.setVisible(false);
			this.botonChooserCert.setEnabled(false);
			this.passwordFieldFileCert.setVisible(false);
			this.lblClaveFileCert.setVisible(false);			
			habilitarFirmado();
		}
		else if (this.comboBoxUbicacionDeCert.getSelectedItem().equals(this.OPCIONES_UBIC_CERT[1])) {
			this.passwordField.setVisible(false);
			this.lblClave.setVisible(false);
			this.textCert.setVisible(true);
			this.textCert.setEditable(true);
			this.lblRutaCert.setText("Archivo seleccionado");
			this.lblRutaCert.setVisible(true);
			this.botonChooserCert.setVisible(true);
			this.botonChooserCert.setEnabled(true);
			this.passwordFieldFileCert.setVisible(true);
			this.lblClaveFileCert.setVisible(true);
			habilitarFirmado();
		}
		else if (this.comboBoxUbicacionDeCert.getSelectedItem().equals(this.OPCIONES_UBIC_CERT[2])) {
			this.passwordField.setVisible(false);	
			this.lblClave.setVisible(false);
			this.textCert.setVisible(false);
			this.lblRutaCert.setVisible(false);
			this.botonChooserCert.setVisible(false);
			this.botonChooserCert.setEnabled(false);
			this.passwordFieldFileCert.setVisible(false);
			this.lblClaveFileCert.setVisible(false);
			habilitarFirmado();
		}
		else if (this.comboBoxUbicacionDeCert.getSelectedItem().equals(this.OPCIONES_UBIC_CERT[3])) {
			// The server store reuses the token password field, but takes its caption from
			// lblRutaCert, so lblClave stays hidden.
			this.passwordField.setVisible(true);
			this.lblClave.setVisible(false);
			this.lblRutaCert.setText("Clave de acceso");
			this.lblRutaCert.setVisible(true);
			this.textCert.setVisible(false);
			this.botonChooserCert.setVisible(false);
			this.botonChooserCert.setEnabled(false);
			this.passwordFieldFileCert.setVisible(false);
			this.lblClaveFileCert.setVisible(false);
			habilitarFirmado();
		}
		
	}

	/**
	 * Adds the user label at index 0 so it paints above the title bar. updateUser writes to
	 * lblUsuario, so this must run first.
	 */
	public void configurarUsername() {
		lblUsuario = new JLabel("Usuario: ");
		lblUsuario.setHorizontalAlignment(SwingConstants.RIGHT);
		lblUsuario.setVerticalAlignment(SwingConstants.BOTTOM);
		lblUsuario.setForeground(Color.WHITE);
		lblUsuario.setFont(fontBold.deriveFont(Font.BOLD,12F));
		lblUsuario.setBounds(600, 20, 240, 31);
		contentPane.add(lblUsuario, 0);
	}

	
	public void informarEsquemaCargado() {
		// Setting the flag before the call lets configurarSegunEsquema pass its guard if the
		// interface is already built.
		this.esquemaCargado = true;
		configurarSegunEsquema();		
	}
	
	/**
	 * Double-checked locking: the unsynchronized check avoids locking once the frame exists, and
	 * the second check inside the lock keeps two racing threads from building two frames.
	 */
	public static Consola getInstance() {
		if (consola == null) {
			synchronized (Consola.class) {
				if (consola == null) {
					consola = new Consola();
				}
			}
		}
		return consola;
	}

	/**
	 * Checks run in order. An active combo showing the Windows store passes without a password.
	 * Otherwise, outside test mode, at least one of the two password fields must be non-empty, or
	 * a message is shown. A token-exclusive configuration with no token fails without a message.
	 * Example: combo disabled, both passwords empty, not in test mode gives the message and false.
	 */
	protected boolean comprobarSiSePuedeFirmar() {
		if (this.comboBoxUbicacionDeCert.isEnabled() && this.comboBoxUbicacionDeCert.getSelectedItem().equals(OPCIONES_UBIC_CERT[2])) {
			return true;
		}
		else if(!EsquemaController.ESQUEMA_EN_TEST 
				&& this.passwordField.getPassword().length == 0 
				&& this.passwordFieldFileCert.getPassword().length == 0) {	
			mostrarMensaje("Ingrese una clave","");
			return false;

		}
		else if (ConfigFirmaController.getInstance().esExcluyenteTokenHard() && !this.existenTokensDeHardware) {		
			return false;
		}
		else {
			return true;
		}
	}

	/**
	 * Creates the reason label and a line-wrapped area inside a scroll pane. The area's component
	 * name is what the global focus listener matches. Each call adds new components and replaces
	 * the field references, so it is meant to run once.
	 */
	public void actualizarArea() {

		if (!Principal.EJECUTA_ESQUEMA) {
			lblRazon = new JLabel("Razón de la firma");
			lblRazon.setFont(fontBold);
			lblRazon.setForeground(Color.decode("#2C3E50"));
			lblRazon.setBounds(15, 85, 190, 29);
			tabFirmador.add(lblRazon);

			txtAreaRazon = new JTextArea(razonMessage);
			txtAreaRazon.setLineWrap(true);
			txtAreaRazon.setFont(font);
			txtAreaRazon.setName("txtAreaRazon");
			txtAreaRazon.setForeground(Color.GRAY);
			txtAreaRazon.setBorder(new EmptyBorder(0, 5, 0, 0));

			JScrollPane sp = new JScrollPane(txtAreaRazon);
			sp.setBounds(13, 110, 388, 41);
			sp.setBorder(new MatteBorder(2,2,2,2,new Color(220, 228, 236)));
			tabFirmador.add(sp);
		}
	}

	/**
	 * Builds the table with columns Nro, Documento and Estado, plus Quitar outside scheme mode,
	 * where the button renderer and editor handle removal. The model is also kept in tablaModel
	 * through setTablaModel.
	 */
	public void inicializarTablaBasica() {
        scrollPane = new JScrollPane();
        scrollPane.setOpaque(false);
        scrollPane.setBorder(new MatteBorder(2,2,2,2,new Color(220, 228, 236)));
		scrollPane.getViewport().setBackground(Color.WHITE);
        scrollPane.setBounds(446, 86, 489, 375);
        scrollPane.setViewportBorder(BorderFactory.createEmptyBorder());
        panel.add(scrollPane);
        scrollPane.setAutoscrolls(true);

        tabla = new JTable() {
			private static final long serialVersionUID = -6178446841435519184L;
			@Override
            public Component prepareRenderer(TableCellRenderer renderer, int row, int column) {
                Component returnComp = super.prepareRenderer(renderer, row, column);
                
                Color alternateColor = new Color(250, 250, 250);
				Color whiteColor = Color.WHITE;

                // Zebra striping: even rows are white and odd rows are (250, 250, 250). For
                // example, row 3 gets the light grey. Cells already painted in the selection
                // colour keep it.
                if (!returnComp.getBackground().equals(getSelectionBackground())) {
                    Color bg = (row % 2 == 0 ? whiteColor : alternateColor);
                    returnComp.setBackground(bg);
                    bg = null;
                }
                return returnComp;
            }
			@Override
            public Class getColumnClass(int column) {
                return String.class;
            }
         

			@Override
            public boolean isCellEditable(int row, int column) {
                // Delegates to the model, and DefaultTableModel allows editing every cell; the
                // Quitar column's editor depends on that.
                return super.isCellEditable(row, column);
            }

			@Override
            public String getToolTipText(MouseEvent e) {
                return null;
            }
        };
        
        if (Principal.EJECUTA_ESQUEMA) {
        	columnas = "Nro;Documento;Estado".split(";");
        }
        else {
            columnas = "Nro;Documento;Estado;Quitar".split(";");
        }
        
        // setTablaModel stores the model and returns it, so the model is both installed here and
        // kept for removerFila.
        tabla.setModel(setTablaModel(new DefaultTableModel(
    			null,
    			columnas
    			) 
			    ));
        
        DefaultTableCellRenderer renderer = new DefaultTableCellRenderer();
        renderer.setHorizontalAlignment( SwingConstants.RIGHT );
        
        tabla.getColumnModel().getColumn(0).setCellRenderer( renderer );
        tabla.getColumnModel().getColumn(0).setPreferredWidth(30);
        tabla.getColumnModel().getColumn(0).setMaxWidth(300);
        tabla.getColumnModel().getColumn(0).setMinWidth(40);   
        
        tabla.getColumnModel().getColumn(1).setMinWidth(80);
        tabla.getColumnModel().getColumn(1).setPreferredWidth(130);
        tabla.getColumnModel().getColumn(2).setMaxWidth(200);
        tabla.getColumnModel().getColumn(2).setPreferredWidth(120);
        tabla.getColumnModel().getColumn(2).setMinWidth(100);

        if(!Principal.EJECUTA_ESQUEMA) { 
            tabla.getColumnModel().getColumn(3).setCellRenderer(new ButtonRenderer());
            tabla.getColumnModel().getColumn(3).setCellEditor(new ButtonEditor(new JCheckBox(), principal));
            tabla.getColumnModel().getColumn(3).setMaxWidth(50);    
        }
        
        tabla.doLayout();
        tabla.setBorder(BorderFactory.createEmptyBorder());
        tabla.setShowGrid(false);
        tabla.setBackground(Color.WHITE);
        tabla.setRowSelectionAllowed(false);
    	tabla.setForeground(Color.decode("#2C3E50"));
    	tabla.setFont(font);
    	
    	tabla.setIntercellSpacing(new Dimension(0, 0));
        tabla.getTableHeader().setBackground(Color.decode("#ECF0F1"));
        tabla.getTableHeader().setForeground(Color.decode("#2C3E50"));
    	tabla.getTableHeader().setFont(fontBold.deriveFont(Font.BOLD,13F));
        tabla.getTableHeader().setBorder(BorderFactory.createMatteBorder(1, 1, 1, 1, Color.decode( "#ECF0F1" )));
        tabla.getTableHeader().setReorderingAllowed(false);
        tabla.setRowHeight(20);
        
        scrollPane.setViewportView( tabla );
        // The state column is column 2 in this layout, with or without the Quitar column.
        columnaEstado = 2;
    }
	
	/**
	 * Does nothing until a table exists. For a state named X with 3 of 5 documents processed, the
	 * label reads "X documentos (3/5):". setRowCount then pads with empty rows or drops trailing
	 * ones so there is one row per document, before every row is rewritten.
	 */
	public void refrescarTabla() {
		if (tabla == null) {
			return;
		}
    	int docsProcesados = principal.getDocsProcesados();
	    int cantDocs = principal.getCantDocumentos();
	    setLabelBarra(principal.estadoApp.getNombre() + " documentos" + " (" + docsProcesados + "/" + cantDocs + "):");
	    progressWorker.refrescarSinDelay();
	    ((DefaultTableModel) tabla.getModel()).setRowCount(cantDocs);
	    refrescarIdTabla("ALL");
	}
	
	/**
	 * Rows are matched to documents by position in Principal's list, so the table must already
	 * have at least getCantDocumentos rows, which refrescarTabla ensures. "ALL" rewrites every
	 * row; any other id matches only documents whose id is the same String object, because the
	 * comparison uses ==.
	 */
	public void refrescarIdTabla(String id) {
		boolean updateAll = id.equals("ALL");
		if (tabla == null) {
			return;
		}
	    for (int i = 0; i < principal.getCantDocumentos(); i++) {
	    	Documento doc = principal.getDocumentos().get(i);
	    	if (updateAll || doc.getId() == id) {
	    		tabla.setValueAt(doc.getId(), i, 0);
	    		tabla.setValueAt(doc.getNombreVisible(), i, 1);
	    		if (additionalFieldsEnUso != null) {
	    			// Writes a Boolean, which the extra-attribute table shows as a checkbox: true
	    			// when the document's field equals aFDefaultValue.
	    			tabla.setValueAt(doc.getAdditionalField().equals(aFDefaultValue), i, 2);
	    		}
	    		tabla.setValueAt(doc.getEstado(), i, columnaEstado);
	    	}
	    }	    
	}

	/**
	 * The progress label is always refreshed. The button is enabled only in EN_ESPERA and with a
	 * usable source: in scheme mode with a filled combo, the token option needs a detected token
	 * and the file option an existing file. Otherwise a detected token is required. Example: file
	 * option with the placeholder still in textCert fails the isFile check, so the button stays
	 * disabled.
	 */
	public void habilitarFirmado() {
    	actualizarLabelProgreso();

		if (!principal.estadoApp(EstadoApp.EN_ESPERA)) {
			return;
		}
		if (Principal.EJECUTA_ESQUEMA && this.comboBoxUbicacionDeCert.getItemCount() > 0) {
			if (this.comboBoxUbicacionDeCert.getSelectedItem().equals(this.OPCIONES_UBIC_CERT[0]) && ! this.existenTokensDeHardware) {
				return;
			}
			if (this.comboBoxUbicacionDeCert.getSelectedItem().equals(this.OPCIONES_UBIC_CERT[1]) && rutaCertNoValida()) {
				return;
			}	
		}
		else if (!this.existenTokensDeHardware) {
			return;
		}
		// Before enabling, the progress worker is cancelled and the bar forced to 100.
		progressWorker.cancel(true);
		progressWorker.isDone();
		progressBar.setValue(100);
		botonFirmar.setBackground(Color.decode(backgroundColor));
		botonFirmar.setEnabled(true);
	}

	/**
	 * isFile is false for a missing path, a directory, or the untouched placeholder text.
	 */
	private boolean rutaCertNoValida() {
		return !new File(this.textCert.getText()).isFile();
	}


	/**
	 * The foreground is reset to black first, so the red warning disappears once its condition
	 * stops holding. The INICIADA cases take precedence over the token warning, and "seleccione el
	 * metodo de firma" is the fallback.
	 */
	private void actualizarLabelProgreso() {
    	this.labelProgreso.setForeground(Color.black);
    	if (principal.estadoApp(EstadoApp.INICIADA) && OriginsController.getInstance().getMetodoEjecucion() == OriginsController.DESCARGA_DE_ORIGEN) {    		
    		this.labelProgreso.setText("descargando documentos");
    	}
    	else if (principal.estadoApp(EstadoApp.INICIADA) && OriginsController.getInstance().getMetodoEjecucion() == OriginsController.LOCAL_DE_ORIGEN) {
    		this.labelProgreso.setText("agregue documentos para firmar");
    	}
    	else if (ConfigFirmaController.getInstance().esExcluyenteTokenHard() && !this.existenTokensDeHardware) {
    		this.labelProgreso.setText("inserte el token para continuar");
    		this.labelProgreso.setForeground(Color.red);
    	}
    	else {
    		this.labelProgreso.setText("seleccione el metodo de firma");
    	}
    	
	}

	/**
	 * Greys the button as well as disabling it; habilitarFirmado restores the colour.
	 */
	public void deshabilitarFirmado() {
			botonFirmar.setBackground(Color.LIGHT_GRAY);
			botonFirmar.setEnabled(false);
	}

	public DefaultTableModel getTablaModel() {
		return tablaModel;
	}

	/**
	 * Returns its argument so the model can be installed and stored in one expression.
	 */
	public DefaultTableModel setTablaModel(DefaultTableModel tablaModel) {
		this.tablaModel = tablaModel;
		return tablaModel;
	}

	/**
	 * Scales by a percentage with integer arithmetic. For example, 200×100 at 50 gives 100×50. img
	 * must be a BufferedImage or the cast throws, and a result of 0 in either dimension makes the
	 * BufferedImage constructor throw.
	 */
	public static BufferedImage resize(Object img, int percent) {
		BufferedImage buff = (BufferedImage) img;
		return resize(buff, buff.getWidth() * percent / 100, buff.getHeight() * percent / 100);
	}

	/**
	 * Smooth-scales to exactly newW×newH, ignoring aspect ratio, then draws the result into a new
	 * ARGB image so the caller gets a BufferedImage.
	 */
	public static BufferedImage resize(BufferedImage img, int newW, int newH) {
		Image tmp = img.getScaledInstance(newW, newH, Image.SCALE_SMOOTH);
		BufferedImage dimg = new BufferedImage(newW, newH, BufferedImage.TYPE_INT_ARGB);

		Graphics2D g2d = dimg.createGraphics();
		g2d.drawImage(tmp, 0, 0, null);
		g2d.dispose();

		return dimg;
	}

	/**
	 * Returns the token password field's characters; JPasswordField builds a new array on each
	 * call.
	 */
	public char[] getPassword() {
		return this.passwordField.getPassword();
	}

	/**
	 * txtAreaRazon exists only outside scheme mode, so this needs that mode.
	 */
	public String getRazonText() {
		return this.txtAreaRazon.getText();
	}

	/**
	 * Cancels the progress worker, appends the finalization kind to the message and fills the bar.
	 */
	public void finalizacion(String tipoDeFinalizacion) {
		progressWorker.cancel(true);
		progressWorker.isDone();
		labelProgreso.setText("El programa finalizo "+ tipoDeFinalizacion);
		progresoCompleto();
	}
	public void setLabelBarra(String texto) {
		// The null check allows calls before the constructor has created the label.
		if (labelProgreso != null) {
			labelProgreso.setText(texto);
		}
	}

	
	/**
	 * Only the pair (0, 0) has an effect here, resetting the bar to 0; any other pair leaves the
	 * bar as it is.
	 */
	public void setProgress(int i, int nroDocs) {
		if (i == 0 && nroDocs == 0) {
			progressBar.setValue(0);
		}
	}

	/**
	 * Logs to standard output and shows a plain dialog with no parent, so it is centred on the
	 * screen rather than on the frame.
	 */
	private static void mostrarMensaje(String mensaje, String tipo) {
		System.out.println(mensaje);
		JOptionPane.showMessageDialog(null, mensaje);
	}

	/**
	 * Modal: it blocks the calling thread until the user dismisses it.
	 */
	public void informarFallo(String mensaje) {
		JOptionPane.showMessageDialog(this, mensaje, "Insane error", JOptionPane.ERROR_MESSAGE);
	}

	public void progresoCompleto() {
		progressBar.setValue(100);
	}
	
	/**
	 * The failure dialog is modal, so finalizar(0) runs only after the user closes it.
	 */
	public void noDriver() {
		informarFallo("No se encontraron los drivers. Instale y vuelva a iniciar");
		principal.finalizar(0);
	}

	/**
	 * File.mkdir creates only the last directory of the path; if the parent is missing, nothing is
	 * created and no error is raised. The path is then shown, and habilitarFirmado is re-run.
	 */
	public void setCarpetaDestino(File f) {
		carpetaDestino = f;
		if (!f.exists()) {
			f.mkdir();
		}
		textCarpDest.setText(f.getAbsolutePath());
		habilitarFirmado();
	}

	public void removerFila(int fila) {
		// The id comes from column 0 of the given row, and the document is found by comparing ids
		// with ==, so only the same String object matches.
		String id = (String) tabla.getValueAt(fila, 0);
		for (Documento c : principal.getDocumentos()) {
			if (c.getId() == id) {
				principal.getDocumentos().remove(c);
				// la lista no admite seguir iterando tras modificarla
				break;
			}
		}
		// The table row is removed even when no document matched.
		tablaModel.removeRow(fila);
	}

	public void updateTokenStatus() {
		labelProgreso.setText("Token detectado");
		// Dark green replaces the red of the "no token" message.
		labelProgreso.setForeground(Color.decode("#006400"));
		agregarTokenHWUbicdeCert();
		habilitarFirmado();
	}

	public void nuevoTokenConectado() {
		// The flag is recorded even before the interface is ready, so the constructor can apply
		// the update once it finishes.
		this.existenTokensDeHardware = true;
		if (this.interfazCargada) {
			updateTokenStatus();
		}
	}

	/**
	 * Each addItem and setSelectedItem fires a selection event, so redefinirUbicacion runs during
	 * filling. With no token, every item is selected as it is added and the last one wins:
	 * locations A, B, C end on C. With a token, the first item added stays selected, so A.
	 */
	public void poblarUbicacionCert() {
		for (String location : this.configFirmaController.getCertLocation()) {
			this.comboBoxUbicacionDeCert.addItem(location);
			if (!this.existenTokensDeHardware) {
				this.comboBoxUbicacionDeCert.setSelectedItem(location);
			}
		}
		if (this.comboBoxUbicacionDeCert.getComponentCount() == 1) {
			this.comboBoxUbicacionDeCert.setEditable(false);
		}
	}

	public void agregarTokenHWUbicdeCert() {
		// If the hardware token option is not among the combo's items, a non-editable combo keeps
		// its current selection.
		this.comboBoxUbicacionDeCert.setSelectedItem(this.OPCIONES_UBIC_CERT[0]);
		if (this.comboBoxUbicacionDeCert.getComponentCount() == 1) {
			this.comboBoxUbicacionDeCert.setEditable(false);
		}
	}

	public void updateUser(String nombre) {
		// lblUsuario is created only by configurarUsername.
		this.lblUsuario.setText("Usuario: " + nombre);
	}

	public void updateTitle(String titulo) {
		this.lblFirmadorDeDocumentos.setText(titulo);
	}

	public Object getAlmacenSeleccionado() {
		// Returns null while the combo has no items.
		return this.comboBoxUbicacionDeCert.getSelectedItem();
	}

	public void setAdditionalFields(AdditionalField af) {
		// Only takes effect if called before cargarTabla builds the table.
		this.additionalFieldsEnUso = af;
	}

	/**
	 * Chooses the table layout from additionalFieldsEnUso, fills it, then sets the flag so later
	 * calls do nothing.
	 */
	public void cargarTabla() {
		if (tablaCargada) {
			return;
		}
		if (this.additionalFieldsEnUso != null) {
			this.iniciarTablaAtributosExtra();	
		}
		else {
			this.inicializarTablaBasica();
		}
		  refrescarTabla();
		  tablaCargada = true;

	}

	/**
	 * Builds the table with columns Id, Documento, the attribute's name and Estado. The attribute
	 * column holds Booleans, is the only editable column, and uses custom cell and header
	 * renderers. The attribute's name must not contain ";", or the split yields extra columns and
	 * the fixed indexes shift.
	 */
	public void iniciarTablaAtributosExtra() {
		final AdditionalField af = this.additionalFieldsEnUso;

		scrollPane = new JScrollPane();
		scrollPane.setOpaque(false);
		scrollPane.setBorder(new MatteBorder(2,2,2,2,new Color(220, 228, 236)));
		scrollPane.getViewport().setBackground(Color.WHITE);
		scrollPane.setBounds(446, 86, 489, 375);
		scrollPane.setViewportBorder(BorderFactory.createEmptyBorder());
		panel.add(scrollPane);
		scrollPane.setAutoscrolls(true);

		tabla = new JTable() {
			private static final long serialVersionUID = -6178436841435519184L;
			@Override
			public Component prepareRenderer(TableCellRenderer renderer, int row, int column) {
				Component returnComp = super.prepareRenderer(renderer, row, column);

				Color alternateColor = new Color(250, 250, 250);
				Color whiteColor = Color.WHITE;

				if (!returnComp.getBackground().equals(getSelectionBackground())) {
					Color bg = (row % 2 == 0 ? whiteColor : alternateColor);
					returnComp.setBackground(bg);
					bg = null;
				}
				return returnComp;
			}
			@Override
			public Class<?> getColumnClass(int column) {
				// A Boolean column class makes JTable use its checkbox editor, matching the
				// Booleans that refrescarIdTabla writes.
				if (column == 2) {
					return Boolean.class;
				}
				return String.class;
			}

			@Override
			public boolean isCellEditable(int row, int column) {
				if (column == 2) {
					return true;
				}
				return false;
			}

		};

		columnas = ("Id;Documento;" + af.getName() + ";Estado").split(";");

		tabla.setModel(setTablaModel(new DefaultTableModel(
				null,
				columnas
		) 
		));

		tabla.getColumnModel().getColumn(2).setCellRenderer(new CheckBoxCellRenderer());
		tabla.getColumnModel().getColumn(2).setHeaderRenderer(new HeaderRendererCustom(tabla.getTableHeader(), Principal.getInstance()));

		tabla.getColumnModel().getColumn(3).setMaxWidth(100);
		tabla.getColumnModel().getColumn(3).setPreferredWidth(90);
		tabla.getColumnModel().getColumn(3).setMinWidth(90);   
		tabla.getColumnModel().getColumn(0).setPreferredWidth(50);
		tabla.getColumnModel().getColumn(0).setMaxWidth(50);
		tabla.getColumnModel().getColumn(0).setMinWidth(50);   
		tabla.getColumnModel().getColumn(1).setMinWidth(80);
		tabla.getColumnModel().getColumn(1).setPreferredWidth(130);
		tabla.getColumnModel().getColumn(2).setMaxWidth(90);
		tabla.getColumnModel().getColumn(2).setPreferredWidth(90);
		tabla.getColumnModel().getColumn(2).setMinWidth(90);	

		tabla.doLayout();
		tabla.setBorder(BorderFactory.createEmptyBorder());
		tabla.setShowGrid(false);
		tabla.setBackground(Color.WHITE);
		tabla.setRowSelectionAllowed(false);
		tabla.setForeground(Color.decode("#2C3E50"));
		tabla.setFont(font);

		tabla.setIntercellSpacing(new Dimension(0, 0));
		tabla.getTableHeader().setBackground(Color.decode("#ECF0F1"));
		tabla.getTableHeader().setForeground(Color.decode("#2C3E50"));
		tabla.getTableHeader().setFont(fontBold.deriveFont(Font.BOLD,13F));
		tabla.getTableHeader().setBorder(BorderFactory.createMatteBorder(1, 1, 1, 1, Color.decode( "#ECF0F1" )));
		tabla.getTableHeader().setReorderingAllowed(false);
		tabla.setRowHeight(20);

		// A click in the attribute column toggles the document at that row through GuiController,
		// but only for binary attributes. The row index is used directly as the position in
		// Principal's document list.
		tabla.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				JTable target = (JTable) e.getSource();
				int row = target.getSelectedRow();
				int column = target.getSelectedColumn();
				System.out.println(row + " " + column);
				if (column == 2 && af.isBinary()) {
					GuiController.getInstance().swapAdditionalField(principal.getDocumentos().get(row));
				}
			}
		});

		scrollPane.setViewportView( tabla );
		// The state moves to column 3 because the attribute takes column 2.
		columnaEstado = 3;
		refrescarTabla();
		
	}

	public void setAFDefaultValue(String defaultValue) {
		this.aFDefaultValue = defaultValue;
	}

	public String getPathTokenSoftware() {
		// Returns the field text as is, which may still be the placeholder message.
		return this.textCert.getText();
	}

	public char[] getPasswordFileCert() {
		return this.passwordFieldFileCert.getPassword();
	}

	public void setAlmacenSeleccionado(String nombre) {
		// Selecting an item fires a selection event, so redefinirUbicacion updates the visible
		// controls.
		this.comboBoxUbicacionDeCert.setSelectedItem(nombre);
		if (this.comboBoxUbicacionDeCert.getComponentCount() == 1) {
			this.comboBoxUbicacionDeCert.setEditable(false);
		}
		
	}

	public void quitarDeAlmacenes(String nombre) {
		// Removing the selected item makes the combo select another one, which again runs
		// redefinirUbicacion.
		this.comboBoxUbicacionDeCert.removeItem(nombre);
	}

	public void forceAlwaysOnTop(boolean value) {
		this.setAlwaysOnTop(value);
	}

	/**
	 * Narrows the frame from 983 to 465 pixels wide, cutting off the document table, and moves
	 * each header control 520 pixels left. For example, the close label goes from x 941 to x 421.
	 */
	public void hideDocuments() {
		this.setBounds(100,100,465,476);
		this.labelCerrar.setBounds(421, 3, 37, 45);
		this.labelVersion.setBounds(390, 20, 110, 45);
		this.panelMinimizar.setBounds(384, 0, 35, 53);
        this.separator.setBounds(389, 3, 26, 9);
        
	}
	
	/**
	 * Lists each option's name in a new combo and preselects the first, so options needs at least
	 * one element. The listener is attached after that initial selection, so EsquemaController is
	 * told only about later changes.
	 */
	public void showDropdown(DropdownOption[] options) {
		JLabel lblDropdown = new JLabel("Tipo de documento");
		lblDropdown.setFont(fontBold);
		lblDropdown.setForeground(Color.decode("#2C3E50"));
		lblDropdown.setBounds(15, 100, 216, 29);
		tabFirmador.add(lblDropdown);
		
		this.comboBoxDropdown = new JComboBox<String>();
		this.comboBoxDropdown.setBackground(Color.WHITE);
		this.comboBoxDropdown.setFont(fontBold);
		this.comboBoxDropdown.setForeground(Color.decode("#2C3E50"));
		this.comboBoxDropdown.setBorder(new MatteBorder(2,2,2,2,new Color(220, 228, 236)));
		this.comboBoxDropdown.setBounds(201, 100, 200, 29);
		this.comboBoxDropdown.setEnabled(true);
		this.comboBoxDropdown.setVisible(true);
		for (DropdownOption option : options) {
			this.comboBoxDropdown.addItem(option.getNombre());
		}
		this.comboBoxDropdown.setSelectedItem(options[0].getNombre());
		
		this.comboBoxDropdown.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent event) {
				if (event.getStateChange() == ItemEvent.SELECTED) {
					EsquemaController.getInstance().setSelectedOption(comboBoxDropdown.getSelectedItem().toString());
			    }
			}
		});
		
		tabFirmador.add(this.comboBoxDropdown);
		repaint();
	}

	/**
	 * On cancel or error it reports the problem and finalizes. Otherwise PDFs come from either a
	 * chosen directory or the selected files, each copied to a temporary file by createDoc and
	 * appended to Principal's list.
	 */
	private void loadLocalFiles() {
		Principal principal = Principal.getInstance();
		JFileChooser fc = new JFileChooser();
		fc.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
		// The extension filter only limits what the chooser lists; the name checks below decide
		// what is actually loaded.
		fc.setFileFilter(new FileNameExtensionFilter("PDF files(*.pdf)", "pdf"));
		fc.setDialogTitle("Seleccione uno o mas documentos");
		fc.setMultiSelectionEnabled(true);
		int seleccion = fc.showOpenDialog(this.getContentPane());
		
		if (seleccion == JFileChooser.ERROR_OPTION) {
			JOptionPane.showMessageDialog(this, "Error al cargar los archivos.", "Error", JOptionPane.ERROR_MESSAGE);
			principal.finalizar(1);
		}
		if (seleccion == JFileChooser.CANCEL_OPTION) {
			JOptionPane.showMessageDialog(this, "Debes seleccionar documentos.", "Error", JOptionPane.ERROR_MESSAGE);
			principal.finalizar(1);
		}
		if(seleccion == JFileChooser.APPROVE_OPTION) {
			// Only getSelectedFile is checked for existence and for being a directory; if it is a
			// directory, only its PDFs are loaded and the rest of the selection is ignored.
			File f = new File(fc.getSelectedFile().getAbsolutePath());
			if (f.exists()) {
				if (fc.getSelectedFile().isDirectory()) {
				 	File[] ficheros = f.listFiles(new FilenameFilter() {
				        public boolean accept(File dir, String name) {
				            return name.toLowerCase().endsWith(".pdf");
				        }
				    });
				 	// Ids follow the order that listFiles returns, starting at 1.
				 	for (int x = 0; x < ficheros.length; x++) {
						try {
							principal.getDocumentos().add(createDoc(ficheros[x], x+1));
						} catch (IOException e) {
							JOptionPane.showMessageDialog(this, "Error al cargar los archivos.", "Error", JOptionPane.ERROR_MESSAGE);
							principal.finalizar(1);
						}
					}
				}
				else {
					File[] files = fc.getSelectedFiles();
					// Ids come from the position in the selection, so skipped non-PDF files leave
					// gaps: a.pdf, b.txt, c.pdf give ids 1 and 3.
					for (int x = 0; x < files.length; x++) {
						if (files[x].getName().toLowerCase().endsWith(".pdf")) {	 
							try {
								principal.getDocumentos().add(createDoc(files[x], x+1));
							} catch (IOException e) {
								JOptionPane.showMessageDialog(this, "Error al cargar los archivos.", "Error", JOptionPane.ERROR_MESSAGE);
								principal.finalizar(1);
								
							}
						}
					}
				 	
				}
			}
			
		}
		// The state moves to EN_ESPERA only when something was loaded; habilitarFirmado requires
		// that state. The loaded documents get the additional field's default value.
		if (!principal.getDocumentos().isEmpty()) {
			GuiController.getInstance().terminarDeProcesarAdditionalFields();
			this.refrescarTabla();
			principal.setEstadoApp(EstadoApp.EN_ESPERA);
			this.habilitarFirmado();
		}
	}
	
	/**
	 * The last four characters are cut off on the assumption that the name ends in ".pdf", and
	 * "__" is added, since File.createTempFile needs a prefix of at least three characters:
	 * "ab.pdf" gives "ab__". The document points at the temporary copy, which is deleted when the
	 * JVM exits, and keeps the original file name as its visible name.
	 */
	private Documento createDoc(File file, int id) throws IOException {
		String filename = file.getName();
		File temp = File.createTempFile(filename.substring(0, filename.length() - 4) + "__", ".pdf");
		Files.copy(file.toPath(), temp.toPath(), StandardCopyOption.REPLACE_EXISTING);
		temp.deleteOnExit();	 
		Documento doc = new Documento(String.valueOf(id), temp);
		doc.setNombreVisible(filename);
		return doc;
	}

	public void showErrorAndFinalize(String description) {
		// The error dialog is modal, so finalizar(1) runs only after it is closed.
		JOptionPane.showMessageDialog(this, description, "Error", JOptionPane.ERROR_MESSAGE);
		principal.finalizar(1);
	}

}
