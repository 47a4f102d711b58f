/*
 * Where an image goes; ImageConfig defaults to Superpuesta.
 */
package ar.com.lorvetro.signarStandalone.entidades;

public enum ImagePosition {
    Superpuesta,
    Arriba,
    Abajo
}
