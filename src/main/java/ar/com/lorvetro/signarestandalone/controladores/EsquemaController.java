/*
 * Loads a signed JSON configuration (the esquema), checks it, and hands its sections to the other
 * controllers. A caller sets the URL with setUrlEsquema, and the parameters with setParameters
 * where the esquema uses ${name} placeholders, before calling inicializar. inicializar reuses a
 * file cached under the user's home or downloads it, then checks an RSA signature and the expiry
 * before applying the headers, certificate, origin, destination, interface, template and form
 * sections. Parameter substitution and the derivables map are shared state that other controllers
 * read back through this singleton.
 */
package ar.com.lorvetro.signarestandalone.controladores;

import ar.com.lorvetro.signarStandalone.entidades.AdditionalField;
import ar.com.lorvetro.signarStandalone.entidades.ConfigFirmaPDF;
import ar.com.lorvetro.signarStandalone.entidades.Documento;
import ar.com.lorvetro.signarStandalone.entidades.DropdownOption;
import ar.com.lorvetro.signarStandalone.entidades.EstadoApp;
import ar.com.lorvetro.signarStandalone.utils.JSONUtils;
import ar.com.lorvetro.signarStandalone.vistas.Consola;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kong.unirest.GetRequest;
import kong.unirest.HttpResponse;
import kong.unirest.Unirest;

import org.bouncycastle.util.encoders.Hex;

public class EsquemaController {
	
	public static volatile EsquemaController esquemaController;
	
	/**
	 * Set by firmaEsquemaEsValida when templateVersion is "test", the case in which the signature
	 * and expiry checks are skipped.
	 */
	public static boolean ESQUEMA_EN_TEST = false;
	/**
	 * Set by inicializar when the template id is signar_02; nothing in this class sets it back to
	 * false.
	 */
	public static boolean ESQUEMA_RECIBOS_EMPLEADO = false;
	
	static final Pattern PatronVarPeso         = Pattern.compile("\\$\\{(\\w+)\\}");    //captura sin el $ sino unicamente el nombre de la variable, x ej. derivableweb
	/**
	 * Same shape as PatronVarPeso but for &{name}; parseDerivable uses it to fill keys from a
	 * document's additional field values.
	 */
	static final Pattern PatronVarAmpersand    = Pattern.compile("\\&\\{(\\w+)\\}");
	
	private OriginsController    originsController;
	private DestinationsController destinationsController;
	private ConfigFirmaController  configFirmaController;
	
	private File esquema;
	private String esquemaURL;
	private HashMap<String, String> sharedHeaders;
	private JsonObject parametros;
	/**
	 * Keys may carry a &{...} placeholder; derivablesContiene and getFullKeyDerivable match such
	 * keys by prefix.
	 */
	private HashMap<String,String> derivables = new HashMap<String, String>();
	private GuiController guiController;
	private AdditionalField additionalField;
	private String templateId;
	
	private String dn;
  private List<DropdownOption> dropdownOptions;
	private String selectedOption;
	
	private EsquemaController() {	}
	
	/**
	 * Double-checked locking: the volatile field lets other threads see a fully built instance
	 * without taking the lock on every call.
	 */
	public static EsquemaController  getInstance() {
		if (esquemaController == null) {
			synchronized (EsquemaController.class) {
				if (esquemaController == null) {
					esquemaController = new EsquemaController();
				}
			}
		}
		return esquemaController;
	}
	
	/**
	 * Order matters: the cached or downloaded file is parsed, and sections are applied only after
	 * a valid signature; otherwise the app reports an unrecoverable problem. A cached file is used
	 * as is, so the remote esquema at the same base URL is not fetched again while that file
	 * exists.
	 */
	public void inicializar() throws Exception {
		if (!existeEsquema())  descargarEsquema();
		
		JsonObject esquemaJson = JSONUtils.parsearJson(esquema);
	 
		boolean firmaValida = firmaEsquemaEsValida(esquemaJson);
		if (firmaValida) {
			JsonObject data = esquemaJson.getAsJsonObject("data");

			// Only the first element of the additionalFields array is read.
			if (data.get("additionalFields") != null ) {
				guiController = GuiController.getInstance();
				additionalField = new Gson().fromJson(data.get("additionalFields").getAsJsonArray().get(0), AdditionalField.class);
				guiController.procesarAdditionalFields(additionalField);
			}
		
			// interfaz is read here only for hideDocuments; the full interface is applied further
			// down.
			if (data.get("interfaz") != null) {
				JsonObject interfaz = data.getAsJsonObject("interfaz");
				if ( interfaz.get("hideDocuments") != null && interfaz.get("hideDocuments").getAsBoolean() == true)
					GuiController.getInstance().hideDocuments();
			}
			
		  // The shared headers become Unirest defaults, so requests made after this point carry
		  // them.
		  parseHeaders(data.getAsJsonObject("sharedHeaders"));
			// signatureType must be present, and only the value PDF triggers the PDF signature
			// setup.
			if (data.get("signatureType").getAsString().equals("PDF")) {
				configFirmaController = ConfigFirmaController.getInstance();
				configFirmaController.procesarFirmaPDF(data.getAsJsonObject("pdfSignatureConfig"));
			}
				
			if (data.get("certConfig") != null) {
				configFirmaController = ConfigFirmaController.getInstance();
				this.procesarCertConfig(data.getAsJsonObject("certConfig"));
			}
			
			if (data.get("fileOrigins") != null) {
				originsController = OriginsController.getInstance();
				originsController.procesarOrigenes(data.getAsJsonObject("fileOrigins"));
				
				// The table is loaded once the origins are known and before ejecutarOrigen may
				// start a download.
				Consola.getInstance().cargarTabla();
				this.ejecutarOrigen();
			}
			
			if (data.get("fileDestination") != null) {
				destinationsController = DestinationsController.getInstance();
				destinationsController.procesarDestinos(data.getAsJsonObject("fileDestination"));
			}
			
			if (data.get("interfaz") != null) {
				guiController = GuiController.getInstance();
				guiController.procesarInterfaz(data.getAsJsonObject("interfaz"));
			}
			
			// A template present here overwrites the test id set during the signature check.
			if (data.get("template") != null) {
				templateId = data.get("template").getAsJsonObject().get("id").getAsString();
				if (templateId.equals("signar_02")) {
					ESQUEMA_RECIBOS_EMPLEADO = true;
				}
			}
			
			if (data.get("formFields") != null) {
				ConfigFirmaController.getInstance().setFormValues(data.get("formFields").getAsJsonObject().get("values"));
			}
			
			Consola.getInstance().informarEsquemaCargado();
			
		}
		 else {
			Principal.getInstance().informarProblemaIrrecuperable("No se pudo verificar la autenticidad del esquema", "Error irrecuperable");
			}
	}
	
	/**
	 * Runs once: when sharedHeaders is already filled, later calls leave Unirest's defaults
	 * untouched. Each value containing ${name} is substituted from parametros, so parameters must
	 * be set first.
	 */
	private void parseHeaders(JsonObject data) {
		if (data == null) return;
		if (sharedHeaders == null) {
			sharedHeaders = JSONUtils.asHashMap(data);
			
			sharedHeaders.forEach((key, value) -> {
				String newValue = value;
				if (EsquemaController.PatronVarPeso.matcher(value).find()) {
					newValue = esquemaController.parseParameters(value);
				}
				Unirest.config().setDefaultHeader(key, newValue);
			});
		}
	}
  
	/**
	 * certificateLocation may be a JSON array or a string. An array becomes its JSON text, e.g.
	 * ["MSCAPI","ask"], which is then searched case-insensitively for keywords. Each keyword found
	 * enables one option, so that example enables both MSCAPI and local certificate selection.
	 * Only the exact text ["HWTOKEN"] takes the exclusive branch and returns early.
	 */
	private void procesarCertConfig(JsonObject certConfig) {
		String locationString = null;
		if (certConfig.get("certificateLocation").isJsonArray()) {
		    locationString = certConfig.get("certificateLocation").getAsJsonArray().toString(); 	
		} else {
			locationString = certConfig.get("certificateLocation").getAsString();
		}
		
		if (EsquemaController.PatronVarPeso.matcher(locationString).find()) {
			locationString = this.parseParameters(locationString);	
    }
		
		Boolean tokenOnly = locationString.equals("[\"HWTOKEN\"]");  // unicamente token de hardware
		if (tokenOnly) {
			configFirmaController.setExcluyenteTokenHard();
			return;	
		} 
		
		if (locationString.toLowerCase().contains("hwtoken")) {
			configFirmaController.agregarTokenHWUbicdeCert();
		}
	
		if (locationString.toLowerCase().contains("mscapi")) {
			configFirmaController.configurarMSCAPI();
		}
		
		if (locationString.toLowerCase().contains("ask")) {  //habilita para seleccionar directamente certificado local
			configFirmaController.habilitarCertificadoLocal();
		}
	
		// path only takes effect with a customPath whose substituted value is neither null nor
		// empty.
		if (locationString.toLowerCase().contains("path")) {
    	if (certConfig.get("customPath") != null) {
				String certConfigParsed = this.parseParameters(certConfig.get("customPath").getAsString());
				if ( certConfigParsed != null && !certConfigParsed.isEmpty() ) {
				  configFirmaController.configurarPathCertificado(this.parseParameters(certConfig.get("customPath").getAsString()));
			}  	
		}
		}
  }

	/**
	 * Returns true without checking when templateVersion is test. Otherwise it checks the base64
	 * signature with SHA256withRSA over the UTF-8 bytes of JSONUtils.toFullString(data), so that
	 * serialization must reproduce exactly the bytes that were signed. It then requires the
	 * template not to have expired. Any exception, including one from a missing field, ends in
	 * false.
	 */
	private boolean firmaEsquemaEsValida(JsonObject esquemaJson) {
		Boolean templateEnTest = esquemaJson.getAsJsonPrimitive("templateVersion").getAsString().equals("test");
		
		if (templateEnTest) {
			esquemaJson.getAsJsonObject("data").getAsJsonObject("template");
			ESQUEMA_EN_TEST     = templateEnTest;
			templateId = "test_001";
			return true;  //saltear validacion de firma de esquema
		}
		
		JsonObject data   =  esquemaJson.getAsJsonObject("data");
		JsonPrimitive signature =  esquemaJson.getAsJsonPrimitive("signature");
		try {
		  
			PublicKey pubKey = cargarPubKey();
			
			Signature publicSignature = Signature.getInstance("SHA256withRSA");
		  publicSignature.initVerify(pubKey);
		  
		  publicSignature.update(JSONUtils.toFullString(data).getBytes(Charset.forName("UTF-8")));
		  
		  byte[] signatureBytes = Base64.getDecoder().decode(signature.getAsString());
		 
		  boolean resultado = publicSignature.verify(signatureBytes);
			System.out.println(JSONUtils.toFullString(data));
		  
			if (!resultado)
			  return false;
		  
			return chequearExpiration(data.getAsJsonObject("template"));
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return false;
	}
	
	/**
	 * expiration is epoch milliseconds stored as a string; the esquema still counts as valid at
	 * exactly that instant.
	 */
	private boolean chequearExpiration(JsonObject template) {
	  
		if (System.currentTimeMillis() <= Long.parseLong(template.get("expiration").getAsString()))
			return true;
		return false;
	}

	/**
	 * Reads the bundled /firma/pkey.pub resource as base64 text and decodes it as an X.509
	 * SubjectPublicKeyInfo RSA key.
	 */
	private PublicKey cargarPubKey() throws IOException, URISyntaxException, NoSuchAlgorithmException, InvalidKeySpecException {
	  
	  final InputStream is = EsquemaController.class.getResourceAsStream("/firma/pkey.pub"); 

		String pubKeyString = new BufferedReader(new InputStreamReader(is))
			   .lines()
			   .collect(Collectors.joining("\n"));
		
		byte[] publicBytes = Base64.getDecoder().decode(pubKeyString);
		KeyFactory keyFactory = KeyFactory.getInstance("RSA");
		return keyFactory.generatePublic(new X509EncodedKeySpec(publicBytes));
		
	}

	/**
	 * Only a 200 response is saved: the body is written to the path from getLocalAbsolutePath and
	 * esquema is pointed at that file. Any other status leaves esquema as it was.
	 */
	private void descargarEsquema() throws Exception{  
		GetRequest request = Unirest.get(esquemaURL);
		
	  System.out.println("preparing 'GET' request to URL : " + request.getUrl());
		HttpResponse<byte[]> response = request.asBytes();   
		
		System.out.println(response.getStatus());
		if (response.getStatus() == 200) {
			// This is the directory that getLocalAbsolutePath builds its path in, so the file
			// write below needs it to exist.
			String dirName = System.getProperty("user.home") + File.separator + ".lorvetro";
			File theDir = new File(dirName);
			// if the directory does not exist, create it
			if (!theDir.exists()) {
				System.out.println("creating directory: " + dirName);
				
			  try{
					theDir.mkdir();
				} catch(Exception e){
					e.printStackTrace();
				}	
			}
	  
			File f = new File(getLocalAbsolutePath());
				 
			ReadableByteChannel rbc = Channels.newChannel(new ByteArrayInputStream(response.getBody()));		
		  
			try {
				FileOutputStream fos = new FileOutputStream(f);
				fos.getChannel().transferFrom(rbc, 0, 1 << 24);  //16777216 bytes = 16.7 MB
				fos.close();
				
				
				BufferedReader in = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(response.getBody())));
				String inputLine;
				StringBuffer responseFile = new StringBuffer();

				while ((inputLine = in.readLine()) != null) {
					responseFile.append(inputLine);
				}
				in.close();
				
				esquema = f;
				
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				throw new Exception("No se encontró el recurso web, no se puede continuar.");
			} catch (IOException e) {
				e.printStackTrace();
				throw new Exception("Hubo un problema descargando los datos del recurso.");
		  }
			
		}
	}
  
	/**
	 * Also sets esquema when the cached file is found, which is what lets inicializar skip the
	 * download.
	 */
	private boolean existeEsquema() throws UnsupportedEncodingException, NoSuchAlgorithmException {
		File f = new File(getLocalAbsolutePath());
		if (f.exists()) {
			esquema = f;
			return true;
		} else return false;
	}

	/**
	 * The query string is dropped before hashing, so URLs that differ only after ? share one cache
	 * file. The base is hashed with SHA-256 and hex-encoded into a 64-character name, giving
	 * ~/.lorvetro/<hex>.json.
	 */
	private String getLocalAbsolutePath() throws UnsupportedEncodingException, NoSuchAlgorithmException {
		String dir = System.getProperty("user.home");
		int index = esquemaURL.indexOf('?');
		String urlBase = esquemaURL.substring(0, index >= 0 ? index : esquemaURL.length());
		MessageDigest digest = MessageDigest.getInstance("SHA-256");
		byte[] hash = digest.digest(urlBase.getBytes(StandardCharsets.UTF_8));
		String sha256hex = new String(Hex.encode(hash));
		return dir + "/.lorvetro/" + sha256hex + ".json";
	}

	/**
	 * Builds a URL and a URI from the text only to validate it; if either step throws, the
	 * previous URL is kept.
	 */
	public void setUrlEsquema(String url) throws URISyntaxException, MalformedURLException {
			URL u = new URL(url);
			u.toURI();
			esquemaURL = url;
	}
	
	/**
	 * params may be a URL or JSON text. If it parses as a URL, the response body is fetched and
	 * used in its place; a MalformedURLException means the text is taken literally. Either way,
	 * the result must be well-formed JSON or an exception is thrown.
	 */
	public void setParameters(String params) throws Exception {  
	  
		try {
			URL url = new URL(params);
			params = Unirest.get(url.toString()).asString().getBody();
		} catch (MalformedURLException e) {
		}
		
		if (!(JSONUtils.isJSONValid(params)))	throw new Exception("Los parametros no coinciden con JSON bien formado");
		
		
		this.parametros = JSONUtils.parsearJson(params); 
	}

	//obtiene la variable (peso), la busca en JSON parametros y la retorna parseada as String
	public String parseParameters(String element) {
		// Each ${name} is replaced in every occurrence by its parameter: arrays become their JSON
		// text, other values their string form. For example, doc-${id} with {"id":"7"} gives
		// doc-7. The matcher scans the original text, so inserted values are not searched again,
		// and a JSON null value makes the whole result null.
		Matcher m = PatronVarPeso.matcher(element);
		String variable = "";
		
		while (m.find()) {
			variable =  m.group(0);
		  // Strips the ${ and the }: "${id}" has length 5, and substring(2, 4) is "id".
		  variable = variable.substring(2, variable.length()-1);

		  if (parametros.get(variable).isJsonArray()) {
		  	element = element.replace("${" + variable + "}", parametros.get(variable).getAsJsonArray().toString());
		 		continue;	
		  } 
				
		  if (parametros.get(variable).isJsonNull()) {
		  	return null;
		  }
		 	
		  element = element.replace("${" + variable + "}", parametros.get(variable).getAsString());
		}

		return element;
	}
	
	/**
	 * Uses the last placeholder found in element and returns that parameter as a JsonObject.
	 */
	public JsonObject parseToJsonObjectParameters(String element) {
		Matcher m = PatronVarPeso.matcher(element);
		String variable = "";
		
		while (m.find()) {
			variable =  m.group(0);
		  variable = variable.substring(2, variable.length()-1);

		}
		
		return parametros.get(variable).getAsJsonObject();
	}

	/**
	 * Unlike the two methods above, only the first placeholder is used, and its parameter is
	 * returned as a JsonArray.
	 */
	public JsonArray parseArrayParameters(String element) {
		Matcher m = PatronVarPeso.matcher(element);
		String variable = "";
		
		if (m.find()) {
			variable =  m.group(0);
		  variable = variable.substring(2, variable.length()-1);

		}
		
		return parametros.get(variable).getAsJsonArray();
		}
	
	/**
	 * Starts a download only when the origin method is DESCARGA_DE_ORIGEN; originsController must
	 * already have been set from the fileOrigins section.
	 */
	public void ejecutarOrigen() {
		if (originsController.getMetodoEjecucion() == OriginsController.DESCARGA_DE_ORIGEN) originsController.iniciarDescarga();
	}
	
	public ConfigFirmaPDF  getConfigFirma() {
		return ConfigFirmaPDF.getInstance();
	}
	
	/**
	 * The app state is switched to SUBIENDO before the upload starts; destinationsController comes
	 * from the fileDestination section.
	 */
	public void finFirmado() {
		Principal.getInstance().setEstadoApp(EstadoApp.SUBIENDO);
		destinationsController.iniciarSubida();
	}

	public HashMap<String, String> getDefaultHeaders() {
		return Principal.getInstance().defaultHeaders;
	}
  
	public void agregarDerivable(String clave, String valor) {
		this.derivables.put(clave, valor);
	}
		
	public HashMap<String,String> getDerivables() {
	  return this.derivables; 
	}
	
	/**
	 * A key containing & matches any stored key that starts with it; without & an exact match is
	 * needed.
	 */
	public boolean derivablesContiene(String clave) {
		if (clave.contains("&")) {
			for(String derivableClave: derivables.keySet()) {
				if (derivableClave.startsWith(clave))
					return true;
			}
		}
		return this.derivables.containsKey(clave);
	}
	
	public String getDerivable(String clave) {
		return this.derivables.get(clave);
	}
	
	/**
	 * The document's chosen additional field names an entry in the esquema's additionalFields
	 * values. Every key of that entry's set object is substituted from parametros and stored on
	 * the document. For example, set {"k":"${x}"} with x=5 stores k=5.
	 */
	public void calcularDerivables(Documento doc) {
		String afDelDoc = doc.getAdditionalField();
		if (afDelDoc == null)	return;
		JsonObject opcionesCampos = additionalField.getValues().get(afDelDoc).getAsJsonObject();
		Set<String> keys = opcionesCampos.get("set").getAsJsonObject().keySet();
		for (String key:keys) { 
		  String cleanValue = parseParameters( opcionesCampos.get("set").getAsJsonObject().get(key).getAsString() );
		  doc.addAdditionalFieldValues( key, cleanValue ); 
		}
		System.out.println();
	}
	
	/**
	 * Replaces the last &{name} in key with its value from additionalFieldValues; for example,
	 * out/&{tipo} with tipo=B gives out/B.
	 */
	public String parseDerivable(String key, HashMap<String, String> additionalFieldValues) {
		Matcher m = PatronVarAmpersand.matcher(key);
		String variable = "";
		
		while (m.find()) {
		  variable =  m.group(0);
		  variable = variable.substring(2, variable.length()-1);
		}
	  
	  return key.replace("&{"+variable+"}", additionalFieldValues.get(variable));
	  
	}

	/**
	 * Same prefix rule as derivablesContiene, but returns the stored key it found, or clave
	 * unchanged.
	 */
	public String getFullKeyDerivable(String clave) {
		if (clave.contains("&")) {
			for(String derivableClave: derivables.keySet()) {
				if (derivableClave.startsWith(clave))
					return derivableClave;
			}
		}
		return clave;
	}

	public String getTemplateId() {
		return templateId;
	}
	
	public void setDn(String dn) {
		this.dn = dn;	
	}
	
	public String getDn() {
		return dn;
	}

	public void setDropdownOptions(List<DropdownOption> options) {
		this.dropdownOptions = options;
	}

	public void setSelectedOption(String option) {
		this.selectedOption = option;
	}
  
  /**
   * selectedOption holds a display name; the id of the option with that name is returned, and
   * get() throws if no option matches.
   */
  public String getSelectedOption() {
    // from the dropdownOptions, find the option by nombre and return id
    return dropdownOptions.stream()
      .filter(opt -> opt.getNombre().equals(selectedOption))
			.findFirst().get().getId();
  }

	/**
	 * signar_03 reads the accion parameter: habilitacion gives altaOr and any other value gives
	 * bajaOr. signar_04 gives altaCert, and other template ids give null.
	 */
	public String tryGetTipoActa() {
		if (templateId.equals("signar_03")) {				
			String accion = this.parseParameters("${accion}");
			if ("habilitacion".equals(accion)) {
				return "altaOr";
			} else {
				return "bajaOr";
			}
		} else if (templateId.equals("signar_04")) {
			return "altaCert";
		}
		return null;
	}

}
