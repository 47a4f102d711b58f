package ar.com.lorvetro.signarStandalone.entidades;

/**
 * Estados por los que pasa un documento, desde que se carga hasta que se sube firmado.
 */
public enum EstadoDoc {
	EN_ESPERA, CARGADO, DESCARGANDO, DESCARGADO, FIRMANDO, FIRMADO, SUBIENDO, SUBIDO, INVALIDO
}
