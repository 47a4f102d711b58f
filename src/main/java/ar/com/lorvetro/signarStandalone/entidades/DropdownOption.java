package ar.com.lorvetro.signarStandalone.entidades;

/**
 * Opcion del desplegable, tal como la responde optionsUrl.
 */
public class DropdownOption {
	private String id;
	private String nombre;

	public String getId() {
		return id;
	}

	public String getNombre() {
		return nombre;
	}
}
