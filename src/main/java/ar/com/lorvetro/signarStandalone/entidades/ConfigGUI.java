/*
 * Declares ConfigGUI as an empty public class, with no fields or methods.
 */
package ar.com.lorvetro.signarStandalone.entidades;

public class ConfigGUI {
}
