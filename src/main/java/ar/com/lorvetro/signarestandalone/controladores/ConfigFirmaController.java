/*
 * Holds the signing configuration taken from the job's JSON. It fills the ConfigFirmaPDF singleton
 * with the reason and visibility settings, counts and lists the enabled certificate sources, and
 * keeps the form values. Text values first go through EsquemaController.parseParameters; a value
 * that still matches PatronVarAmpersand is registered with agregarDerivable instead of being
 * applied now. Each enabling method increments metodosDeFirma and appends one
 * Consola.OPCIONES_UBIC_CERT entry. The cloud download reports its result back through
 * habilitarCertificadoDescargado.
 */
package ar.com.lorvetro.signarestandalone.controladores;

import ar.com.gs.controladores.CertController;
import ar.com.lorvetro.signarStandalone.entidades.ConfigFirmaPDF;
import ar.com.lorvetro.signarStandalone.utils.JSONUtils;
import ar.com.lorvetro.signarStandalone.vistas.Consola;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;

public class ConfigFirmaController{

	/**
	 * Declared volatile so that the double-checked lock in getInstance never hands another thread
	 * a partly built instance.
	 */
	public static volatile ConfigFirmaController configFirmaController;
	
	private EsquemaController esquemaController;
	
	private WorkerDescargaCert workerDescargaCert;
	
	/**
	 * Number of enabled certificate sources; only the enabling methods increase it.
	 */
	private int metodosDeFirma = 0;
	private List<String> certLocation;
	private boolean excluyenteTokenHard = false;
	private HashMap<String, String> formValues;
	
	private ConfigFirmaController(){
		esquemaController = EsquemaController.getInstance();
    	certLocation = new ArrayList<String>();
    }
      
	public static ConfigFirmaController getInstance(){ 
        if(configFirmaController == null){ 
            synchronized(ConfigFirmaController.class){ 
                if(configFirmaController == null){ 
                	configFirmaController = new ConfigFirmaController() ; 
                } 
            }
        }
        return configFirmaController;
    }
	
	public ConfigFirmaPDF getConfigFirma() {
		return ConfigFirmaPDF.getInstance();
	}
	
	/**
	 * Both keys are optional; when one is absent, the earlier ConfigFirmaPDF value stays in place.
	 */
	public void procesarFirmaPDF(JsonObject jsonObject) {
		
		if(jsonObject.get("reason") != null) {
			String razon = procesarRazon(jsonObject.get("reason").getAsString());
			ConfigFirmaPDF.getInstance().setRazon(razon);
		}
		
		if(jsonObject.get("VisibilityConfig") != null) {
			procesarVisibilidad(jsonObject.get("VisibilityConfig").getAsJsonObject());
		}
		
	}
	
	private String procesarRazon(String razon) {
		
		// {$Date} becomes today's date in the default locale's full style. It is a different
		// placeholder from {$DATE}, which replaceReservedWords handles with a Spanish pattern.
		if(razon.contains("{$Date}")) {
			
			LocalDateTime  localDateTime = LocalDateTime.now();
		    String date = DateTimeFormatter.ofLocalizedDate(FormatStyle.FULL).format(localDateTime);
		    
		    System.out.println(date);
		    razon = razon.replace("{$Date}", date);	    
		}
		
		razon = esquemaController.parseParameters(razon);
		
		// The text is still returned and set as the reason even when it is also registered as
		// derivable.
		if(EsquemaController.PatronVarAmpersand.matcher(razon).find())
			esquemaController.agregarDerivable("reason", razon);
		
		return razon;
		
	}
	
	private void procesarVisibilidad(JsonObject visibilityConfig) {
		
		String paginaDeFirma = esquemaController.parseParameters(visibilityConfig.get("signaturePage").getAsString());
		// When the value is "custom", the page comes from customPageNumber, which is also parsed.
		// Any other value is stored as the mode exactly as it stands.
		if(paginaDeFirma.equals("custom")) { // Es un numero
			paginaDeFirma = esquemaController.parseParameters(visibilityConfig.get("customPageNumber").getAsString());
		}
		ConfigFirmaPDF.getInstance().setModoFirmado(paginaDeFirma);
		
		if(visibilityConfig.get("coordinates") != null) {
			
			// A string such as "10, 20,30,40" becomes the JSON array [10,20,30,40].
			if(visibilityConfig.get("coordinates").isJsonPrimitive()) {
				
				// Asumo que estan separados por ","
				String coordinates = visibilityConfig.get("coordinates").getAsString();
				
				// A value that still holds an ampersand variable is deferred as derivable, and no
				// coordinates are set now.
				if(EsquemaController.PatronVarAmpersand.matcher(coordinates).find()) {
					esquemaController.agregarDerivable("coordinates", coordinates);
				}
				else {
					String coordinatesArray = esquemaController.parseParameters(coordinates);
					String[] stringArray = coordinatesArray.split(",");
					// Each piece is trimmed before parsing; a non-numeric piece makes
					// Integer.parseInt throw NumberFormatException.
					int[] intArray = Stream.of(stringArray).mapToInt( s -> Integer.parseInt(s.trim()) ).toArray();
				
					JsonElement jsonTree = new Gson().toJsonTree(intArray);
				
					ConfigFirmaPDF.getInstance().setCoordenadas(jsonTree.getAsJsonArray());
				}
			}
			else
				ConfigFirmaPDF.getInstance().setCoordenadas(visibilityConfig.get("coordinates").getAsJsonArray());
			
		}
		
		if(visibilityConfig.get("fontSize") != null) {
			
			int fontSize = visibilityConfig.get("fontSize").getAsInt();
			ConfigFirmaPDF.getInstance().setFontSize(fontSize);
			
		}
		
		if(visibilityConfig.get("font") != null) {
			
			String font = visibilityConfig.get("font").getAsString();
			ConfigFirmaPDF.getInstance().setFont(font);
			
		}
		
		if(visibilityConfig.get("signatureLocation") != null) {
			
			String signatureLocation = visibilityConfig.get("signatureLocation").getAsString();
			
			String ubicacionTexto = esquemaController.parseParameters(signatureLocation);

			// Maps the named position to an index from 0 to 5. For example, "upper-right" gives 2,
			// and an unknown name falls through to 5, the same as "lower-right".
			switch (ubicacionTexto) {
				case "upper-left":
					ConfigFirmaPDF.getInstance().setUbicacionFirma(0);
					break;
				case "upper-center":
					ConfigFirmaPDF.getInstance().setUbicacionFirma(1);
					break;
				case "upper-right":
					ConfigFirmaPDF.getInstance().setUbicacionFirma(2);
					break;
				case "lower-left":
					ConfigFirmaPDF.getInstance().setUbicacionFirma(3);
					break;
				case "lower-center":
					ConfigFirmaPDF.getInstance().setUbicacionFirma(4);
					break;
				case "lower-right":
				default:
					ConfigFirmaPDF.getInstance().setUbicacionFirma(5);
					break;
			}

		}
		
	}

	
	/**
	 * Enables the cloud certificate and starts the download worker; the outcome arrives later
	 * through habilitarCertificadoDescargado. getRutaCertNube depends on this call, since it reads
	 * the worker set here.
	 */
	public void configurarPathCertificado(String uri)
	{
		metodosDeFirma++;
		certLocation.add(Consola.OPCIONES_UBIC_CERT[3]);
		workerDescargaCert = WorkerDescargaCert.getInstance();
		workerDescargaCert.setURL(uri);
		workerDescargaCert.execute();
	}
	
	public int getMetodosDeFirma() {
		return metodosDeFirma;
	}

	public void agregarCertLocation(String ubicacion) {
		certLocation.add(ubicacion);
	}
	public String getAlmacenSeleccionado() {
		return (String) Consola.getInstance().getAlmacenSeleccionado();
	}
	
	public String getRutaCertNube() {
		return workerDescargaCert.getRutaCertNube();
	}

	/**
	 * Returns the list itself, so changes made by callers show up here.
	 */
	public List<String> getCertLocation() {
		return certLocation;
	}

	/**
	 * Matching is case-sensitive. {$SIGNER} becomes the subject DN, and {$DATE} becomes today's
	 * date written as day, "de", the Spanish month name, "de", year.
	 */
	public String replaceReservedWords(String razon, String subjectDN) {
		
		if(razon.contains("{$SIGNER}"))
			razon = razon.replace("{$SIGNER}", subjectDN);
		
		if(razon.contains("{$DATE}")) {

			  SimpleDateFormat formateador;
			  
			  formateador = new SimpleDateFormat("dd 'de' MMMM 'de' yyyy", new Locale("ES"));
			  String fecha = formateador.format(new Date());
			  
			  razon = razon.replace("{$DATE}", fecha);
			
		}

		return razon;
	}

	public void configurarMSCAPI() {
		//Si es Windows --> Habilitamos certificados en Windows
		if(CertController.getInstance().SO == 1){
			metodosDeFirma++;
			certLocation.add(Consola.OPCIONES_UBIC_CERT[2]);
		}
	}

	public void habilitarCertificadoLocal() {
		metodosDeFirma++;
		certLocation.add(Consola.OPCIONES_UBIC_CERT[1]);
	}

	public void agregarTokenHWUbicdeCert() {
		metodosDeFirma++;
		certLocation.add(Consola.OPCIONES_UBIC_CERT[0]);
		Consola.getInstance().agregarTokenHWUbicdeCert();
	}

	public void habilitarCertificadoDescargado(boolean descargadoOK) {
		if(descargadoOK)
			Consola.getInstance().setAlmacenSeleccionado(Consola.OPCIONES_UBIC_CERT[3]);
		else {
			// If the download was the only enabled source there is nothing to fall back on, so the
			// failure is reported as unrecoverable. Otherwise the cloud entry is removed both from
			// this list and from the console's stores.
			if (certLocation.size() == 1) { 
				String message = "Hubo un problema con la descarga de certificado, consulte con el administrador";
				Principal.getInstance().informarProblemaIrrecuperable(message, "Error de red");
			}
			else
			{
				certLocation.remove(Consola.OPCIONES_UBIC_CERT[3]);
				Consola.getInstance().quitarDeAlmacenes(Consola.OPCIONES_UBIC_CERT[3]);				
			}
		}
	}

	/**
	 * Notifies CertController first, then sets the flag that esExcluyenteTokenHard reports.
	 */
	public void setExcluyenteTokenHard() {
		
		CertController.getInstance().esExcluyenteTokenHard();
		excluyenteTokenHard = true;
	}
	
	public boolean esExcluyenteTokenHard() {
		return excluyenteTokenHard;
	}

	public void setFormValues(JsonElement jsonElement) {
		
		// A string value must contain "$" so that it is parsed into an object; an object value is
		// used directly. Any other value fails in getAsJsonObject.
		if(jsonElement.isJsonPrimitive()) {
			if(jsonElement.getAsString().contains("$"))
			jsonElement = esquemaController.parseToJsonObjectParameters(jsonElement.getAsString());
		}
		
		formValues = JSONUtils.asHashMap(jsonElement.getAsJsonObject());
	}
	
	public HashMap<String, String> getFormValues() {
		return formValues;
	}
	
	
}
