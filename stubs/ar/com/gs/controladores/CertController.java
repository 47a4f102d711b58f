/*
 * Stand-in for the token and keystore library, which can't be had. It searches in the background
 * for PKCS#11 tokens through the driver libraries named by the system property
 * "signar.pkcs11.drivers" (paths joined by the path separator; SoftHSM2's library by default), and
 * opens a token, a PKCS#12 file or the Windows store as a keystore whose key entries become the
 * Certificado list.
 */
package ar.com.gs.controladores;

import ar.com.gs.entidades.Certificado;
import ar.com.gs.entidades.Token;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.security.auth.login.LoginException;
import javax.swing.SwingUtilities;

public class CertController {

	/** 1 Windows, 2 Linux, 3 any other system; set when the instance is made. */
	public static int SO;

	private static final int SLOTS_POR_DRIVER = 4;
	private static volatile CertController certController;

	private TokenConectadoCallback callback;
	private final List<Token> tokens = Collections.synchronizedList(new ArrayList<Token>());
	private List<Certificado> certificados = new ArrayList<Certificado>();
	private Certificado certificadoSeleccionado;
	private volatile boolean buscarTokens;
	private boolean mscapi;

	private CertController() {
		String os = System.getProperty("os.name").toLowerCase();
		SO = os.startsWith("windows") ? 1 : os.contains("linux") ? 2 : 3;
	}

	public static CertController getInstance() {
		if (certController == null) {
			synchronized (CertController.class) {
				if (certController == null) {
					certController = new CertController();
				}
			}
		}
		return certController;
	}

	public void setCallback(TokenConectadoCallback callback) {
		this.callback = callback;
	}

	/** This replacement searches PKCS#11 tokens only. */
	public boolean esExcluyenteTokenHard() {
		return true;
	}

	/**
	 * Every two seconds each driver's first slots are tried; a slot whose provider starts holds a
	 * token, which is registered and reported once.
	 */
	public void executeWorkerToken() {
		buscarTokens = true;
		String drivers = System.getProperty("signar.pkcs11.drivers", "/usr/lib/softhsm/libsofthsm2.so");
		Thread hilo = new Thread(() -> {
			List<String> probados = new ArrayList<String>();
			while (buscarTokens) {
				for (String driver : drivers.split(File.pathSeparator)) {
					for (int slot = 0; slot < SLOTS_POR_DRIVER && new File(driver).isFile(); slot++) {
						String clave = driver + "#" + slot;
						if (probados.contains(clave)) {
							continue;
						}
						try {
							String config = "--name=Token" + probados.size() + "\nlibrary=" + driver + "\nslotListIndex=" + slot;
							Provider provider = Security.getProvider("SunPKCS11").configure(config);
							Security.addProvider(provider);
							probados.add(clave);
							Token token = new Token(provider);
							tokens.add(token);
							if (token.isConnected() && buscarTokens && callback != null) {
								SwingUtilities.invokeLater(callback::tokenConectado);
							}
						} catch (RuntimeException e) {
							// no hay token en ese slot
						}
					}
				}
				try {
					Thread.sleep(2000);
				} catch (InterruptedException e) {
					return;
				}
			}
		}, "busqueda-tokens");
		hilo.setDaemon(true);
		hilo.start();
	}

	public void finalizarBusquedaTokens() {
		buscarTokens = false;
	}

	public List<Token> getTokens() {
		return new ArrayList<Token>(tokens);
	}

	public void setMSCAPI(boolean mscapi) {
		this.mscapi = mscapi;
	}

	/**
	 * "HW": the PKCS11 keystore of the provider named by origen, opened with the PIN. "SW": the
	 * PKCS#12 file at origen, or the Windows store after setMSCAPI(true).
	 */
	public void initKeystore(String tipo, char[] clave, String origen) throws Exception {
		KeyStore ks;
		try {
			if ("HW".equals(tipo)) {
				Provider provider = origen == null ? null : Security.getProvider(origen);
				if (provider == null) {
					throw new Exception("No hay un token conectado.");
				}
				ks = KeyStore.getInstance("PKCS11", provider);
				ks.load(null, clave);
			} else if (mscapi) {
				ks = KeyStore.getInstance("Windows-MY");
				ks.load(null, null);
			} else {
				if (origen == null || !new File(origen).isFile()) {
					throw new Exception("No se encontró el archivo de certificado " + origen);
				}
				ks = KeyStore.getInstance("PKCS12");
				try (InputStream is = new FileInputStream(origen)) {
					ks.load(is, clave);
				}
			}
		} catch (IOException e) {
			Throwable causa = e.getCause();
			if (causa instanceof LoginException || causa instanceof UnrecoverableKeyException) {
				throw new Exception("La clave ingresada es incorrecta.", e);
			}
			throw new Exception("No se pudo abrir el almacén de certificados: " + e.getMessage(), e);
		}
		List<Certificado> lista = new ArrayList<Certificado>();
		for (String alias : Collections.list(ks.aliases())) {
			if (ks.isKeyEntry(alias)) {
				PrivateKey key = (PrivateKey) ks.getKey(alias, clave);
				lista.add(new Certificado(alias, (X509Certificate) ks.getCertificate(alias), key, ks.getCertificateChain(alias)));
			}
		}
		if (lista.isEmpty()) {
			throw new Exception("El almacén no contiene certificados con clave privada.");
		}
		certificados = lista;
	}

	public List<Certificado> getCertificados() {
		return certificados;
	}

	public Certificado obtenerCertificadoPorAlias(String alias) {
		for (Certificado c : certificados) {
			if (c.getAlias().equals(alias)) {
				return c;
			}
		}
		return null;
	}

	public Certificado getCertificadoSeleccionado() {
		return certificadoSeleccionado;
	}

	public void setCertificadoSeleccionado(Certificado certificadoSeleccionado) {
		this.certificadoSeleccionado = certificadoSeleccionado;
	}
}
