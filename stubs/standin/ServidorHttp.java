/*
 * Stand-in for every HTTP server the program talks to (schema, parameters, documents, options,
 * certificate, upload, footprint), none of which can be had here. It serves the files of one
 * folder and keeps what is posted in it:
 *  - GET /a/b answers the file <folder>/a/b with its name in Content-Disposition, or 404;
 *  - POST /firmas/registrar appends the footprint received to <folder>/footprints.log;
 *  - every request is logged, with its headers, as one line of <folder>/peticiones.log;
 *  - any other multipart POST stores its file parts as <folder>/recibidos/<n>-<file name> and its
 *    form fields as <folder>/recibidos/<n>-campos.json, and answers JSON saying what it stored.
 * Usage: java -cp target/signar-standalone.jar standin.ServidorHttp <port> <folder>
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ServidorHttp {

	private static final Pattern NOMBRE = Pattern.compile("name=\"([^\"]*)\"");
	private static final Pattern ARCHIVO = Pattern.compile("filename=\"([^\"]*)\"");
	private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^;\"]+)");
	private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

	private final File carpeta;
	private final HttpServer server;
	private final AtomicInteger subidas = new AtomicInteger();

	public ServidorHttp(int puerto, File carpeta) throws IOException {
		this.carpeta = carpeta;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", puerto), 0);
		server.createContext("/", this::atender);
	}

	public static void main(String[] args) throws IOException {
		ServidorHttp servidor = new ServidorHttp(Integer.parseInt(args[0]), new File(args[1]));
		servidor.server.start();
		System.out.println("Servidor de prueba en http://127.0.0.1:" + servidor.getPuerto() + "/ sirviendo " + args[1]);
	}

	public ServidorHttp iniciar() {
		server.start();
		return this;
	}

	public void detener() {
		server.stop(0);
	}

	public int getPuerto() {
		return server.getAddress().getPort();
	}

	private void atender(HttpExchange ex) throws IOException {
		String ruta = ex.getRequestURI().getPath();
		String linea = ex.getRequestMethod() + " " + ex.getRequestURI() + " " + GSON.toJson(ex.getRequestHeaders()) + "\n";
		System.out.print(linea);
		Files.write(new File(carpeta, "peticiones.log").toPath(), linea.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		try {
			if ("GET".equals(ex.getRequestMethod())) {
				File f = new File(carpeta, ruta);
				if (!f.isFile() || !f.getCanonicalPath().startsWith(carpeta.getCanonicalPath())) {
					responder(ex, 404, ("{\"error\":\"no existe " + ruta + "\"}").getBytes(StandardCharsets.UTF_8));
					return;
				}
				ex.getResponseHeaders().add("Content-Disposition", "attachment; filename=\"" + f.getName() + "\"");
				responder(ex, 200, Files.readAllBytes(f.toPath()));
				return;
			}
			byte[] cuerpo = ex.getRequestBody().readAllBytes();
			if (ruta.endsWith("/firmas/registrar")) {
				Files.write(new File(carpeta, "footprints.log").toPath(), (new String(cuerpo, StandardCharsets.UTF_8) + "\n").getBytes(StandardCharsets.UTF_8),
						StandardOpenOption.CREATE, StandardOpenOption.APPEND);
				responder(ex, 200, "{\"registrado\":true}".getBytes(StandardCharsets.UTF_8));
				return;
			}
			Matcher boundary = BOUNDARY.matcher(String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")));
			if (!boundary.find()) {
				responder(ex, 415, "{\"error\":\"se espera multipart/form-data\"}".getBytes(StandardCharsets.UTF_8));
				return;
			}
			responder(ex, 200, guardarMultipart(cuerpo, boundary.group(1)));
		} catch (RuntimeException e) {
			e.printStackTrace();
			responder(ex, 500, "{\"error\":\"error interno\"}".getBytes(StandardCharsets.UTF_8));
		}
	}

	/** Each byte is one char in ISO-8859-1, so indexes found in the text are byte offsets. */
	private byte[] guardarMultipart(byte[] cuerpo, String boundary) throws IOException {
		int n = subidas.incrementAndGet();
		File destino = new File(carpeta, "recibidos");
		destino.mkdirs();
		String texto = new String(cuerpo, StandardCharsets.ISO_8859_1);
		String separador = "--" + boundary;
		Map<String, String> campos = new LinkedHashMap<String, String>();
		List<String> archivos = new ArrayList<String>();
		int inicio = texto.indexOf(separador);
		while (inicio >= 0) {
			int cabeceras = inicio + separador.length() + 2;
			int fin = texto.indexOf("\r\n" + separador, cabeceras);
			int blanco = texto.indexOf("\r\n\r\n", cabeceras);
			if (fin < 0 || blanco < 0 || blanco > fin) {
				break;
			}
			String cabecera = texto.substring(cabeceras, blanco);
			byte[] contenido = java.util.Arrays.copyOfRange(cuerpo, blanco + 4, fin);
			Matcher nombre = NOMBRE.matcher(cabecera);
			Matcher archivo = ARCHIVO.matcher(cabecera);
			if (archivo.find()) {
				String guardado = n + "-" + new File(new String(archivo.group(1).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8)).getName();
				Files.write(new File(destino, guardado).toPath(), contenido);
				archivos.add(guardado);
			} else if (nombre.find()) {
				campos.put(nombre.group(1), new String(contenido, StandardCharsets.UTF_8));
			}
			inicio = fin + 2;
		}
		String json = GSON.toJson(campos);
		Files.write(new File(destino, n + "-campos.json").toPath(), json.getBytes(StandardCharsets.UTF_8));
		Map<String, Object> respuesta = new LinkedHashMap<String, Object>();
		respuesta.put("archivos", archivos);
		respuesta.put("campos", campos);
		return GSON.toJson(respuesta).getBytes(StandardCharsets.UTF_8);
	}

	private static void responder(HttpExchange ex, int estado, byte[] cuerpo) throws IOException {
		ex.sendResponseHeaders(estado, cuerpo.length == 0 ? -1 : cuerpo.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(cuerpo);
		}
	}
}
