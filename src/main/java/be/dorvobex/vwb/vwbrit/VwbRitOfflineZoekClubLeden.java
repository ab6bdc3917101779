/*
 * A modal dialog for choosing one club and then some of its members. The members are either handed
 * back to the caller as barcodes or removed as participants. zoekClubLeden fills the club combo
 * box and shows the dialog, which blocks while it is open. Picking a club loads that club's
 * members from dbRef and merges in any registration that dbRT holds under the same barcode. The
 * merged rows go into the observable clubFietsers list, which the table displays. The register
 * button, a double-click or the delete button hides the dialog, and zoekClubLeden then returns
 * whatever barcodes holds at that moment.
 */
package be.dorvobex.vwb.vwbrit;

import be.dorvobex.vwb.vwbrit.db.VwbRitDBRT;
import be.dorvobex.vwb.vwbrit.db.VwbRitDBRef;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;

import org.jdesktop.beansbinding.AutoBinding;
import org.jdesktop.beansbinding.BeanProperty;
import org.jdesktop.beansbinding.BindingGroup;
import org.jdesktop.observablecollections.ObservableCollections;
import org.jdesktop.swingbinding.JTableBinding;
import org.jdesktop.swingbinding.SwingBindings;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VwbRitOfflineZoekClubLeden extends JDialog {
	private static final long serialVersionUID = 4268180625434906591L;

	private static final Logger logger = LoggerFactory.getLogger(VwbRitOfflineZoekClubLeden.class);

	/**
	 * Source of the club lists and club members; in this class it is only read.
	 */
	private VwbRitDBRef dbRef = null;
	/**
	 * Source of the participant rows; also used to delete a participant by barcode and to write a
	 * log entry.
	 */
	private VwbRitDBRT dbRT = null;
	/**
	 * Observable so that the table binding refreshes on every add and clear, with no need to
	 * rebuild the table model.
	 */
	private List<GevondenFietser> clubFietsers = ObservableCollections.observableList(new ArrayList<GevondenFietser>());
	/**
	 * Stays null until a member is chosen with the register button or a double-click. Closing with
	 * Escape therefore makes zoekClubLeden return null on a first showing.
	 */
	private ArrayList<String> barcodes = null;

	/**
	 * Component setup, column tuning and the Escape key must all be in place before zoekClubLeden
	 * calls setVisible.
	 */
	public VwbRitOfflineZoekClubLeden(Window owner, VwbRitDBRef dbRef, VwbRitDBRT dbRT) {
		super(owner);
		this.dbRef = dbRef;
		this.dbRT = dbRT;
		initComponents();
		// Must follow initComponents, because the table columns only exist once the binding group
		// has been bound.
		this.setTableProperties();
		addEscapeListener(this);
	}

	private void initComponents() {
		mnuTablePopup = new JPopupMenu();
		mnuSelectAllRows = new JMenuItem();
		mnuDeSelectAllRows = new JMenuItem();
		pnlZoekClubLeden = new JPanel();
		pnlContent = new JPanel();
		pnlInputs = new JPanel();
		lblClub = new JLabel();
		cboClubFilter = new JComboBox<>();
		txtClubNaam = new JTextField();
		cmdFilterClubs = new JButton();
		hSpacer1 = new JPanel(null);
		pnlClubFietserScroller = new JScrollPane();
		tblGevondenClubFietsers = new JTable();
		pnlButtons = new JPanel();
		cmdSchrijfIn = new JButton();
		cmdDeelnemersWissen = new JButton();

		// ======== mnuTablePopup ========
		{

			// ---- mnuSelectAllRows ----
			mnuSelectAllRows.setText("selecteer alle club leden");
			mnuSelectAllRows.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					mnuSelectAllRows(e);
				}
			});
			mnuTablePopup.add(mnuSelectAllRows);

			// ---- mnuDeSelectAllRows ----
			mnuDeSelectAllRows.setText("de-selecteer alle club leden");
			mnuDeSelectAllRows.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					mnuDeSelectAllRows(e);
				}
			});
			mnuTablePopup.add(mnuDeSelectAllRows);
		}

		// ======== this ========
		setTitle("zoek clubs en fietsers");
		// Any modality other than modeless makes setVisible(true) block until the dialog is
		// hidden. zoekClubLeden relies on that to read barcodes after the user acts.
		setModalityType(Dialog.ModalityType.DOCUMENT_MODAL);
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		setPreferredSize(new Dimension(750, 500));
		setName("ZoekClubFietsers");
		setMinimumSize(new Dimension(500, 250));
		Container contentPane = this.getContentPane();
		// The tiny trailing weight (1.0E-4) in each weight array takes up leftover space, so the
		// single real cell with weight 1.0 fills the whole dialog.
		contentPane.setLayout(new GridBagLayout());
		((GridBagLayout) contentPane.getLayout()).columnWidths = new int[] { 0, 0 };
		((GridBagLayout) contentPane.getLayout()).rowHeights = new int[] { 0, 0 };
		((GridBagLayout) contentPane.getLayout()).columnWeights = new double[] { 1.0, 1.0E-4 };
		((GridBagLayout) contentPane.getLayout()).rowWeights = new double[] { 1.0, 1.0E-4 };

		// ======== pnlZoekClubLeden ========
		{
			pnlZoekClubLeden.setBorder(new EmptyBorder(12, 12, 12, 12));
			pnlZoekClubLeden.setPreferredSize(new Dimension(800, 600));
			pnlZoekClubLeden.setMinimumSize(new Dimension(444, 500));
			pnlZoekClubLeden.setLayout(new BorderLayout());

			// ======== pnlContent ========
			{
				pnlContent.setLayout(new GridBagLayout());
				((GridBagLayout) pnlContent.getLayout()).columnWidths = new int[] { 0, 0 };
				((GridBagLayout) pnlContent.getLayout()).rowHeights = new int[] { 0, 0, 0, 0 };
				((GridBagLayout) pnlContent.getLayout()).columnWeights = new double[] { 1.0, 1.0E-4 };
				((GridBagLayout) pnlContent.getLayout()).rowWeights = new double[] { 0.0, 0.0, 1.0, 1.0E-4 };

				// ======== pnlInputs ========
				{
					pnlInputs.setLayout(new GridBagLayout());
					((GridBagLayout) pnlInputs.getLayout()).columnWidths = new int[] { 0, 0, 241, 0, 0 };
					((GridBagLayout) pnlInputs.getLayout()).rowHeights = new int[] { 0, 0 };
					((GridBagLayout) pnlInputs.getLayout()).columnWeights = new double[] { 0.0, 1.0, 0.0, 0.0, 1.0E-4 };
					((GridBagLayout) pnlInputs.getLayout()).rowWeights = new double[] { 0.0, 1.0E-4 };

					// ---- lblClub ----
					lblClub.setText("Club");
					pnlInputs.add(lblClub,
							new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
									GridBagConstraints.BOTH, new Insets(0, 0, 0, 5), 0, 0));

					// ---- cboClubFilter ----
					cboClubFilter.setMaximumRowCount(30);
					cboClubFilter.setToolTipText("federatie club lijst");
					// Fires twice when the selection moves: DESELECTED for the old club, which
					// clears the table, then SELECTED for the new one, which loads its members.
					cboClubFilter.addItemListener(new ItemListener() {
						@Override
						public void itemStateChanged(ItemEvent e) {
							cboClubFilterItemStateChanged(e);
						}
					});
					pnlInputs.add(cboClubFilter,
							new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
									GridBagConstraints.BOTH, new Insets(0, 0, 0, 5), 0, 0));
					pnlInputs.add(txtClubNaam,
							new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
									GridBagConstraints.BOTH, new Insets(0, 0, 0, 5), 0, 0));

					// ---- cmdFilterClubs ----
					cmdFilterClubs.setText("filter");
					cmdFilterClubs.setToolTipText("filter club lijst");
					cmdFilterClubs.addActionListener(new ActionListener() {
						@Override
						public void actionPerformed(ActionEvent e) {
							cmdFilterClubs(e);
						}
					});
					pnlInputs.add(cmdFilterClubs,
							new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
									GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
				}
				pnlContent.add(pnlInputs,
						new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
								GridBagConstraints.BOTH, new Insets(0, 0, 5, 0), 0, 0));

				// ---- hSpacer1 ----
				pnlContent.add(hSpacer1,
						new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
								GridBagConstraints.BOTH, new Insets(0, 0, 5, 0), 0, 0));

				// ======== pnlClubFietserScroller ========
				{
					// ---- tblGevondenClubFietsers ----
					tblGevondenClubFietsers.setToolTipText(
							"<html>Gebruik shift-klik en/of ctrl-klik om meerdere fietsers te selecteren.<br/>Een dubbel-klik kan ook.</html>");
					// The popup offers select-all and deselect-all, which feed the register and
					// delete buttons below.
					tblGevondenClubFietsers.setComponentPopupMenu(mnuTablePopup);
					tblGevondenClubFietsers.addMouseListener(new MouseAdapter() {
						@Override
						public void mouseClicked(MouseEvent e) {
							tblGevondenClubFietsersMouseClicked(e);
						}
					});
					pnlClubFietserScroller.setViewportView(tblGevondenClubFietsers);
				}
				pnlContent.add(pnlClubFietserScroller,
						new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
								GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
			}
			pnlZoekClubLeden.add(pnlContent, BorderLayout.CENTER);

			// ======== pnlButtons ========
			{
				pnlButtons.setBorder(new EmptyBorder(12, 0, 0, 0));
				pnlButtons.setPreferredSize(new Dimension(159, 44));
				pnlButtons.setMinimumSize(new Dimension(159, 44));
				pnlButtons.setLayout(new FlowLayout(FlowLayout.LEFT));

				// ---- cmdSchrijfIn ----
				cmdSchrijfIn.setText("schrijf geselecteerde fietsers in");
				cmdSchrijfIn.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						cmdSchrijfIn(e);
					}
				});
				pnlButtons.add(cmdSchrijfIn);

				// ---- cmdDeelnemersWissen ----
				cmdDeelnemersWissen.setText("wissen geselecteerde deelnemers");
				cmdDeelnemersWissen.setIconTextGap(2);
				cmdDeelnemersWissen.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						cmdDeelnemersWissen(e);
					}
				});
				pnlButtons.add(cmdDeelnemersWissen);
			}
			pnlZoekClubLeden.add(pnlButtons, BorderLayout.SOUTH);
		}
		contentPane.add(pnlZoekClubLeden,
				new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
						new Insets(0, 0, 0, 0), 0, 0));
		// pack runs first so the dialog has its real size before it is centred on the owner.
		pack();
		setLocationRelativeTo(getOwner());

		// The table binding reads the clubFietsers property through getClubFietsers by name, so
		// renaming that getter breaks the table. Column order sets the model indices the handlers
		// rely on: 0 barcode, 1 name, 2 registration time, 3 table, 4 distance, 5 race number.
		bindings = new BindingGroup();

		// Bindings for table
		JTableBinding<GevondenFietser, VwbRitOfflineZoekClubLeden, JTable> b = SwingBindings
				.createJTableBinding(AutoBinding.UpdateStrategy.READ_WRITE, this, BeanProperty.create("clubFietsers"),
						tblGevondenClubFietsers);
		// The table is read-only, so the READ_WRITE strategy never writes edits back into
		// GevondenFietser objects.
		b.setEditable(false);
		b.addColumnBinding(BeanProperty.<GevondenFietser, String>create("barcode")).setColumnName("barcode")
				.setColumnClass(String.class).setEditable(false);
		b.addColumnBinding(BeanProperty.<GevondenFietser, String>create("lidnaam")).setColumnName("fietser naam")
				.setColumnClass(String.class).setEditable(false);
		b.addColumnBinding(BeanProperty.<GevondenFietser, String>create("inschrijfdt")).setColumnName("inschrijf tijd")
				.setColumnClass(String.class).setEditable(false);
		b.addColumnBinding(BeanProperty.<GevondenFietser, Integer>create("tafelnr")).setColumnName("tafel")
				.setColumnClass(Integer.class).setEditable(false);
		b.addColumnBinding(BeanProperty.<GevondenFietser, Integer>create("afstand")).setColumnName("afstand")
				.setColumnClass(Integer.class).setEditable(false);
		b.addColumnBinding(BeanProperty.<GevondenFietser, Integer>create("rugnr")).setColumnName("rugnr")
				.setColumnClass(Integer.class).setEditable(false);
		bindings.addBinding(b);
		bindings.bind();
	}

	private JPopupMenu mnuTablePopup;
	private JMenuItem mnuSelectAllRows;
	private JMenuItem mnuDeSelectAllRows;
	private JPanel pnlZoekClubLeden;
	private JPanel pnlContent;
	private JPanel pnlInputs;
	private JLabel lblClub;
	private JComboBox<FilteredClub> cboClubFilter;
	private JTextField txtClubNaam;
	private JButton cmdFilterClubs;
	private JPanel hSpacer1;
	private JScrollPane pnlClubFietserScroller;
	private JTable tblGevondenClubFietsers;
	private JPanel pnlButtons;
	private JButton cmdSchrijfIn;
	private JButton cmdDeelnemersWissen;
	private BindingGroup bindings;


	/**
	 * Indices follow the column bindings. Column 2 (registration time) gets its own renderer, and
	 * column 5 (race number) keeps its default width.
	 */
	private void setTableProperties() {
		this.tblGevondenClubFietsers.getColumnModel().getColumn(0).setPreferredWidth(100);
		this.tblGevondenClubFietsers.getColumnModel().getColumn(1).setPreferredWidth(250);
		this.tblGevondenClubFietsers.getColumnModel().getColumn(2).setCellRenderer(new VwbRitIngeschrevenColor());
		this.tblGevondenClubFietsers.getColumnModel().getColumn(2).setPreferredWidth(120);
		this.tblGevondenClubFietsers.getColumnModel().getColumn(3).setPreferredWidth(30);
		this.tblGevondenClubFietsers.getColumnModel().getColumn(4).setPreferredWidth(20);
	}

	/**
	 * Blocks in setVisible until one of the handlers or Escape hides the dialog, then returns the
	 * chosen barcodes, or null if none were chosen.
	 */
	public ArrayList<String> zoekClubLeden() {
		ArrayList<Map<String, Object>> clubs = new ArrayList<Map<String, Object>>();
		// If the query reports failure, the combo box stays empty and the dialog still opens.
		if (dbRef.getClubsAll(clubs)) {
			logger.info("{} clubs gevonden", clubs.size());
			for (Map<String, Object> club : clubs) {
				// A missing clubfederatieid, clubnr or clubnaam would throw here, and clubnr must
				// be a decimal integer, e.g. "123" gives 123. Adding the first item to the empty
				// combo box selects it, which fires SELECTED and loads that club's members at
				// once.
				FilteredClub item = new FilteredClub(club.get("clubfederatieid").toString(),
						Integer.valueOf(club.get("clubnr").toString()), club.get("clubnaam").toString());
				this.cboClubFilter.addItem(item);
			}
		}
		// Returns only after the dialog is hidden.
		this.setVisible(true);

		logger.info("done with barcodes {}", barcodes);
		return barcodes;
	}

	/**
	 * Replaces the combo box contents with clubs matching the typed text; an empty field only
	 * shows a warning and leaves the list untouched.
	 */
	private void cmdFilterClubs(ActionEvent event) {
		if ((this.txtClubNaam.getText() != null) && !this.txtClubNaam.getText().isEmpty()) {
			// Removing the selected club fires DESELECTED, which clears the member table before
			// the new list arrives. If the query then fails, the combo box stays empty.
			this.cboClubFilter.removeAllItems();
			logger.debug("filtering clubs on '{}' ... ", txtClubNaam.getText());
			ArrayList<Map<String, Object>> clubs = new ArrayList<Map<String, Object>>();
			// The text is wrapped in % wildcards on both sides, e.g. "velo" is passed as "%velo%".
			// Adding the first result selects it and loads its members.
			if (dbRef.getClubsFiltered("%" + this.txtClubNaam.getText() + "%", clubs)) {
				logger.info("{} clubs gevonden met {} in de naam", clubs.size(), this.txtClubNaam.getText());
				for (Map<String, Object> club : clubs) {
					FilteredClub item = new FilteredClub(club.get("clubfederatieid").toString(),
							Integer.valueOf(club.get("clubnr").toString()), club.get("clubnaam").toString());
					this.cboClubFilter.addItem(item);
				}
			}
		} else {
			JOptionPane.showMessageDialog(this.getContentPane(),
					"De club naam (of een stuk ervan) moet opgegeven worden om te kunnen zoeken.",
					"Niets opgegeven", JOptionPane.WARNING_MESSAGE);
		}
	}

	/**
	 * Rebuilds clubFietsers for the newly selected club. Every member of the club becomes a row,
	 * and members already registered as participants also get their registration time, table,
	 * distance and race number.
	 */
	private void cboClubFilterItemStateChanged(ItemEvent event) {
		logger.debug("club list state changed {}", event);
		if (event.getStateChange() == ItemEvent.DESELECTED) {
			// Clearing through the getter empties the observable list, which empties the table.
			this.getClubFietsers().clear();
		} else if (event.getStateChange() == ItemEvent.SELECTED) {
			FilteredClub club = (FilteredClub) event.getItem();
			logger.info("selected club {}-{}", club.getFederatieid(), club.getClubnr());
			ArrayList<Map<String, Object>> fietsers = new ArrayList<Map<String, Object>>();
			// If the member query fails, nothing is added and the table stays empty after the
			// preceding DESELECTED clear.
			if (dbRef.getFietsersByClubNr(club.getFederatieid(), club.getClubnr(), fietsers)) {
				logger.info("{} fietsers gevonden van club {}", fietsers.size(), club.getClubnr());
				ArrayList<Map<String, Object>> deelnemerRows = new ArrayList<Map<String, Object>>();
				HashMap<String, Map<String, Object>> deelnemersByBarcode = new HashMap<String, Map<String, Object>>();
				// Participants are indexed by barcode so that each member is matched with one map
				// lookup. When several rows share a barcode the last one wins. If this query fails
				// the map stays empty and every member is shown unregistered.
				if (dbRT.getAlleDeelnemers(deelnemerRows, false)) {
					for (Map<String, Object> deelnemer : deelnemerRows) {
						deelnemersByBarcode.put(deelnemer.get("barcode").toString(), deelnemer);
					}
				}
				for (Map<String, Object> fietser : fietsers) {
					GevondenFietser item = new GevondenFietser(fietser.get("lidnaam").toString(),
							fietser.get("barcode").toString(), club.getFederatieid(), club.getClubnr(),
							club.getClubnaam());
					// Members with no participant row keep their unregistered fields; createdt,
					// tafelnr and afstand must be present and numeric where converted, or this
					// throws.
					Map<String, Object> deelnemer = deelnemersByBarcode.get(fietser.get("barcode"));
					if (deelnemer != null) {
						item.registerDeelname(deelnemer.get("createdt").toString(),
								Integer.valueOf(deelnemer.get("tafelnr").toString()),
								Integer.valueOf(deelnemer.get("afstand").toString()), deelnemer.get("rugnr"));
					}
					this.getClubFietsers().add(item);
				}
			}
		}
	}

	/**
	 * Exposes the live observable list that the table is bound to; callers that add or clear
	 * through it update the table directly.
	 */
	public List<GevondenFietser> getClubFietsers() {
		return clubFietsers;
	}

	/**
	 * Replaces the field that the table property reads from.
	 */
	public void setClubFietsers(ArrayList<GevondenFietser> clubFietsers) {
		this.clubFietsers = clubFietsers;
	}

	/**
	 * Escape hides the dialog but leaves barcodes unchanged, so it acts as a cancel that still
	 * ends the wait in zoekClubLeden.
	 */
	public void addEscapeListener(final JDialog dialog) {
		ActionListener escListener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				dialog.setVisible(false);
			}
		};
		dialog.getRootPane().registerKeyboardAction(escListener, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
				JComponent.WHEN_IN_FOCUSED_WINDOW);

	}

	/**
	 * Collects the barcode (model column 0) of every selected row, then hides the dialog so
	 * zoekClubLeden can return them. With nothing selected it shows an error and stays open.
	 */
	private void cmdSchrijfIn(ActionEvent e) {
		if (this.tblGevondenClubFietsers.getSelectedRows().length > 0) {
			barcodes = new ArrayList<String>();
			for (int rowNo : this.tblGevondenClubFietsers.getSelectedRows()) {
				// Selected row indices are passed straight to the model, which assumes view rows
				// and model rows line up, as they do with no sorting set.
				barcodes.add(this.tblGevondenClubFietsers.getModel().getValueAt(rowNo, 0).toString());
			}
			this.setVisible(false);
		} else {
			JOptionPane.showMessageDialog(this.getContentPane(),
					"Er zijn geen fietsers geselecteerd zodat ze ook niet ingeschreven kunnen worden.",
					"Geen fietsers geselecteerd", JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * After confirmation, deletes the participant registration for each selected barcode, one
	 * database call per row, and reports any row that fails. The dialog closes only if at least
	 * one delete succeeded.
	 */
	private void cmdDeelnemersWissen(ActionEvent e) {
		if (this.tblGevondenClubFietsers.getSelectedRowCount() > 0) {
			if (JOptionPane.showConfirmDialog(this.getContentPane(),
					String.format("Bent U zeker de %d geselecteerde te willen wissen?",
							this.tblGevondenClubFietsers.getSelectedRows().length),
					"Wis bevestiging", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
				int numDeleted = 0;
				for (int rowNo : this.tblGevondenClubFietsers.getSelectedRows()) {
					logger.info("te wissen barcode '{}'",
							this.tblGevondenClubFietsers.getModel().getValueAt(rowNo, 0));
					// A result greater than zero counts as deleted; zero or less shows an error
					// for that barcode and the loop carries on with the next row.
					if (dbRT.deleteSingleDeelnemerByBarcode(
							this.tblGevondenClubFietsers.getModel().getValueAt(rowNo, 0).toString()) > 0) {
						logger.info("deelnemer '{}' gewist",
								this.tblGevondenClubFietsers.getModel().getValueAt(rowNo, 0));
						// The log entry gets the message and the value in column 3, the table
						// number shown for that row.
						dbRT.addLog(
								String.format("deelnemer '%s' gewist",
										this.tblGevondenClubFietsers.getModel().getValueAt(rowNo, 0)),
								this.tblGevondenClubFietsers.getModel().getValueAt(rowNo, 3));
						numDeleted++;
					} else {
						JOptionPane.showMessageDialog(this.getContentPane(),
								String.format(
										"Deelnemer met barcode '%s' kon niet gewist worden. Zie logfile voor meer info.",
										this.tblGevondenClubFietsers.getModel().getValueAt(rowNo, 0)),
								"Wis probleem", JOptionPane.ERROR_MESSAGE);
					}
				}
				// barcodes is not set on this path, so the caller gets whatever it held before,
				// which is null on a first showing.
				if (numDeleted > 0) {
					JOptionPane.showMessageDialog(this.getContentPane(), "Geselecteerde deelnemer(s) gewist.");
					this.setVisible(false);
				} else {
					JOptionPane.showMessageDialog(this.getContentPane(), "Geen deelnemer(s) gewist.");
				}
			} else {
				JOptionPane.showMessageDialog(this.getContentPane(), "Geen deelnemer(s) gewist.");
			}
		} else {
			JOptionPane.showMessageDialog(this.getContentPane(),
					"Er zijn geen deelnemers geselecteerd zodat ze ook niet kunnen gewist worden.",
					"Geen deelnemer(s) geselecteerd", JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * A double-click chooses just the one row under the pointer as the result and closes the
	 * dialog.
	 */
	private void tblGevondenClubFietsersMouseClicked(MouseEvent event) {
		if (event.getClickCount() == 2) {
			JTable target = (JTable) event.getSource();
			barcodes = new ArrayList<String>();
			// Relies on the first click of the double-click having selected the row;
			// getSelectedRow returns the lowest selected index.
			barcodes.add(target.getModel().getValueAt(target.getSelectedRow(), 0).toString());
			this.setVisible(false);
		}
	}


	/**
	 * Selecting all rows lets the register or delete button act on every member of the club at
	 * once.
	 */
	private void mnuSelectAllRows(ActionEvent event) {
		this.tblGevondenClubFietsers.selectAll();
	}

	private void mnuDeSelectAllRows(ActionEvent event) {
		this.tblGevondenClubFietsers.clearSelection();
	}

}
