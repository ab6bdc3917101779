package be.dorvobex.vwb.vwbrit;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * adds a defined background color for the VWB, NTFU, WBV and geen entries.
 *
 */
public class VwbRitFederatieColor extends DefaultTableCellRenderer {
	/**
	 *  generated serial version UID
	 */
	private static final long serialVersionUID = 8358693811302453118L;

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int col) {
		JLabel lbl = (JLabel)super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, col);
		// Only unselected cells are recoloured, so selected cells keep the table's selection
		// colour. Matching is exact and case-sensitive, so "vwb" gets no colour: any other value
		// gets the table's own background back, since the renderer is shared by all rows.
		if (!isSelected)
			switch (lbl.getText()) {
				case "VWB" 	 : lbl.setBackground(Color.yellow); break;
				case "WBV" 	 : lbl.setBackground(Color.green); break;
				case "NTFU"	 : lbl.setBackground(Color.cyan); break;
				case "geen"	 : lbl.setBackground(Color.red);break;
				default		 : lbl.setBackground(table.getBackground());
			}
		return lbl;
	}
}
