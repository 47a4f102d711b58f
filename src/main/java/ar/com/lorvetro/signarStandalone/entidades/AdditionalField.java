package ar.com.lorvetro.signarStandalone.entidades;

import com.google.gson.JsonObject;

/**
 * Campo adicional del esquema (data.additionalFields[0]). Cada clave de values es una opcion, con
 * los valores que fija: {"opcion": {"set": {...}}}.
 */
public class AdditionalField {
	private String name;
	private JsonObject values;
	private boolean binary;

	public String getName() {
		return name;
	}

	public JsonObject getValues() {
		return values;
	}

	public boolean isBinary() {
		return binary;
	}

	public void setAsBinary() {
		this.binary = true;
	}
}
