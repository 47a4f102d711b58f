/*
 * Keeps whether an image is used, its original path, its name and its ImagePosition. toJson writes
 * these four values to a JSON string, and clone builds a new instance with the same values.
 */
package ar.com.lorvetro.signarStandalone.entidades;

import kong.unirest.json.JSONObject;

public class ImageConfig {
	private boolean enabled;
	private String originalPath;
	private String name;
	private ImagePosition position;

	/**
	 * Defaults are disabled, empty path and name, and the Superpuesta position.
	 */
	public ImageConfig() { this.enabled = false; this.originalPath = ""; this.name = ""; this.position = ImagePosition.Superpuesta; }

	public ImageConfig(boolean enabled, String originalPath, String name, ImagePosition position) {
		this.enabled = enabled;
		this.originalPath = originalPath;
		this.name = name;
		this.position = position;
	}

	public boolean isEnabled() { return enabled; }
	public void setEnabled(boolean enabled) { this.enabled = enabled; }
	public String getOriginalPath() { return originalPath; }
	public void setOriginalPath(String originalPath) { this.originalPath = originalPath; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public ImagePosition getPosition() { return position; }
	public void setPosition(ImagePosition position) { this.position = position; }

	public String toJson() {
		return new JSONObject()
				.put("enabled", enabled)
				.put("originalPath", originalPath)
				.put("name", name)
				.put("position", position)
				.toString();
	}

	@Override
	public ImageConfig clone() {
		// The copy shares the two strings and the enum constant, which are immutable, so setting a
		// field on the copy leaves this instance unchanged.
		return new ImageConfig(enabled, originalPath, name, position);
	}
}
