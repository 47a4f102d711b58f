/*
 * Loads and saves the signature-image settings, which are stored as JSON under one key in the
 * application properties, and keeps an image copy in step with the chosen original path.
 * getImageConfig must run before saveImageConfig, because saving compares the new path with the
 * config that getImageConfig read into stored.
 */
package ar.com.lorvetro.signarStandalone.vistas.controllers;

import ar.com.lorvetro.signarStandalone.entidades.ImageConfig;
import ar.com.lorvetro.signarStandalone.entidades.ImagePosition;
import ar.com.lorvetro.signarStandalone.utils.ConfigProperties;

import java.util.Properties;

import kong.unirest.json.JSONObject;

public class OpcionesFirmaController {

    private static OpcionesFirmaController instance;

	/**
	 * Config as last read from the properties; it is the baseline for deciding which image copy to
	 * create or remove.
	 */
	private ImageConfig stored;

    private OpcionesFirmaController(){    	 
    } 
      
    public static OpcionesFirmaController getInstance(){ 
        if(instance == null){ 
            synchronized(OpcionesFirmaController.class){ 
                if(instance == null){ 
                    instance = new OpcionesFirmaController() ; 
                } 
            }
        }
        return instance;
    }

	public void saveImageConfig(ImageConfig config) {
		Properties prop = new Properties();
		prop.setProperty("firmadorStandalone.imageConfig", config.toJson());
		String path = config.getOriginalPath();
		String storedPath = stored.getOriginalPath();
		// Example: with stored path "a.png" and new path "b.png", the copy under the stored name
		// is removed and b.png is copied under the new name. Equal paths leave the copy untouched.
		if (!path.isEmpty() && !path.equals(storedPath)) {
			if (!storedPath.isEmpty()) ConfigProperties.removeImageCopy(stored.getName());
			ConfigProperties.createImageCopy(path, config.getName());
		} 
		// Clearing the path removes the old copy and creates none.
		if (path.isEmpty() && !storedPath.isEmpty()) ConfigProperties.removeImageCopy(stored.getName());
		ConfigProperties.actualizarPropiedades(prop);
	}
	

	public ImageConfig getImageConfig() {
		Properties propiedades = ConfigProperties.getPropiedades();
		String data = (String) propiedades.get("firmadorStandalone.imageConfig");
		if (data == null) {
			stored = new ImageConfig();
		} else {
			JSONObject json = new JSONObject(data);
			
			stored = new ImageConfig(
				json.getBoolean("enabled"), 
				json.getString("originalPath"), 
				json.getString("name"), 
				ImagePosition.valueOf(json.getString("position")));
		}
		return stored.clone();
	}
}
