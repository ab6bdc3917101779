package be.dorvobex.vwb.vwbrit;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * adds a background color for the inschrijf tijd of riders who are already registered.
 *
 */
public class VwbRitIngeschrevenColor extends DefaultTableCellRenderer {
	/**
	 *  generated serial version UID
	 */
	private static final long serialVersionUID = -3317046288476270162L;

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int col) {
		JLabel lbl = (JLabel)super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, col);
		// Only unselected cells are recoloured; a cell without an inschrijf tijd gets the table's
		// own background back, since the renderer is shared by all rows.
		if (!isSelected)
			lbl.setBackground(lbl.getText().isEmpty() ? table.getBackground() : Color.orange);
		return lbl;
	}
}
