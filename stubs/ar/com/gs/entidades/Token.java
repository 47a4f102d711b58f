/*
 * Stand-in for the token and keystore library, which can't be had: a PKCS#11 token reached
 * through its SunPKCS11 provider.
 */
package ar.com.gs.entidades;

import java.security.Provider;

public class Token {
	private final Provider provider;

	public Token(Provider provider) {
		this.provider = provider;
	}

	/** The provider registers its KeyStore service only while its slot holds a token. */
	public boolean isConnected() {
		return provider.getService("KeyStore", "PKCS11") != null;
	}

	public Provider getProvider() {
		return provider;
	}
}
