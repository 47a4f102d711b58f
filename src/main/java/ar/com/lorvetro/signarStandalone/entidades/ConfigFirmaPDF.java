package ar.com.lorvetro.signarStandalone.entidades;

import com.google.gson.Gson;
import com.google.gson.JsonArray;

import java.util.HashMap;
import java.util.Map;

import kong.unirest.json.JSONException;
import kong.unirest.json.JSONObject;

/**
 * Shared PDF signing settings. getInstance hands out one object per process, and
 * asJson/loadFromJson save and restore part of it.
 */
public class ConfigFirmaPDF {
	
	// modos de firmado (0: invisible, 1: agregando una hoja, 2: sobre una hoja existente)
	public static final int MODO_INVISIBLE = 0;
	public static final int MODO_HOJA_NUEVA = 1;
	public static final int MODO_HOJA_EXISTENTE = 2;

	// valores de modo de firmado predefinidos (0: invisible, 1: agregando una hoja, 2: sobre una hoja existente)
	private int modoFirmado = MODO_INVISIBLE;

	// razon de la firma
	private String razon;
	
	// nombre de la fuente
	private String font = "Helvetica";
	
	// tamaño de la fuente
	private int fontSize = 0;
	
	// margenes horizontal y vertical
	private int marginHor = 4;
	private int marginVer = 2;

	// una hoja en particular (para imprimir la firma)
	private int hojaAfirmar;
	// ubicacion de la firma
	private int ubicacionFirma = 5;

	// si se tiene que agregar un sufijo al nombre de archivo firmado
	private boolean agregarSufijoArchivoFirmado;

	// coordenadas donde se debe poner la firma
	private int[] coordenadasDeFirma;
	
	/**
	 * @return the modoFirmado
	 */
	public int getModoFirmado() {
		return modoFirmado;
	}
	
	/**
	 * @return the font
	 */
	public String getFont() {
		return font;
	}

	/**
	 * @return the fontSize
	 */
	public int getFontSize() {
		return fontSize;
	}

	/**
	 * @return the marginHor
	 */
	public int getMarginHor() {
		return marginHor;
	}

	/**
	 * @return the marginVer
	 */
	public int getMarginVer() {
		return marginVer;
	}

	/**
	 * @return the hojaAfirmar
	 */
	public int getHojaAfirmar() {
		return hojaAfirmar;
	}

	/**
	 * @return the ubicacionFirma
	 */
	public int getUbicacionFirma() {
		return ubicacionFirma;
	}
	
	/**
	 * Private so getInstance is the only way to get an instance. Signing starts on page 1 by
	 * default.
	 */
	private ConfigFirmaPDF() {
		this.hojaAfirmar = 1;
		this.agregarSufijoArchivoFirmado = false;
	}

	private static ConfigFirmaPDF instancia;
	
	// patron singleton
	public static ConfigFirmaPDF getInstance() {
		if(instancia == null) {
			instancia = new ConfigFirmaPDF();
		}
		return instancia;
	}

	/**
	 * (modoFirmado: 0: invisible, 1: agregando una hoja, 2: sobre una hoja existente)
	 * 
	 * @param modoFirmado the modoFirmado to set
	 */
	public void setModoFirmado(int modoFirmado) {
		this.modoFirmado = modoFirmado;
	}
	
	/**
	 * (modoFirmado: 0: invisible, 1: agregando una hoja, 2: sobre una hoja existente)
	 * 
	 * @param paginaDeFirma "signaturesPage", "first", "last" o el número de hoja
	 */
	public void setModoFirmado(String paginaDeFirma) {
		// "signaturesPage" leaves hojaAfirmar as it was, and "last" stores -1 as the last-page
		// marker. Any other text must parse as an integer ("3" signs page 3), or a
		// NumberFormatException escapes.
		switch (paginaDeFirma) {
		case "signaturesPage":
			this.modoFirmado = MODO_HOJA_NUEVA;
			break;
		case "last":
			this.modoFirmado = MODO_HOJA_EXISTENTE;
			this.hojaAfirmar = -1;
			break;
		case "first":
			this.modoFirmado = MODO_HOJA_EXISTENTE;
			this.hojaAfirmar = 1;
			break;
		default: // si es un número sobre una hoja especifica
			this.modoFirmado = MODO_HOJA_EXISTENTE;
			this.hojaAfirmar = Integer.parseInt(paginaDeFirma);
			break;
		}
	}
	
	/**
	 * @param font the font to set
	 */
	public void setFont(String font) {
		this.font = font;
	}

	/**
	 * @param fontSize the fontSize to set
	 */
	public void setFontSize(int fontSize) {
		this.fontSize = fontSize;
	}

	/**
	 * @param marginHor the marginHor to set
	 */
	public void setMarginHor(int marginHor) {
		this.marginHor = marginHor;
	}

	/**
	 * @param marginVer the marginVer to set
	 */
	public void setMarginVer(int marginVer) {
		this.marginVer = marginVer;
	}

	/**
	 * @param ubicacionFirma the ubicacionFirma to set
	 */
	public void setUbicacionFirma(int ubicacionFirma) {
		this.ubicacionFirma = ubicacionFirma;
	}

	/**
	 * @return the agregarSufijoArchivoFirmado
	 */
	public boolean isAgregarSufijoArchivoFirmado() {
		return agregarSufijoArchivoFirmado;
	}

	/**
	 * @param agregarSufijoArchivoFirmado the agregarSufijoArchivoFirmado to set
	 */
	public void setAgregarSufijoArchivoFirmado(boolean agregarSufijoArchivoFirmado) {
		this.agregarSufijoArchivoFirmado = agregarSufijoArchivoFirmado;
	}

	/**
	 * @return the json representation
	 */
	public String asJson() {
		// fontSize, razon and the coordinates are not written.
		Map<String, Object> data = new HashMap<String, Object>();
		data.put("modoFirmado", this.modoFirmado);
		data.put("font", this.font);
		data.put("marginHor", this.marginHor);
		data.put("marginVer", this.marginVer);
		// Only page 1 keeps its number. Any other page, e.g. 3, is saved as -1, the last-page
		// marker.
		data.put("hojaAfirmar", this.hojaAfirmar == 1 ? 1 : -1);
		data.put("ubicacionFirma", this.ubicacionFirma);
		data.put("agregarSufijoArchivoFirmado", this.agregarSufijoArchivoFirmado);
		
		// muestra el json por consola
		JSONObject json = new JSONObject(data);
		System.out.printf("JSON: %s", json.toString(2));

		return json.toString(2);
	}
	
	/**
	 * @param data string con el json
	 */
	public void loadFromJson(String data) {
		// Text that is not valid JSON throws here, outside the try.
		JSONObject json = new JSONObject(data);
		
		// Keys are read in this order. The first missing or mistyped key ends the load: fields
		// already read keep their new values and the rest keep their old ones.
		try {
			this.modoFirmado = json.getInt("modoFirmado");
			this.font = json.getString("font");
			this.marginHor = json.getInt("marginHor");
			this.marginVer = json.getInt("marginVer");
			// A stored 0 is read as page 1.
			this.hojaAfirmar = json.getInt("hojaAfirmar") == 0 ? 1 : json.getInt("hojaAfirmar");
			this.ubicacionFirma = json.getInt("ubicacionFirma");
			this.agregarSufijoArchivoFirmado = json.getBoolean("agregarSufijoArchivoFirmado");
		} catch (JSONException e) {
			// no existe la variable 
		}
	}

	/**
	 * @return the razon
	 */
	public String getRazon() {
		return razon;
	}

	/**
	 * @param razon the razon to set
	 */
	public void setRazon(String razon) {
		this.razon = razon;
	}

	/**
	 * @param asJsonArray the coordenadasDeFirma to set
	 */
	public void setCoordenadas(JsonArray asJsonArray) {
		Gson gson = new Gson();
		// Each array element must convert to an int, or Gson fails here.
		this.coordenadasDeFirma = gson.fromJson(asJsonArray, int[].class);
	}
	
	/**
	 * @return the coordenadasDeFirma
	 */
	public int[] getCoordenadas() {
		return coordenadasDeFirma;
	}

}
