package ar.com.lorvetro;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Lo que hace el usuario en las pruebas: elegir archivos, contestar dialogos y pulsar botones de
 * las ventanas que el programa muestra.
 */
public final class Ui {

	private Ui() {
	}

	/** Una carpeta de usuario nueva, antes de que el programa lea user.home. */
	public static File casaTemporal() throws Exception {
		File casa = Files.createTempDirectory("signar-home").toFile();
		System.setProperty("user.home", casa.getAbsolutePath());
		return casa;
	}

	/** Un PDF de prueba con las hojas dadas. */
	public static File pdf(File archivo, int hojas) throws Exception {
		com.itextpdf.text.Document d = new com.itextpdf.text.Document(com.itextpdf.text.PageSize.A4);
		com.itextpdf.text.pdf.PdfWriter.getInstance(d, new java.io.FileOutputStream(archivo));
		d.open();
		for (int i = 1; i <= hojas; i++) {
			d.newPage();
			d.add(new com.itextpdf.text.Paragraph("Hoja " + i + " de " + archivo.getName()));
		}
		d.close();
		return archivo;
	}

	public static void esperar(Callable<Boolean> condicion, String que) throws Exception {
		long limite = System.currentTimeMillis() + 30000;
		while (!Boolean.TRUE.equals(enEdt(condicion))) {
			if (System.currentTimeMillis() > limite) {
				throw new AssertionError("no ocurrió: " + que);
			}
			Thread.sleep(100);
		}
	}

	public static <T> T enEdt(Callable<T> accion) throws Exception {
		AtomicReference<T> resultado = new AtomicReference<T>();
		AtomicReference<Exception> error = new AtomicReference<Exception>();
		SwingUtilities.invokeAndWait(() -> {
			try {
				resultado.set(accion.call());
			} catch (Exception e) {
				error.set(e);
			}
		});
		if (error.get() != null) {
			throw error.get();
		}
		return resultado.get();
	}

	public static <T extends Component> T buscar(Class<T> tipo, Predicate<T> filtro) {
		for (Window w : Window.getWindows()) {
			if (w.isShowing()) {
				T t = buscar(w, tipo, filtro);
				if (t != null) {
					return t;
				}
			}
		}
		return null;
	}

	public static <T extends Component> T buscar(Container c, Class<T> tipo, Predicate<T> filtro) {
		if (tipo.isInstance(c) && filtro.test(tipo.cast(c))) {
			return tipo.cast(c);
		}
		for (Component hijo : c.getComponents()) {
			if (hijo instanceof Container) {
				T t = buscar((Container) hijo, tipo, filtro);
				if (t != null) {
					return t;
				}
			}
		}
		return null;
	}

	public static <T extends Component> T esperarComponente(Class<T> tipo, Predicate<T> filtro, String que) throws Exception {
		esperar(() -> buscar(tipo, filtro) != null, que);
		return enEdt(() -> buscar(tipo, filtro));
	}

	/** Elige en el selector de archivos que este abierto y lo acepta. */
	public static void elegir(File... archivos) throws Exception {
		JFileChooser fc = esperarComponente(JFileChooser.class, f -> true, "selector de archivos");
		SwingUtilities.invokeLater(() -> {
			fc.setSelectedFile(archivos[0]);
			fc.setSelectedFiles(archivos);
			fc.approveSelection();
		});
		esperar(() -> !fc.isShowing(), "cierre del selector");
	}

	/** Inicia el modo interactivo y espera a que encuentre el token. */
	public static ar.com.lorvetro.signarestandalone.controladores.Principal iniciarConToken() throws Exception {
		ar.com.lorvetro.signarStandalone.runnable.AppMainStandalone.main(new String[0]);
		ar.com.lorvetro.signarestandalone.controladores.Principal p = ar.com.lorvetro.signarestandalone.controladores.Principal.getInstance();
		esperar(() -> p.getFrame() != null && "agregue documentos para firmar".equals(p.getFrame().labelProgreso.getText()), "token detectado");
		return p;
	}

	/** Escribe la clave en el campo de clave que esta a la vista. */
	public static void clave(String clave) throws Exception {
		javax.swing.JPasswordField campo = esperarComponente(javax.swing.JPasswordField.class, c -> c.isVisible(), "campo de clave");
		enEdt(() -> {
			campo.setText(clave);
			return null;
		});
	}

	/** Un clic de verdad, con el mouse, en ese punto del componente. */
	public static void clic(Component c, int x, int y) throws Exception {
		java.awt.Point p = enEdt(() -> c.getLocationOnScreen());
		java.awt.Robot robot = new java.awt.Robot();
		robot.mouseMove(p.x + x, p.y + y);
		robot.mousePress(java.awt.event.InputEvent.BUTTON1_DOWN_MASK);
		robot.mouseRelease(java.awt.event.InputEvent.BUTTON1_DOWN_MASK);
		robot.waitForIdle();
		Thread.sleep(300);
	}

	/** El servidor de prueba sobre una carpeta con esos archivos de texto, {port} por su puerto. */
	public static standin.ServidorHttp servidor(File carpeta, String... nombresYContenidos) throws Exception {
		standin.ServidorHttp s = new standin.ServidorHttp(0, carpeta).iniciar();
		for (int i = 0; i < nombresYContenidos.length; i += 2) {
			File f = new File(carpeta, nombresYContenidos[i]);
			f.getParentFile().mkdirs();
			Files.write(f.toPath(), nombresYContenidos[i + 1].replace("{port}", String.valueOf(s.getPuerto())).getBytes("UTF-8"));
		}
		return s;
	}

	/** Espera el dialogo cuyo mensaje contiene el texto y devuelve ese mensaje. */
	public static JOptionPane mensaje(String contiene) throws Exception {
		return esperarComponente(JOptionPane.class, p -> String.valueOf(p.getMessage()).contains(contiene), "mensaje " + contiene);
	}

	public static void responder(JOptionPane dialogo, Object valor) throws Exception {
		SwingUtilities.invokeLater(() -> dialogo.setValue(valor));
		esperar(() -> !dialogo.isShowing(), "cierre del mensaje");
	}

	public static void pulsar(String texto) throws Exception {
		AbstractButton b = esperarComponente(AbstractButton.class, x -> texto.equals(x.getText()) && x.isShowing(), "botón " + texto);
		SwingUtilities.invokeLater(b::doClick);
	}
}
