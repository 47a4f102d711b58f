/*
 * Stand-in for the token and keystore library, which can't be had: what the program is told by
 * the token search.
 */
package ar.com.gs.controladores;

public interface TokenConectadoCallback {

	/** A token was connected; called on the event thread. */
	void tokenConectado();

	void informarProblemaIrrecuperable(String desc, String titulo);
}
