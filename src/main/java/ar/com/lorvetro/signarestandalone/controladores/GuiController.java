/*
 * Applies the esquema's interface and additional-field sections to the Consola view, and keeps the
 * ordered list of additional-field names that documents switch between. EsquemaController calls
 * procesarAdditionalFields and procesarInterfaz while loading. The name list built there is then
 * used by swapAdditionalField, setAdditionalField and terminarDeProcesarAdditionalFields. ${name}
 * placeholders in interface values are resolved through the EsquemaController singleton, so its
 * parameters must be set beforehand.
 */
package ar.com.lorvetro.signarestandalone.controladores;

import ar.com.lorvetro.signarStandalone.entidades.AdditionalField;
import ar.com.lorvetro.signarStandalone.entidades.Documento;
import ar.com.lorvetro.signarStandalone.entidades.DropdownOption;
import ar.com.lorvetro.signarStandalone.vistas.Consola;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kong.unirest.HttpResponse;
import kong.unirest.JsonNode;
import kong.unirest.Unirest;

public class GuiController {
	
	public static volatile GuiController  guiController;
	
	/**
	 * Taken when this singleton is built, so the EsquemaController instance is created first if it
	 * does not exist yet.
	 */
	private EsquemaController    esquemaController = EsquemaController.getInstance();
	private Consola   consola;
	
	private ArrayList<String> nombresDeCamposAdicionales;
	
	private GuiController () {  	}
	
	public static GuiController getInstance() {
		if (guiController == null) {
			synchronized (GuiController.class) {
				if (guiController == null) {
					guiController = new GuiController();
				}
			}
		}
		return guiController;
	}
		
	/**
	 * Only username and title go through parameter substitution, and only when they contain a
	 * placeholder.
	 */
	public void procesarInterfaz(JsonObject interfaz) {
		consola = Consola.getInstance();
		if (interfaz.get("username") != null) {
			consola.configurarUsername();
			String username = interfaz.get("username").getAsString();
			if (EsquemaController.PatronVarPeso.matcher(username).find()) {
				username = esquemaController.parseParameters(username);  
			}
			consola.updateUser(username);
		}
		
		if (interfaz.get("title") != null) {
			String title = interfaz.get("title").getAsString();
			if (EsquemaController.PatronVarPeso.matcher(title).find()) {
				title = esquemaController.parseParameters(title);
			}
			consola.updateTitle(title);
		}
		
		if (interfaz.get("alwaysOnTop") != null) {
			boolean value = interfaz.get("alwaysOnTop").getAsBoolean();
			consola.forceAlwaysOnTop(value);			
		}

    // The dropdown is filled from optionsUrl after substitution. On a 200 response the options are
    // stored in EsquemaController with the first one preselected; on any other status the console
    // shows an error and finishes.
    if (
      interfaz.has("dropdown")
      && interfaz.get("dropdown").isJsonObject()
    ) {
      JsonObject dropdown = interfaz.getAsJsonObject("dropdown");

			if (
				dropdown.has("optionsUrl")
				&& dropdown.get("optionsUrl").isJsonPrimitive()
			) {
				String optionsUrlString = dropdown.get("optionsUrl").getAsString();

				String optionsUrl = esquemaController.parseParameters(optionsUrlString);
		    System.out.println("Options URL: " + optionsUrl);

				HttpResponse<JsonNode> response = Unirest.get(optionsUrl)
					.asJson();

				System.out.println("Options response status: " + response.getStatus());
				
				if (response.getStatus() == 200) {
					DropdownOption[] options = new Gson().fromJson(response.getBody().toString(), DropdownOption[].class);
					// store in esquemaController
					esquemaController.setDropdownOptions(Arrays.asList(options));
			    esquemaController.setSelectedOption(options[0].getNombre());

					consola.showDropdown(options);
				} else {
					consola.showErrorAndFinalize("Error al cargar los tipos de documento. Por favor, intente nuevamente en unos minutos.");
				}
			}
		}
	}
	
	/**
	 * Records each key of the values object in iteration order. With exactly two keys the field is
	 * marked binary, and swapAdditionalField and setAdditionalField then choose between those
	 * first two names.
	 */
	public void procesarAdditionalFields(AdditionalField additionalField) {
		consola = Consola.getInstance();
		Set<Map.Entry<String, JsonElement>> opcionesCampos =  additionalField.getValues().entrySet();
		nombresDeCamposAdicionales = new ArrayList<String>();
		
		Iterator<Map.Entry<String, JsonElement>> iterator =  opcionesCampos.iterator();
		while(iterator.hasNext()) {
			nombresDeCamposAdicionales.add(iterator.next().getKey());
		}
		
		if (opcionesCampos.size() == 2) {
			additionalField.setAsBinary();
		}
	
		consola.setAdditionalFields(additionalField);
		
	}
	
	/**
	 * Toggles the field: a document on the first name moves to the second, and any other value
	 * moves to the first.
	 */
	public void swapAdditionalField(Documento documento) {
		if (documento.getAdditionalField().equals(nombresDeCamposAdicionales.get(0))) {
			documento.setAdditionalField(nombresDeCamposAdicionales.get(1));
		} else {
			documento.setAdditionalField(nombresDeCamposAdicionales.get(0));
		}
	}
	
	/**
	 * true picks the first name, false the second.
	 */
	public void setAdditionalField(Documento documento, boolean flag) {
		if (flag == true) {
			documento.setAdditionalField(nombresDeCamposAdicionales.get(0));
		} else {
			documento.setAdditionalField(nombresDeCamposAdicionales.get(1));
		}
	}
	
	/**
	 * Does nothing before procesarAdditionalFields has run. Otherwise it makes the first name the
	 * console default and sets it on every loaded document.
	 */
	public void terminarDeProcesarAdditionalFields() {
		if (nombresDeCamposAdicionales == null)
		  return;
		
		String defaultValue = nombresDeCamposAdicionales.get(0);
		Consola.getInstance().setAFDefaultValue(defaultValue);
		
		List<Documento> docs = Principal.getInstance().getDocumentos();
		for (Documento documento : docs) {
			documento.setAdditionalField(defaultValue);
		}
		
	}

	public void hideDocuments() {
		Consola.getInstance().hideDocuments();
	}
	
}
