/*
 * A checked exception that carries only a message string to its caller.
 */
package ar.com.lorvetro.signarestandalone.controladores;

public class DriverNotFoundException extends Exception {

	private static final long serialVersionUID = -145355558206239566L;

	public DriverNotFoundException(String mensaje) {
		super(mensaje);
	}
}
