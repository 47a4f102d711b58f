/*
 * Stand-in for the token and keystore library, which can't be had: one key entry of a keystore.
 */
package ar.com.gs.entidades;

import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.concurrent.TimeUnit;

public class Certificado {
	private final String alias;
	private final X509Certificate cert;
	private final PrivateKey key;
	private final Certificate[] certificateChain;

	public Certificado(String alias, X509Certificate cert, PrivateKey key, Certificate[] certificateChain) {
		this.alias = alias;
		this.cert = cert;
		this.key = key;
		this.certificateChain = certificateChain;
	}

	public String getAlias() {
		return alias;
	}

	public X509Certificate getCert() {
		return cert;
	}

	public PrivateKey getKey() {
		return key;
	}

	public Certificate[] getCertificateChain() {
		return certificateChain;
	}

	/** Whole days until the certificate expires; negative once it has. */
	public long getDiasAExpirar() {
		return TimeUnit.MILLISECONDS.toDays(cert.getNotAfter().getTime() - System.currentTimeMillis());
	}
}
