package ar.com.lorvetro.signarStandalone.entidades;

/**
 * Application phases. Each pairs a display name with the document state expected before the phase
 * and the state it leaves on completion.
 */
public enum EstadoApp {
	/**
	 * Here both the previous and the completed state are EN_ESPERA.
	 */
	INICIADA("En espera para descargar", EstadoDoc.EN_ESPERA, EstadoDoc.EN_ESPERA),
	EN_ESPERA("En espera para firmar", EstadoDoc.DESCARGANDO, EstadoDoc.DESCARGADO),
	FIRMANDO("Firmando", EstadoDoc.FIRMANDO, EstadoDoc.FIRMADO),
	SUBIENDO("Subiendo", EstadoDoc.SUBIENDO, EstadoDoc.SUBIDO);

	private String nombre;
	private EstadoDoc estadoPrevio;
	private EstadoDoc estadoCompleto;
	
	private EstadoApp(String nombre, EstadoDoc estadoPrevio, EstadoDoc estadoCompleto) {
		setNombre(nombre);
		setEstadoPrevio(estadoPrevio);
		setEstadoCompleto(estadoCompleto);
	}

	/**
	 * Returns the display text rather than the constant name.
	 */
	@Override
	public String toString() {
		return this.nombre;
	}

	/**
	 * @return the nombre
	 */
	public String getNombre() {
		return nombre;
	}

	/**
	 * @return the estadoPrevio
	 */
	public EstadoDoc getEstadoPrevio() {
		return estadoPrevio;
	}

	/**
	 * @param estadoPrevio the estadoPrevio to set
	 */
	public void setEstadoPrevio(EstadoDoc estadoPrevio) {
		this.estadoPrevio = estadoPrevio;
	}

	/**
	 * @return the estadoCompleto
	 */
	public EstadoDoc getEstadoCompleto() {
		return estadoCompleto;
	}

	/**
	 * @param estadoCompleto the estadoCompleto to set
	 */
	public void setEstadoCompleto(EstadoDoc estadoCompleto) {
		this.estadoCompleto = estadoCompleto;
	}

	/**
	 * @param nombre the nombre to set
	 */
	public void setNombre(String nombre) {
		this.nombre = nombre;
	}
}
