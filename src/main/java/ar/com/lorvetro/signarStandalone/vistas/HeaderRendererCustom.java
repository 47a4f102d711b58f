/*
 * Check-box header for the additional-field column that also listens for clicks on the whole
 * header. A click on a column that uses this renderer toggles the box and applies the new state to
 * every document of Principal through GuiController.setAdditionalField. It then repaints the
 * header and refreshes the table, so the header box and the row cells both show the new value.
 */
package ar.com.lorvetro.signarStandalone.vistas;

import ar.com.lorvetro.signarStandalone.entidades.Documento;
import ar.com.lorvetro.signarestandalone.controladores.GuiController;
import ar.com.lorvetro.signarestandalone.controladores.Principal;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JCheckBox;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;

/**
 * Encabezado con casilla de la columna del campo adicional: al pulsarlo marca o desmarca ese campo
 * en todos los documentos. Arranca marcado, como los documentos con el valor por defecto.
 */
public class HeaderRendererCustom extends JCheckBox implements TableCellRenderer {

	private static final long serialVersionUID = 1L;

	public HeaderRendererCustom(JTableHeader header, Principal principal) {
		setSelected(true);
		setHorizontalAlignment(SwingConstants.CENTER);
		header.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				int columna = header.columnAtPoint(e.getPoint());
				// The listener sits on the shared header, so clicks outside any column (index -1)
				// or on columns with other renderers are ignored.
				if (columna < 0 || header.getColumnModel().getColumn(columna).getHeaderRenderer() != HeaderRendererCustom.this) {
					return;
				}
				setSelected(!isSelected());
				for (Documento documento : principal.getDocumentos()) {
					GuiController.getInstance().setAdditionalField(documento, isSelected());
				}
				header.repaint();
				principal.getFrame().refrescarTabla();
			}
		});
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
			int row, int column) {
		setText(value == null ? "" : value.toString());
		return this;
	}
}
