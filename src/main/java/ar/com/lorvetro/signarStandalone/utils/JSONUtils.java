/*
 * Static Gson helpers for checking, parsing and converting JSON: text or a UTF-8 file to
 * JsonObject, arrays to string lists, objects to string maps, and back to text.
 */
package ar.com.lorvetro.signarStandalone.utils;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class JSONUtils {

	private static final Gson gson = new Gson();
	
    private JSONUtils() {}

	/**
	 * Gson returns null rather than throwing for a null or empty string, so those count as valid.
	 */
	public static boolean isJSONValid(String jsonInString) {
		try {
			gson.fromJson(jsonInString, Object.class);
			return true;
		} catch (JsonSyntaxException ex) {
			return false;
		}
	}

	public static JsonObject parsearJson(File jsonFile) {
		String fileString = null;
		try {
			// If reading fails, the error is printed, fileString stays null and the method returns
			// null.
			fileString = new String(Files.readAllBytes(Paths.get(jsonFile.getAbsolutePath())), StandardCharsets.UTF_8);
		} catch (IOException e) {
			e.printStackTrace();
		}
		JsonObject convertedObject = gson.fromJson(fileString, JsonObject.class);
		return convertedObject;
	}

	public static JsonObject parsearJson(String json) {
		// Text that is malformed or not a JSON object makes Gson throw JsonSyntaxException.
		JsonObject convertedObject = gson.fromJson(json, JsonObject.class);
		return convertedObject;
	}

	public static ArrayList<String> asArrayList(JsonArray fileList) {
		Type listType = new TypeToken<List<String>>() {
		}.getType();
		return gson.fromJson(fileList, listType);
	}

	public static HashMap<String, String> asHashMap(JsonObject jsonObject) {
		Type type = new TypeToken<HashMap<String, String>>() {
		}.getType();
		// A value that is a nested object or array cannot map to String and makes Gson throw.
		return gson.fromJson(jsonObject, type);
	}
	
	public static String toFullString(JsonObject jsonObject) {
		return gson.toJson(jsonObject);
	}
	
	/**
	 * Returns whichever element the text holds, so an array or primitive comes back as well as an
	 * object.
	 */
	public static JsonElement toJsonObject(String s) {
        JsonParser jp = new JsonParser();  
        JsonElement je = jp.parse(s);
        return je;
	}

}
