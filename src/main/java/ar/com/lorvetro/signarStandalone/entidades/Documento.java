/*
 * Holds one document to sign: its id, state, local file, destination path, signing type and extra
 * field values. setArchivo picks the signing type from the file's extension. The two
 * setearCarpetaDestino overloads then build the output path, which getFullSignedFilePath returns.
 * Equality and hashing use the id alone, so documents with the same id count as one in sets and
 * maps. Without a file, getFileName falls back to the id.
 */
package ar.com.lorvetro.signarStandalone.entidades;

import java.io.File;
import java.util.HashMap;
import java.util.Objects;

public class Documento {
	private String id;
	private EstadoDoc estado;
	private File archivo;
	private String rutaArchivoDestino;
	
	/**
	 * Holds FIRMA_PDF or FIRMA_XML, set by setArchivo or setTipoFirma; before either call it is 0,
	 * which equals FIRMA_PDF.
	 */
	private int tipoFirma;
	
	public static int FIRMA_XML = 1;
	public static int FIRMA_PDF = 0;
	
	/**
	 * Remote location, read and written only through getRemotePath and setRemotePath.
	 */
	private String path;
	
	private String additionalField;
	private HashMap<String, String> additionalFieldValues;

	private String nombreVisible;
	
	public Documento() {
		estado = EstadoDoc.EN_ESPERA;
		archivo = null;
	}
	
	/**
	 * Assigns the file field directly rather than through setArchivo, so tipoFirma is not derived
	 * from the extension here; the document starts as CARGADO while the other constructors start
	 * EN_ESPERA.
	 */
	public Documento(String id, File archivo) {
		this.id = id;
		estado = EstadoDoc.CARGADO;
		this.archivo = archivo;
	}

	public Documento(String idDocumento) {
		estado = EstadoDoc.EN_ESPERA;
		this.id = idDocumento;
	}
	
	/**
	 * The numeric id is stored as its decimal text, e.g. 42 becomes "42".
	 */
	public Documento(int id, String nombreVisible) {
		estado = EstadoDoc.EN_ESPERA;
		this.id = String.valueOf(id);
		this.nombreVisible = nombreVisible;
	}

	public String getFileName() {
		if (archivo != null) {
			return archivo.getName();
		} else {
			return id;
		}
	}

	/**
	 * The name up to its last dot, or the whole name when it has none: "config.json" gives
	 * "config". archivo must be set.
	 */
	public String getFileNameWithoutExt() {
		int punto = archivo.getName().lastIndexOf('.');
		return punto < 0 ? archivo.getName() : archivo.getName().substring(0, punto);
	}

	/**
	 * Joins the parent folder and the name, e.g. parent "/in" and "acta.pdf" give "/in" plus the
	 * separator plus "acta.pdf".
	 */
	public String getFullFilePath() {
		return getFilePath() + File.separator + getFileName();
	}
	
	public String getFullSignedFilePath() {
		return this.rutaArchivoDestino;
	}
	
	public String getFilePath() {
		if (archivo == null) {
			return null;
		} else { 
			return archivo.getParentFile().getPath();
		}
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public EstadoDoc getEstado() {
		return estado;
	}

	public void setEstado(EstadoDoc estado) {
		this.estado = estado;
	}

	public File getArchivo() {
		return archivo;
	}

	public void setArchivo(File archivo) {
		this.archivo = archivo;
		// The check ignores case, so "ACTA.PDF" is signed as PDF; any other extension, or none, is
		// treated as XML.
		if (this.archivo.getAbsolutePath().toLowerCase().endsWith(".pdf")) {
			this.setTipoFirma(FIRMA_PDF);
		} else {
			this.setTipoFirma(FIRMA_XML);
		}
	}

	public void imprimirPorConsola() {
		System.out.println("Documento: " + id + "/ Nombre: " + this.archivo.getName());
		System.out.println("Estado: " + estado);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Documento other = (Documento) obj;
		// Only id is compared, matching hashCode below; two documents with null ids are equal.
		if (!Objects.equals(id, other.id))
			return false;
		return true;
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(id);
	}

	// con sufijo, o si el destino coincide con el original, se agrega "-f" al nombre
	public void setearCarpetaDestino(String pathDestino, boolean agregarSufijo) {
		// Comparing pathCompleto with the original's absolute path makes a destination equal to
		// the original take the suffix even when agregarSufijo is false.
		String pathCompleto = pathDestino + File.separator + getFileName();
		// Only the name's own extension, in any case, takes the suffix, e.g. "/out/acta.PDF" becomes
		// "/out/acta-f.PDF".
		if ((agregarSufijo) || (pathCompleto.equals(archivo.getAbsolutePath()))) {
			this.rutaArchivoDestino = pathCompleto.replaceFirst("(?i)(\\.pdf)$", "-f$1");
		} else {
			this.rutaArchivoDestino = pathCompleto;
		}
	}
	
	public void setearCarpetaDestino(String pathDestino) {
		if (this.tipoFirma == FIRMA_XML) {
			// ".xml" takes the place of the extension: "datos.txt" becomes "datos.xml"; if that is
			// the original itself, "-f" is added: "datos-f.xml".
			this.rutaArchivoDestino = pathDestino + File.separator + getFileNameWithoutExt() + ".xml";
			if (this.rutaArchivoDestino.equals(archivo.getAbsolutePath())) {
				this.rutaArchivoDestino = pathDestino + File.separator + getFileNameWithoutExt() + "-f.xml";
			}
		}
		// A PDF keeps its name unchanged here, with no "-f" even when the destination is the
		// original's folder; the two-argument overload is the one that adds the suffix.
		if (this.tipoFirma == FIRMA_PDF) {
			this.rutaArchivoDestino = pathDestino + File.separator + getFileName();
		}
	}

	public int getTipoFirma() {
		return tipoFirma;
	}
	
	public void setTipoFirma(int fileType) {
		this.tipoFirma = fileType;
	}

	public String getRemotePath() {
		return path;
	}
	
	public void setRemotePath(String path) {
		this.path = path;
	}

	public String getAdditionalField() {
		return additionalField;
	}

	public void setAdditionalField(String additionalField) {
		this.additionalField = additionalField;
		// Each call replaces the value map with an empty one, so values must be added after it;
		// addAdditionalFieldValues needs the map created here or by setAdditionalFieldValues.
		this.additionalFieldValues = new HashMap<String, String>();
	}
	
	public HashMap<String, String> getAdditionalFieldValues() {
		return additionalFieldValues;
	}
	
	public void setAdditionalFieldValues(HashMap<String, String> additionalFieldValues) {
		this.additionalFieldValues = additionalFieldValues;
	}

	public void addAdditionalFieldValues(String key, String value) {
		this.additionalFieldValues.put(key, value);
	}
	
	public String getNombreVisible() {
		return nombreVisible;
	}

	public String getNombreVisibleWithoutExt() {
		// Cuts the last four characters, the ".pdf" of the visible name.
		return nombreVisible.substring(0, nombreVisible.length() - 4);
	}

	public void setNombreVisible(String nombreVisible) {
		this.nombreVisible = nombreVisible;
	}
	
}
