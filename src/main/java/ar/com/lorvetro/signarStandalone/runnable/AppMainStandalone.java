/*
 * Entry point that forwards the command-line arguments to Principal's singleton iniciar;
 * VERSION_NUMBER also feeds the footprint User-Agent header.
 */
package ar.com.lorvetro.signarStandalone.runnable;

import ar.com.lorvetro.signarestandalone.controladores.Principal;

public class AppMainStandalone {
	
	public static final String VERSION_NUMBER = "V2.14.0";
	public static final boolean TEST_DISABLE_UPLOAD = false;

	public static void main(String[] args) throws Exception {
		Principal.getInstance().iniciar(args);		
	}

}
