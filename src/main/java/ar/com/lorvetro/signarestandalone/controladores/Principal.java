/*
 * Drives a desktop PDF-signing session through one shared controller. It starts the console
 * window, a progress worker and token detection, lets the user pick documents and a destination
 * folder, opens the chosen keystore, then hands off to a signing worker and a final report.
 * Startup arguments pick the mode: a schema URL and parameters make the run follow
 * EsquemaController, while without them the saved properties restore the last folders and PDF
 * settings. The document list is shared state that the signing and upload steps read and rewrite,
 * and documents that fail move to a separate invalid list. firmar opens the certificate dialog,
 * certificadoSeleccionado runs the signing worker, and finFirmado waits on that worker before the
 * final stage.
 */
package ar.com.lorvetro.signarestandalone.controladores;

import ar.com.gs.controladores.CertController;
import ar.com.gs.controladores.TokenConectadoCallback;
import ar.com.gs.entidades.Token;
import ar.com.lorvetro.signarStandalone.entidades.Documento;
import ar.com.lorvetro.signarStandalone.entidades.EstadoApp;
import ar.com.lorvetro.signarStandalone.entidades.EstadoDoc;
import ar.com.lorvetro.signarStandalone.runnable.AppMainStandalone;
import ar.com.lorvetro.signarStandalone.utils.ConfigProperties;
import ar.com.lorvetro.signarStandalone.utils.FootprintUtil;
import ar.com.lorvetro.signarStandalone.vistas.Consola;
import ar.com.lorvetro.signarStandalone.vistas.DialogCertificados;
import ar.com.lorvetro.signarStandalone.vistas.ProgressWorker;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.filechooser.FileNameExtensionFilter;

import kong.unirest.Unirest;

/**
 * Registered as CertController's callback in iniciar, so token connections and unrecoverable
 * certificate errors are handled by this instance.
 */
public class Principal implements TokenConectadoCallback {

	/**
	 * Volatile so that the double-checked locking in getInstance never publishes a partly
	 * constructed instance to another thread.
	 */
	private static volatile Principal principal;
	protected Consola frame;
	public EstadoApp estadoApp;
	public boolean banderaFin;
	/**
	 * Holds documents that documentoInvalido removed from the working list, so they can be named
	 * to the user after signing or upload.
	 */
	private List<Documento> documentosInvalidos;
	/**
	 * Working list of documents; each id is the list size at the moment the document was added.
	 */
	private List<Documento> documentos;
	private ProgressWorker progressWorker;
	private CertController certController;
	/**
	 * Base folder read from the saved properties and used as the starting directory of the file
	 * choosers; it stays null when nothing was saved.
	 */
	private String carpetaBase;
	private WorkerFirmado workerFirmado;
	private EsquemaController esquemaController;
	/**
	 * Set by cargarArgumentos and read in invocarConsola, firmar, finFirmado and etapaFinal to
	 * choose between the schema flow and the manual flow.
	 */
	public static boolean EJECUTA_ESQUEMA;
	/**
	 * Filled in configUnirest with a User-Agent made of the application name and its version
	 * number.
	 */
	HashMap<String, String> defaultHeaders;

	/**
	 * Private so that the only instance comes from getInstance.
	 */
	private Principal() {

	}

	/**
	 * The first null check skips locking once the instance exists; the second, inside the lock,
	 * stops two threads that both saw null from creating two instances.
	 */
	public static Principal getInstance() {
		if (principal == null) {
			synchronized (Principal.class) {
				if (principal == null) {
					principal = new Principal();
				}
			}
		}
		return principal;
	}

	/**
	 * Order matters: the lists must exist before arguments are parsed, and EJECUTA_ESQUEMA must be
	 * set before the console task runs, because that task reads it to decide whether to load saved
	 * properties. The callback is registered before the token search starts so that connection
	 * events reach this instance.
	 */
	public void iniciar(String[] args) {
		progressWorker = ProgressWorker.getInstance();
		inicializarVariables();
		cargarArgumentos(args);
		invocarConsola();

		certController = CertController.getInstance();
		certController.setCallback(this);
		certController.executeWorkerToken();
		// The schema controller is only initialized in schema mode, and any failure there ends the
		// process with status 1 through informarProblemaIrrecuperable.
		if (EJECUTA_ESQUEMA) {
	        try {
	            esquemaController.inicializar();
	        } catch (Exception e) {
	            e.printStackTrace();
	            final String mensaje = "Ocurrió un problema al cargar los argumentos, contactese con el administrador";
	            informarProblemaIrrecuperable(mensaje, "Problema irrecuperable");
	        }
	    }
	}

	/**
	 * A single argument is read as Base64 text of the form url;params and split with limit 2, so
	 * only the first ';' separates the two parts. For example, decoded text u;a;b gives url u and
	 * params a;b. Decoded text without ';' yields one element, so schema mode stays off. Any count
	 * other than two also selects manual mode.
	 */
	public void cargarArgumentos(String[] args) {
		System.out.println(args.length);
		if (args.length == 1) {
			String decoded = new String(Base64.getDecoder().decode(args[0]));
			System.out.println(decoded);
			args = decoded.split(";", 2);
		}

		if (args.length == 2) {
			EJECUTA_ESQUEMA = true;
			esquemaController = EsquemaController.getInstance();
			try {
				esquemaController.setUrlEsquema(args[0]);
				esquemaController.setParameters(args[1]);
			} catch (MalformedURLException | URISyntaxException e) {
				// Uses the static instance that getInstance already created; both catch branches
				// end the process with status 1.
				principal.informarProblemaIrrecuperable("URL Schema mal formada", "Error Irrecuperable");
				e.printStackTrace();
			} catch (Exception e) {
				principal.informarProblemaIrrecuperable(e.getMessage(), "Error Irrecuperable");
				e.printStackTrace();
			}

		} else {
			EJECUTA_ESQUEMA = false;
		}
	}

	/**
	 * Counts the documents that are in either the previous state or the complete state of the
	 * current application state.
	 */
	public int getDocsProcesados() {
		return getCantDocEnEstados(estadoApp.getEstadoPrevio(), estadoApp.getEstadoCompleto());
	}

	/**
	 * The frame is created and shown on the event dispatch thread, and saved properties are loaded
	 * in the same task because cargarPropiedades writes into the frame.
	 */
	private void invocarConsola() {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				frame = Consola.getInstance();
				frame.setVisible(true);
				progressWorker.setPBar();
				progressWorker.execute();
				if (!EJECUTA_ESQUEMA) {
					cargarPropiedades();
				}
			}
		});
	}

	/**
	 * Saves nothing unless a destination folder is set and at least one document is loaded. The
	 * stored base folder is the first document's path, so the next file chooser starts there.
	 */
	void guardarPropiedades() throws IOException {
		System.out.println(getFrame().carpetaDestino);
		if (getFrame().carpetaDestino != null && getDocumentos().size() > 0) {
			Properties propiedades = new Properties();
			propiedades.setProperty("firmadorStandalone.carpetaDestino", getFrame().carpetaDestino.getAbsolutePath());
			propiedades.setProperty("firmadorStandalone.carpetaBase", getDocumentos().get(0).getFilePath());
			ConfigProperties.actualizarPropiedades(propiedades);
		}
	}

	/**
	 * Configures the HTTP client and device properties, then gives each call fresh, empty document
	 * lists and the INICIADA state.
	 */
	private void inicializarVariables() {
		configUnirest();
		ConfigProperties.createDeviceProperties();
		estadoApp = EstadoApp.INICIADA;
		banderaFin = false;
		documentosInvalidos = new ArrayList<Documento>();
		documentos = new ArrayList<Documento>();

	}

	public Consola getFrame() {
		return frame;
	}

	/**
	 * Waits for pending asynchronous footprint work before System.exit, so queued records are not
	 * cut off when the JVM stops.
	 */
	public void finalizar(int status) {
		FootprintUtil.waitForAsyncs();
		System.exit(status);
	}

	/**
	 * Reads three optional keys: the PDF signature config as JSON, the destination folder and the
	 * base folder. A missing PDF or destination key leaves the current value as it is, while a
	 * missing base key sets carpetaBase to null.
	 */
	private void cargarPropiedades() {
		Properties propiedades = ConfigProperties.cargarPropiedades();
		String propiedadesPDF = (String) propiedades.get("firmadorStandalone.pdfConfig");
		if (propiedadesPDF != null) {
			ConfigFirmaController.getInstance().getConfigFirma().loadFromJson(propiedadesPDF);
		}

		// carga carpetaDestino
		String rutaCarpetaDestino = propiedades.getProperty("firmadorStandalone.carpetaDestino", null);
		if (rutaCarpetaDestino != null) {
			getFrame().setCarpetaDestino(new File(rutaCarpetaDestino));
		}
		
		carpetaBase = propiedades.getProperty("firmadorStandalone.carpetaBase", null);


	}

	/**
	 * Token search is stopped first, then a keystore is chosen: the bundled test keystore in
	 * schema test mode, the selected storage option in schema mode, or the hardware token in
	 * manual mode. On a keystore error the app goes back to EN_ESPERA and re-enables signing so
	 * the user can retry; otherwise the certificate dialog opens on the event dispatch thread.
	 */
	public void firmar() {
		estadoApp = EstadoApp.FIRMANDO;
		certController.finalizarBusquedaTokens();
		if (EJECUTA_ESQUEMA && EsquemaController.ESQUEMA_EN_TEST) {
			try {
				// The resource is copied to a temporary file because initKeystore takes a file
				// path; the file is deleted when the JVM exits.
				InputStream is = getClass().getResourceAsStream("/firma/FOR_TESTING.p12");
				File file = File.createTempFile("testing", ".p12");
				file.deleteOnExit();
				Files.copy(is, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
				String cert = file.getAbsolutePath();
				certController.initKeystore("SW", "TEST_KEYSTORE_PASSWORD".toCharArray(), cert);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// In test mode the first certificate is selected automatically, so the user makes no
			// choice.
			certController.setCertificadoSeleccionado(certController.getCertificados().get(0));

		} else if (EJECUTA_ESQUEMA) {
			ConfigFirmaController configFirmaController = ConfigFirmaController.getInstance();
			// The hardware token is used when the configuration makes it mandatory or when the
			// first storage option is selected; its provider name comes from the first connected
			// token.
			if (ConfigFirmaController.getInstance().esExcluyenteTokenHard()
					|| configFirmaController.getAlmacenSeleccionado().equals(Consola.OPCIONES_UBIC_CERT[0])) {
				try {
					certController.initKeystore("HW", getFrame().getPassword(), getProviderDeTokenSeleccionado());
				} catch (Exception ex) {
					JOptionPane.showMessageDialog(getFrame(), ex.getMessage(), "Error grave", JOptionPane.ERROR_MESSAGE);
					estadoApp = EstadoApp.EN_ESPERA;
					frame.habilitarFirmado();
					ex.printStackTrace();
					return;
				}
			} else if (configFirmaController.getAlmacenSeleccionado().equals(Consola.OPCIONES_UBIC_CERT[3])) {
				try {
					certController.initKeystore("SW", frame.getPassword(), configFirmaController.getRutaCertNube());
				} catch (Exception ex) {
					JOptionPane.showMessageDialog(getFrame(), ex.getMessage(), "Error grave", JOptionPane.ERROR_MESSAGE);
					estadoApp = EstadoApp.EN_ESPERA;
					frame.habilitarFirmado();
					ex.printStackTrace();
					return;
				}
			} else if (configFirmaController.getAlmacenSeleccionado().equals(Consola.OPCIONES_UBIC_CERT[2])) {
				try {
					certController.setMSCAPI(true);
					certController.initKeystore("SW", frame.getPassword(), "");
				} catch (Exception ex) {
					JOptionPane.showMessageDialog(getFrame(), ex.getMessage(), "Error grave", JOptionPane.ERROR_MESSAGE);
					estadoApp = EstadoApp.EN_ESPERA;
					frame.habilitarFirmado();
					ex.printStackTrace();
					return;
				}
			} else if (configFirmaController.getAlmacenSeleccionado().equals(Consola.OPCIONES_UBIC_CERT[1])) {
				try {
					String path = Consola.getInstance().getPathTokenSoftware();
					certController.initKeystore("SW", frame.getPasswordFileCert(), path);
				} catch (Exception ex) {
					JOptionPane.showMessageDialog(getFrame(), ex.getMessage(), "Error grave", JOptionPane.ERROR_MESSAGE);
					estadoApp = EstadoApp.EN_ESPERA;
					frame.habilitarFirmado();
					ex.printStackTrace();
					return;
				}
			}

		} else {
			try {
				certController.initKeystore("HW", getFrame().getPassword(), getProviderDeTokenSeleccionado());
			} catch (Exception ex) {
				JOptionPane.showMessageDialog(getFrame(), ex.getMessage(), "Error grave", JOptionPane.ERROR_MESSAGE);
				estadoApp = EstadoApp.EN_ESPERA;
				frame.habilitarFirmado();
				ex.printStackTrace();
				return;
			}
		}
		SwingUtilities.invokeLater(new Runnable() {

			@Override
			public void run() {
				new DialogCertificados().setVisible(true);
			}
		});
	}

	/**
	 * Walks the tokens in list order and returns the provider name of the first connected one, or
	 * null when none is connected.
	 */
	public String getProviderDeTokenSeleccionado() {
		for (Token t : certController.getTokens()) {
			if (t.isConnected()) {
				return t.getProvider().getName();
			}
		}
		return null;
	}

	/**
	 * Starts the signing worker in the background; finFirmado later blocks on its result through
	 * get.
	 */
	public void certificadoSeleccionado() {
		workerFirmado = WorkerFirmado.getInstance();
		workerFirmado.execute();

	}

	/**
	 * In manual mode it offers to open the destination folder and then saves the folders. In
	 * schema mode it counts documents that reached SUBIDO: zero ends with status 1, otherwise the
	 * count is recorded and any invalid documents are listed. For example, 2 uploaded documents
	 * and 1 invalid one record 2 and produce the title "Finalizado con errores".
	 */
	public void etapaFinal() {
		getFrame().finalizacion("correctamente");
		if (!EJECUTA_ESQUEMA) {

			final String mensaje = "Proceso de firma finalizado. ¿Abrir la carpeta destino?";
			String[] buttons = { "Si", "No" };
			int returnValue = JOptionPane.showOptionDialog(getFrame(), mensaje, "Finalizado Correctamente",
					JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE, null, buttons, buttons[0]);
			// Index 0 is the "Si" button.
			if (returnValue == 0) {
				try {
					Desktop.getDesktop().open(getFrame().carpetaDestino);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			try {
				guardarPropiedades();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			int finalizados = 0;
			boolean exito = true;
			try {
				for (Documento doc : getDocumentos()) {
					System.out.println(doc.getFileName() + " " + doc.getEstado());
					if (doc.getEstado().equals(EstadoDoc.SUBIDO))
						finalizados++;
				}
				System.out.println("subidos: " + finalizados);
				if (finalizados == 0) {
					getFrame().informarFallo("Falló la carga de los documentos firmados, consulte con su administrador.");
					finalizar(1);
				}
				FootprintUtil.record(finalizados);
				if (documentosInvalidos.size() > 0) {
					exito = false;
					String mensajeDocsInvalidos = "Los siguientes archivos no pudieron ser subidos luego de ser firmados:\n";
					for (Documento doc : documentosInvalidos) {
						mensajeDocsInvalidos += doc.getFileName() + "\n";
					}
					getFrame().informarFallo(mensajeDocsInvalidos);
				}

			} catch (Exception e) {
				e.printStackTrace();
				System.out.println("mensaje " + e.getMessage());
				JOptionPane.showMessageDialog(getFrame(), e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
				return;
			}
			final String mensaje = "Proceso de firma finalizado";
			final String titulo = "Finalizado " + (exito ? "correctamente" : "con errores");
			JOptionPane.showMessageDialog(getFrame(), mensaje, titulo, JOptionPane.INFORMATION_MESSAGE);
		}
		// Both branches end the process with status 0 once their dialogs are closed.
		finalizar(0);
	}

	/**
	 * Only the second button ("No", index 1) ends the process; closing the dialog returns -1,
	 * which fails the > 0 test, so execution continues.
	 */
	public void informarProblema(String desc, String titulo) {
		String[] buttons = { "Si", "No" };
		int returnValue = JOptionPane.showOptionDialog(getFrame(), desc, titulo, JOptionPane.OK_CANCEL_OPTION,
				JOptionPane.ERROR_MESSAGE, null, buttons, buttons[0]);
		if (returnValue > 0) {
			finalizar(1);
		}
	}

	public List<Documento> getDocumentos() {
		return documentos;
	}

	/**
	 * Sets the system look and feel, or the cross-platform one on Linux, before creating the
	 * chooser so that the new chooser uses it.
	 */
	public void AgregarDocumentos() {
		Consola.getInstance().cargarTabla();
		getFrame().labelProgreso.setText("Documentos seleccionados");
		JFileChooser fc = null;

		try {
			if (!isLinux()) {
				UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
			}
			else{	
				UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
			}
				
			fc = new JFileChooser();
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (carpetaBase != null)
			fc.setCurrentDirectory(new File(carpetaBase));
		fc.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
		fc.setFileFilter(new FileNameExtensionFilter("PDF Documents", "pdf"));

		fc.setDialogTitle("Seleccione uno o mas documentos");
		fc.setMultiSelectionEnabled(true);

		int seleccion = fc.showOpenDialog(getFrame().getContentPane());
		if (seleccion == JFileChooser.ERROR_OPTION) {
			JOptionPane.showMessageDialog(getFrame(), "Ocurrio un error, comuniquese con el administrador",
					"Error Grave", JOptionPane.ERROR_MESSAGE);
			finalizar(1);
		}

		// The first selected entry decides the path taken: if it is a directory, only that folder
		// is read; otherwise every selected entry is added as a file.
		if (seleccion == JFileChooser.APPROVE_OPTION) {
			System.out.println("filechooser correcto");
			File f = new File(fc.getSelectedFile().getAbsolutePath());

			if (f.exists())
				if (fc.getSelectedFile().isDirectory()) {
					// For a folder, only its direct files are added. listFiles does not recurse,
					// and the PDF filter applies only inside the dialog.
					File[] ficheros = f.listFiles();
					for (int x = 0; x < ficheros.length; x++)
						if (ficheros[x].isFile())
							crearDocumento(ficheros[x]);
				} else {
					File[] files = fc.getSelectedFiles();
					for (int x = 0; x < files.length; x++)
						crearDocumento(files[x]);
				}
		}

		// Signing is only enabled once the list holds documents, so cancelling with an empty list
		// leaves the state unchanged.
		if (!documentos.isEmpty()) {
			getFrame().refrescarTabla();
			setEstadoApp(EstadoApp.EN_ESPERA);
			getFrame().habilitarFirmado();
		}
	}

	/**
	 * Returns the absolute path of the chosen file if it exists, or null on cancel; a chooser
	 * error ends the process with status 1.
	 */
	public String seleccionarArchivoOriginal(String tipo, JDialog thisFrame) {
		JFileChooser fc = new JFileChooser();
		if (carpetaBase != null)
			fc.setCurrentDirectory(new File(carpetaBase));
		fc.setFileSelectionMode(JFileChooser.FILES_ONLY);

		fc.setDialogTitle("Seleccione el " + tipo + " a validar");
		fc.setMultiSelectionEnabled(false);

		int seleccion = fc.showOpenDialog(thisFrame);
		if (seleccion == JFileChooser.ERROR_OPTION) {
			JOptionPane.showMessageDialog(getFrame(), "Ocurrio un error, comuniquese con el administrador",
					"Error Grave", JOptionPane.ERROR_MESSAGE);
			finalizar(1);
		}

		if (seleccion == JFileChooser.APPROVE_OPTION) {
			System.out.println("filechooser correcto");
			File f = new File(fc.getSelectedFile().getAbsolutePath());
			if (f.exists())
				return f.getAbsolutePath();
		}
		return null;
	}

	/**
	 * The destination is only replaced when the chosen path exists and is a directory; cancelling
	 * keeps the previous one.
	 */
	public void elegirCarpetaDestino() {
		JFileChooser fc = new JFileChooser();
		fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);

		fc.setDialogTitle("Seleccione destino de documentos firmados");

		int seleccion = fc.showOpenDialog(getFrame().getContentPane());
		if (seleccion == JFileChooser.ERROR_OPTION) {
			JOptionPane.showMessageDialog(getFrame(), "Ocurrio un error, comuniquese con el administrador",
					"Error Grave", JOptionPane.ERROR_MESSAGE);
			finalizar(1);
		}

		if (seleccion == JFileChooser.APPROVE_OPTION) {
			System.out.println("filechooser destino correcto");
			File f = new File(fc.getSelectedFile().getAbsolutePath());
			if (f.exists() && fc.getSelectedFile().isDirectory()) {
				getFrame().setCarpetaDestino(f);
			}
		}
	}

	/**
	 * A file whose name matches an existing entry's getFileName is rejected with a message. Ids
	 * come from the list size, so the first document gets "0" and the second "1".
	 */
	private void crearDocumento(File file) {

		if (yaExisteDocumento(file.getName())) {
			JOptionPane.showMessageDialog(getFrame(),
					"Ya se encuentra un archivo de nombre " + file.getName() + " en la lista de archivos a firmar.",
					"Error grave", JOptionPane.ERROR_MESSAGE);
			return;
		}

		Documento docTemp = new Documento();
		docTemp.setNombreVisible(file.getName());
		docTemp.setArchivo(file);
		docTemp.setId(String.valueOf(getDocumentos().size()));
		docTemp.setEstado(EstadoDoc.CARGADO);

		getDocumentos().add(docTemp);

	}

	private boolean yaExisteDocumento(String name) {
		for (Documento d : documentos) {
			if (d.getFileName().equals(name)) {
				return true;
			}
		}
		return false;
	}

	public int getCantDocumentos() {
		return documentos.size();
	}

	/**
	 * Counts documents in either of the two states; passing the same state twice counts a single
	 * state, which is how the one-argument overload works.
	 */
	public int getCantDocEnEstados(EstadoDoc estado, EstadoDoc otroEstado) {
		int cantidad = 0;
		for (Documento doc : documentos) {
			if (doc.getEstado().equals(estado) || doc.getEstado().equals(otroEstado))
				cantidad++;
		}
		return cantidad;
	}

	/**
	 * Marks the document INVALIDO and builds a new working list without it rather than removing it
	 * in place. It then records the document as invalid and asks the table to refresh that id.
	 */
	public void documentoInvalido(Documento doc) {
		doc.setEstado(EstadoDoc.INVALIDO);
		ArrayList<Documento> docsAux = new ArrayList<Documento>();
		for (Documento documento : documentos) {
			if (documento.getId() != doc.getId())
				docsAux.add(documento);
		}
		documentos = docsAux;
		documentosInvalidos.add(doc);
		getFrame().refrescarIdTabla(doc.getId());

	}

	/**
	 * Pauses 150 ms before asking the frame to remove the table row at index fila.
	 */
	public void removerFila(int fila) {
		try {
			Thread.sleep(150);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		System.out.println(fila);
		getFrame().removerFila(fila);

	}

	/**
	 * Also called by CertController through the callback; it shows the error and ends the process
	 * with status 1.
	 */
	@Override
	public void informarProblemaIrrecuperable(String desc, String titulo) {
		JOptionPane.showMessageDialog(getFrame(), desc, titulo, JOptionPane.ERROR_MESSAGE);
		finalizar(1);

	}

	@Override
	public void tokenConectado() {
		getFrame().nuevoTokenConectado();
	}

	public int getCantDocEnEstados(EstadoDoc estado) {
		return getCantDocEnEstados(estado, estado);
	}

	/**
	 * get blocks until the worker finishes and rethrows its failure, which is shown before
	 * returning without going further. Partial success is reported and processing continues; zero
	 * signed documents ends with status 1. For example, 3 remaining documents with 2 FIRMADO show
	 * the partial-failure message and continue with 2. Schema mode hands the upload to
	 * EsquemaController; manual mode records the count and runs etapaFinal.
	 */
	void finFirmado() {
		int finalizados = 0;
		try {
			workerFirmado.get(); // Espera que termine el proceso.
			for (Documento doc : getDocumentos()) {
				System.out.println(doc.getFileName() + " " + doc.getEstado());
				if (doc.getEstado().equals(EstadoDoc.FIRMADO))
					finalizados++;
			}
			System.out.println("finalizados: " + finalizados);
			if (finalizados != documentos.size())
				getFrame().informarFallo("Fallo el firmado de uno o mas documentos");
			if (documentosInvalidos.size() > 0) {

				String mensajeDocsInvalidos = "Los siguientes archivos fueron quitados de la lista al no poder ser firmados:\n";
				for (Documento doc : documentosInvalidos) {
					mensajeDocsInvalidos += doc.getFileName() + "\n";
				}
				getFrame().informarFallo(mensajeDocsInvalidos);
			}
			if (finalizados == 0) {
				getFrame().informarFallo("No quedan documentos para firmar, compruebe el error y/o reintente mas tarde.");
				finalizar(1);
			}

		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("mensaje " + e.getMessage());
			JOptionPane.showMessageDialog(getFrame(), e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
			return;
		}
		if (EJECUTA_ESQUEMA) {
			esquemaController.finFirmado();
		} else {
			if (finalizados > 0)
				FootprintUtil.record(finalizados);
			etapaFinal();
		}
	}

	public void setEstadoApp(EstadoApp estado) {
		estadoApp = estado;
	}

	/**
	 * Returns true when the current state is the given constant; enum constants are compared by
	 * identity.
	 */
	public boolean estadoApp(EstadoApp estadoVariable) {
		if (estadoApp == estadoVariable)
			return true;
		else
			return false;
	}
	
	public void habilitarFirmado() {
		estadoApp = EstadoApp.EN_ESPERA;
		frame.habilitarFirmado();
	}

    /**
     * Decides the file chooser look and feel: it returns true only when CertController.SO is 2,
     * read after getInstance has been called.
     */
    public static boolean isLinux() {
        CertController.getInstance();
        // 2 identifica a Linux
        if (CertController.SO == 2) { return true; }
        return false;
    }
	
/**
 * Turns off redirect following and cookie management in the global Unirest configuration, which
 * applies to later Unirest calls in the process.
 */
private void configUnirest() {
		Unirest.config()
		 .followRedirects(false)
		 .enableCookieManagement(false);
		defaultHeaders = new HashMap<>();
		defaultHeaders.put("User-Agent", "SignarStandalone" + AppMainStandalone.VERSION_NUMBER);
	}

}
