/*
 * Keeps one Properties object per process that mirrors config.properties in the .lorvetro folder
 * under the user's home, and writes it back after changes. crearPropiedadesDeLorvetroSiNoExiste
 * makes the folder and loads the file on first use. createDeviceProperties, actualizarPropiedades
 * and cargarPropiedades call it first; getPropiedades does not, and returns null until one of them
 * has run. The same folder holds image copies made and removed by name.
 */
package ar.com.lorvetro.signarStandalone.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.Properties;

import org.bouncycastle.util.encoders.Hex;

/**
 * Static holder for the properties file in ~/.lorvetro. It is loaded once per process and shared by
 * all callers.
 */
public class ConfigProperties  {
	/**
	 * Lifetime of the device properties in days; 15*24*60*60*1000 = 1,296,000,000 ms still fits in
	 * an int, so the product does not overflow before it is added to the long.
	 */
	private static final int DIAS_A_EXPIRAR = 15;
	private static String directorioPropiedades = System.getProperty("user.home") + File.separator + ".lorvetro";
	private static String configPropertiesName = "config.properties";
	private static String pathConfigProperties = directorioPropiedades + File.separator + configPropertiesName;

	private static Properties configProperties;
	
	public static void crearPropiedadesDeLorvetroSiNoExiste() {
		
		File directorioPropiedadesFile = new File(directorioPropiedades);
		if (!directorioPropiedadesFile.exists()) {
			System.out.println("creating directory: " + directorioPropiedades);
			boolean result = false;
	
			try {
				result = directorioPropiedadesFile.mkdir();
			} catch (SecurityException se) {
				se.printStackTrace();
			}
			if (result) {
				System.out.println("DIR created");
			}
		}
		
		// Loading happens once; later calls reuse the in-memory copy and do not see edits made to
		// the file meanwhile.
		if (configProperties == null) {		
			configProperties = new Properties();
			try {
				InputStream is = new FileInputStream(pathConfigProperties);
				configProperties.load(is);
				is.close();
			} catch (FileNotFoundException e) {
				// A missing file leaves an empty Properties in place; storeToFile creates the file
				// on the first write.
				return;
			} catch (Exception e) {				
				e.printStackTrace();
			}
		} 		
	}
	
	public static void createDeviceProperties() {
		crearPropiedadesDeLorvetroSiNoExiste();		

		Long now = new Date().getTime();	
		String expiration = configProperties.getProperty("properties.expiration");
		
		// A stored expiration that is not a number makes parseLong throw NumberFormatException
		// here.
		if (expiration == null || Long.parseLong(expiration)<now) {		
			
			// The first timestamp is kept across renewals, so device.id, a hash of timestamp, OS
			// name and architecture, stays the same unless the OS name or architecture changes.
			String timestamp = configProperties.getProperty("device.timestamp", String.valueOf(now));
			// the device properties are regenerated once they expire
			expiration = String.valueOf(now+DIAS_A_EXPIRAR*24*60*60*1000);
			
			String os = System.getProperty("os.name");
			String arch = System.getProperty("os.arch");
			String javaVersion = System.getProperty("java.version");
			String sha256hex = generateHash(timestamp, os, arch);
			
			configProperties.setProperty("device.id", sha256hex);
			configProperties.setProperty("device.os", os);
			configProperties.setProperty("device.arch", arch);
			configProperties.setProperty("device.timestamp", timestamp);
			configProperties.setProperty("device.java", javaVersion);
			configProperties.setProperty("properties.expiration", expiration);
			
			storeToFile(configProperties); 
		}	
	}
	
	private static void storeToFile(Properties properties) {
		try (OutputStream fos = new FileOutputStream(pathConfigProperties)) {
			properties.store(fos, null);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Hashes "<timestamp>;<os>;<arch>" with SHA-256 and returns the 32-byte digest as 64 lowercase
	 * hex characters.
	 */
	private static String generateHash(String timestamp, String os, String arch) {		

		String originalString =  timestamp + ";" + os + ";" + arch;
		MessageDigest digest = null;
		try {
			digest = MessageDigest.getInstance("SHA-256");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
	    byte[] hash = digest.digest(originalString.getBytes(StandardCharsets.UTF_8));
	    return new String(Hex.encode(hash));
	}
	
	/**
	 * Entries in propiedades overwrite keys of the same name, then the whole set is written back
	 * to the file.
	 */
	public static void actualizarPropiedades(Properties propiedades) {
		crearPropiedadesDeLorvetroSiNoExiste();
		configProperties.putAll(propiedades);
		storeToFile(configProperties);
	}

	
	public static Properties cargarPropiedades() {
		crearPropiedadesDeLorvetroSiNoExiste();
		return ConfigProperties.configProperties;
	}
	
	
	public static Properties getPropiedades() {
		return ConfigProperties.configProperties;
	}
	
	/**
	 * Files.copy without options fails with FileAlreadyExistsException when the name is taken;
	 * like other IOExceptions it is printed, not thrown.
	 */
	public static void createImageCopy(String originalPath, String name) {
		
		Path targetPath = Paths.get(directorioPropiedades, name);
		try (InputStream in = new FileInputStream(originalPath)) {
			Files.copy(in, targetPath);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public static void removeImageCopy(String name) {
		File image = Paths.get(directorioPropiedades,name).toFile();
		image.delete();
	}


	public static String getDirectorioPropiedades() {
		return directorioPropiedades;
	}

}
