/*
 * Cell editor for the table's "Quitar" column. When a cell is clicked, the table asks for the
 * editor component and the row is recorded. The button's listener then stops editing and asks
 * Principal to remove the recorded row.
 */
package ar.com.lorvetro.signarStandalone.vistas;

import ar.com.lorvetro.signarestandalone.controladores.Principal;

import java.awt.Component;

import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JTable;

/**
 * Boton "Quitar" de la tabla: al pulsarlo termina la edicion y quita el documento de esa fila.
 */
public class ButtonEditor extends DefaultCellEditor {

	private static final long serialVersionUID = 1L;
	private final JButton button = new JButton("Quitar");
	private int fila;

	public ButtonEditor(JCheckBox checkBox, Principal principal) {
		super(checkBox);
		button.addActionListener(e -> {
			// Editing stops before the row is removed, so the table does not keep an editor open
			// on a row that no longer exists.
			fireEditingStopped();
			principal.removerFila(fila);
		});
	}

	@Override
	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
		fila = row;
		return button;
	}

	@Override
	public Object getCellEditorValue() {
		return null;
	}
}
