/*
 * Draws table cells as centered check boxes; the same instance is reused for every cell and is set
 * again on each call.
 */
package ar.com.lorvetro.signarStandalone.vistas;

import java.awt.Component;

import javax.swing.JCheckBox;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.TableCellRenderer;

/**
 * Muestra las celdas Boolean como casillas de verificacion.
 */
public class CheckBoxCellRenderer extends JCheckBox implements TableCellRenderer {

	private static final long serialVersionUID = 1L;

	public CheckBoxCellRenderer() {
		setHorizontalAlignment(SwingConstants.CENTER);
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
			int row, int column) {
		// Only Boolean.TRUE ticks the box; null, false or any other value shows it unticked.
		setSelected(Boolean.TRUE.equals(value));
		return this;
	}
}
