package be.dorvobex.vwb.vwbrit;

import be.dorvobex.vwb.vwbrit.db.VwbRitDBRT;
import be.dorvobex.vwb.vwbrit.db.VwbRitDBRef;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Dialog die toelaat om 1 of meer fietsers te selecteren.
 * <br>
 * Dit scherm wordt gebruikt door offline scanner.
 */
public class VwbRitOfflineScannerFietsers extends JDialog {

	private static final long serialVersionUID = -2490797477020245716L;

	private static final Logger logger = LoggerFactory.getLogger(VwbRitOfflineScannerFietsers.class);

	private JTable tblFietsers = null;
	/**
	 * Barcodes chosen by the user, filled only by the "schrijf in" button; null means "stop" was
	 * pressed. zoekFietserOpNaam returns this value once the dialog is hidden.
	 */
	private ArrayList<String> barcodes = null;
	private VwbRitDBRef dbRef = null;
	private VwbRitDBRT dbRT = null;

	/**
	 * Constructor (simpelweg de visuele weergave creeren)
	 */
	public VwbRitOfflineScannerFietsers(VwbRitOfflineScannerDialog parent, VwbRitDBRef dbRef, VwbRitDBRT dbRT) {

		this.dbRef = dbRef;
		this.dbRT = dbRT;

		setIconImage(Toolkit.getDefaultToolkit().getImage(getClass().getResource("/images/fiets.png")));
		setTitle("VwbRit offline scanner (federatie) fietsers");
		setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		setSize(800, 600);
		setLocationRelativeTo(parent);
		getContentPane().setLayout(new BorderLayout());

		JScrollPane pnlFietsersScroller = new JScrollPane();
		getContentPane().add(pnlFietsersScroller);

		tblFietsers = new JTable();
		tblFietsers.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		tblFietsers.setFillsViewportHeight(true);
		// The placeholder row is removed by setRowCount(0) in zoekFietserOpNaam before the dialog
		// is shown. The header names set the column count to 7.
		tblFietsers.setModel(new DefaultTableModel(
				new Object[][] { { null, null, null, null, null, null, null, null } },
				new String[] { "federatie", "barcode", "fietser naam", "clubnaam", "inschrijf tijd", "tafel", "afstand" }) {
			// getColumnClass indexes this array by column, so it must keep one entry per header
			// name.
			Class[] columnTypes = new Class[] { String.class, String.class, String.class, String.class, String.class,
					String.class, String.class };

			public Class getColumnClass(int columnIndex) {
				return columnTypes[columnIndex];
			}

			// Every cell is read-only, so the table is only used to select rows.
			boolean[] columnEditables = new boolean[] { false, false, false, false, false, false, false };

			public boolean isCellEditable(int row, int column) {
				return columnEditables[column];
			}
		});
		DefaultTableCellRenderer rightRenderer = new DefaultTableCellRenderer();
		rightRenderer.setHorizontalAlignment(SwingConstants.RIGHT);
		tblFietsers.getColumnModel().getColumn(0).setPreferredWidth(40);
		tblFietsers.getColumnModel().getColumn(0).setCellRenderer(new VwbRitFederatieColor());
		tblFietsers.getColumnModel().getColumn(1).setPreferredWidth(100);
		tblFietsers.getColumnModel().getColumn(2).setPreferredWidth(250);
		tblFietsers.getColumnModel().getColumn(3).setPreferredWidth(200);
		tblFietsers.getColumnModel().getColumn(4).setPreferredWidth(120);
		tblFietsers.getColumnModel().getColumn(4).setCellRenderer(new VwbRitIngeschrevenColor());
		tblFietsers.getColumnModel().getColumn(5).setPreferredWidth(20);
		tblFietsers.getColumnModel().getColumn(5).setCellRenderer(rightRenderer);
		tblFietsers.getColumnModel().getColumn(6).setPreferredWidth(30);
		tblFietsers.getColumnModel().getColumn(6).setCellRenderer(rightRenderer);

		pnlFietsersScroller.setViewportView(tblFietsers);

		JPanel pnlButtons = new JPanel();
		pnlButtons.setLayout(new FlowLayout(FlowLayout.LEFT));
		getContentPane().add(pnlButtons, BorderLayout.SOUTH);

		JButton cmdSchrijfIn = new JButton("schrijf geselecteerde fietsers in");
		cmdSchrijfIn.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				
				if (tblFietsers.getSelectedRows().length > 0) {
					barcodes = new ArrayList<>();
					for (int rowNo : tblFietsers.getSelectedRows()) {
						// View row indexes are used directly on the model, which holds while the
						// table has no sorter or filter. Column 1 holds the barcode.
						barcodes.add(tblFietsers.getModel().getValueAt(rowNo, 1).toString());
					}
					// The dialog is hidden, not disposed, so the blocking setVisible(true) in
					// zoekFietserOpNaam returns and the dialog can be shown again.
					setVisible(false);
				} else {
					JOptionPane.showMessageDialog(getContentPane(), 
							"Er zijn geen fietsers geselecteerd zodat ze ook niet kunnen ingeschreven worden.", "Geen fietsers geselecteerd",
							JOptionPane.ERROR_MESSAGE);
				}
				
			}
			
		});
		pnlButtons.add(cmdSchrijfIn);

		JButton cmdCancel = new JButton("stop");
		cmdCancel.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				// Null tells the caller that nothing should be registered.
				barcodes = null;
				setVisible(false);
			}

		});
		pnlButtons.add(cmdCancel);

		// maak het popup scherm
		JPopupMenu mnuTablePopup = new JPopupMenu();

		// maak het popup menu item 'toon club leden'
		JMenuItem mnuToonClubLeden = new JMenuItem();
		mnuToonClubLeden.setText("toon club leden");
		mnuToonClubLeden.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				mnuToonClubLeden(e);
			}

		});
		mnuTablePopup.add(mnuToonClubLeden);

		/*
		 * voeg het popup scherm toe
		 */
		tblFietsers.setComponentPopupMenu(mnuTablePopup);

		// voorzie de ESC opties
		addEscapeListener(this);

	}

	/**
	 * 
	 * zoek fietsers die voldoen aan bepaalde naam
	 * 
	 * geef een lijst van mogelijke barcodes terug (null als de gebruiker annuleert)
	 * 
	 */
	public ArrayList<String> zoekFietserOpNaam(String lidnaam) {

		logger.info("starting");

		// naam bevat kar(s)
		lidnaam = "%" + lidnaam + "%";

		// a new search starts without the selection of an earlier one
		barcodes = null;

		// maak de tabel met fietsers leeg
		((DefaultTableModel) tblFietsers.getModel()).setRowCount(0);

		// zoek de fietser(s)
		ArrayList<Map<String, Object>> fietsers = new ArrayList<Map<String, Object>>();
		// If the lookup fails the table stays empty, but the dialog is still shown.
		if (dbRef.getFietsersByName(lidnaam, fietsers)) {

			// zoek lijst van deelnemers en zet om naar Map<> versie
			ArrayList<Map<String, Object>> deelnemerRows = new ArrayList<Map<String, Object>>();
			HashMap<String, Map<String, Object>> deelnemersByBarcode = new HashMap<String, Map<String, Object>>();
			// If the participants cannot be read the map stays empty, and every rider is shown
			// without the registration columns.
			if (dbRT.getAlleDeelnemers(deelnemerRows, false)) {
				for (Map<String, Object> deelnemer : deelnemerRows) {
					// Keyed by barcode text. With duplicate barcodes the last participant read
					// wins.
					deelnemersByBarcode.put(deelnemer.get("barcode").toString(), deelnemer);
				}
			}

			// toon de lijst van gevonden fietsers in de overeenkomstige tabelrijen
			for (Map<String, Object> fietser : fietsers) {
				Map<String, Object> deelnemer = deelnemersByBarcode.get(fietser.get("barcode"));
				// A rider who is not yet registered fills only the first four columns;
				// registration time, table and distance stay empty.
				if (deelnemer == null) {
					((DefaultTableModel) tblFietsers.getModel()).addRow(new Object[] {
							fietser.get("federatieid"),
							fietser.get("barcode"),
							fietser.get("lidnaam"),
							fietser.get("clubnaam")
						});
				} else {
					((DefaultTableModel) tblFietsers.getModel()).addRow(new Object[] {
							fietser.get("federatieid"),
							fietser.get("barcode"),
							fietser.get("lidnaam"),
							fietser.get("clubnaam"),
							deelnemer.get("createdt"),
							deelnemer.get("tafelnr"),
							deelnemer.get("afstand")
						});
				}
			}

		}

		// toon het scherm, de 'setVisible-statement' blokkeert tot dat er op STOP / SCHRIJF IN / KRUISJE
		// geklikt wordt of ESC ingedrukt wordt
		setVisible(true);


		// klaar
		logger.info("done with barcodes {}", barcodes);
		// Null when cancelled with "stop", ESC or the window cross, otherwise the barcodes of the
		// selected rows in selection order.
		return barcodes;

	}

	/**
	 * 
	 * voorzie dat wanneer de ESCAPE toets ingedrukt wordt het scherm laat verdwijnen
	 * 
	 */
	public void addEscapeListener(final JDialog dialog) {
		ActionListener escListener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				dialog.setVisible(false);
			}
		};
		// WHEN_IN_FOCUSED_WINDOW makes ESC work whichever component has focus. It only hides the
		// dialog and leaves barcodes null, as zoekFietserOpNaam set it.
		dialog.getRootPane().registerKeyboardAction(escListener, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
				JComponent.WHEN_IN_FOCUSED_WINDOW);
	}
	
	/*
	 * toon van de geselecteerde fietsers de club
	 */
	protected void mnuToonClubLeden(ActionEvent event) {
		
		// de gebruiker moet een fietser aanduiden
		if (tblFietsers.getSelectedRowCount() > 0) {
			// With several rows selected, only the first selected row is used. Column 3 is the
			// club name.
			String clubnaam = tblFietsers.getModel().getValueAt(tblFietsers.getSelectedRow(), 3).toString();
			Map<String,Object> fietser = new HashMap<String,Object>();
			// Nothing is shown when the rider cannot be found by barcode.
			if (dbRef.getFietserByBarcode(tblFietsers.getModel().getValueAt(tblFietsers.getSelectedRow(), 1).toString(), fietser)) {
				JOptionPane.showMessageDialog(getContentPane(), clubnaam + " = clubnr " + fietser.get("clubnr"), "Club",
						JOptionPane.INFORMATION_MESSAGE);
			}
		} else {
			JOptionPane.showMessageDialog(getContentPane(), 
					"Er zijn geen fietsers geselecteerd zodat de club niet kan bepaald worden.", "Geen fieter(s) geselecteerd",
					JOptionPane.ERROR_MESSAGE);
		}
		
	}

}
