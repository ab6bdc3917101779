package be.dorvobex.vwb.vwbrit;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.util.Properties;

import javax.swing.InputVerifier;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.border.EmptyBorder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Modal dialog for the table number, the distance and three back-number switches. Values are
 * written into the given Properties only when OK is pressed.
 */
public class VwbRitOfflineScannerAlgemeneParameters extends JDialog implements ActionListener {
	/**
	 *  serial version for serializable 
	 */
	private static final long serialVersionUID = 6665781121299814004L;

	/*
	 *  slf4j logger
	 */
	private static final Logger logger = LoggerFactory.getLogger(VwbRitOfflineScannerAlgemeneParameters.class);

	
	/*
	 * data
	 */
	private boolean bOK = false;
	final JTextField txtTafelNr = new JTextField();
	final JTextField txtAfstand = new JTextField();
	JCheckBox optFederatieRugnrsGebruiken = new JCheckBox("Gebruik van rugnummers bij federatie (vwb/wbv/ntfu) deelnemers?");
	JCheckBox optDaglicentieRugnrsGebruiken = new JCheckBox(	"Gebruik van rugnummers bij daglicenties?");
	JCheckBox optRugNrPrefix66Gebruiken = new JCheckBox("Rugnr formaat 66xxxxxx gebruiken?");
	
	/*
	 * methods
	 */
	
	/**
	 * constructor
	 *
	 * @param parent starting dialog
	 */
	public VwbRitOfflineScannerAlgemeneParameters(JFrame parent) {
		// get the application bicycle image as icon
		setIconImage(Toolkit.getDefaultToolkit().getImage(getClass().getResource("/images/fiets.png")));
		// set the window title
		setTitle("VwbRit offline scanner Algemene Parameters");
		// make it modal
		setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
		// set the default close behavior
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		// set size
		setSize(550, 220);
		// center on parent
		setLocationRelativeTo(parent);
		
		// set the border layout manager
		getContentPane().setLayout(new BorderLayout());
		
		// create a panel to contain the visual elements using a gridbag layout and add it to the dialog
		JPanel pnlOverallContainer = new JPanel(new GridBagLayout());
		pnlOverallContainer.setBorder(new EmptyBorder(5, 5, 5, 5));
		getContentPane().add(pnlOverallContainer, BorderLayout.NORTH);
		
		// create a label for the tafelNr and constraints of where it should be placed inside the panel
		JLabel lblTafelNr = new JLabel("Tafel nr");
		GridBagConstraints lblTafelNrGBC = new GridBagConstraints();
		lblTafelNrGBC.anchor = GridBagConstraints.EAST;
		lblTafelNrGBC.insets = new Insets(0, 0, 0, 5);
		lblTafelNrGBC.gridx = 0;
		lblTafelNrGBC.gridy = 0;
		// add the label in the panel
		pnlOverallContainer.add(lblTafelNr, lblTafelNrGBC);

		// associate the label with the text field
		lblTafelNr.setLabelFor(txtTafelNr);
		// set column count to show 2 characters, but txtTafelnr will be left aligned
		txtTafelNr.setColumns(2);

		// put the text field to the right side of the label
		GridBagConstraints txtTafelNrGBC = new GridBagConstraints();
		txtTafelNrGBC.anchor = GridBagConstraints.WEST;
		txtTafelNrGBC.gridx = 1;
		txtTafelNrGBC.gridy = 0;
		// add the textfield in the panel
		pnlOverallContainer.add(txtTafelNr, txtTafelNrGBC);
		// attach the focus listener
		txtTafelNr.addFocusListener(new FocusListener() {
			// on focus select all
			public void focusGained(FocusEvent e){((JTextField) e.getComponent()).selectAll();}
			// on focus lost do nothing
			public void focusLost(FocusEvent e) {}
		});
		// attach input validator
		txtTafelNr.setInputVerifier(new InputVerifier() {
			// Focus cannot leave the field, but for Cancel, until this returns true. OK runs it too.
			// Every failed check pops up an error dialog.
			public boolean verify(JComponent input) {
				final JTextField tf = (JTextField) input;
				Integer tafelNr;

				logger.trace("got tafelnr input '{}'", tf.getText());
				try {
					// Empty text fails here and gets the non-numeric message. So does a number
					// outside the int range.
					tafelNr = Integer.parseInt(tf.getText());
					// Zero and negative numbers are rejected. 1 is the smallest accepted table
					// number.
					if (tafelNr > 0)
						return true;
					
					JOptionPane.showMessageDialog(parent, "Het tafelnr moet groter dan nul zijn.", "Tafelnr te klein!", JOptionPane.ERROR_MESSAGE);
					
				} catch (NumberFormatException e) {
					// notify user of non numeric tafelnr text and return false
					JOptionPane.showMessageDialog(parent, "Het opgegeven tafelnr is niet numeriek en kan niet gebruikt worden.", "Tafelnr niet numeriek!", JOptionPane.ERROR_MESSAGE);
				}
				return false;
			};
		});

		// create a label for the afstand and constraints of where it should be placed inside the panel
		JLabel lblAfstand = new JLabel("Afstand (in km)");
		GridBagConstraints lblAfstandGBC = new GridBagConstraints();
		lblAfstandGBC.anchor = GridBagConstraints.EAST;
		lblAfstandGBC.insets = new Insets(0, 0, 0, 5);
		lblAfstandGBC.gridx = 0;
		lblAfstandGBC.gridy = 1;
		// add the label in the panel
		pnlOverallContainer.add(lblAfstand, lblAfstandGBC);

		// associate the label with the text field
		lblAfstand.setLabelFor(txtAfstand);
		// set column count to show 3 characters, but txtAfstand will be left aligned
		txtAfstand.setColumns(3);

		// put the text field to the right side of the label
		GridBagConstraints txtAfstandGBC = new GridBagConstraints();
		txtAfstandGBC.anchor = GridBagConstraints.WEST;
		txtAfstandGBC.gridx = 1;
		txtAfstandGBC.gridy = 1;
		// add the textfield in the panel
		pnlOverallContainer.add(txtAfstand, txtAfstandGBC);
		// attach the focus listener
		txtAfstand.addFocusListener(new FocusListener() {
			// on focus select all
			public void focusGained(FocusEvent e){((JTextField) e.getComponent()).selectAll();}
			// on focus lost do nothing
			public void focusLost(FocusEvent e) {}
		});
		
		// define the Federatie rugnrs gebruiken
		GridBagConstraints optFederatieRugnrsGebruikenGBC = new GridBagConstraints();
		optFederatieRugnrsGebruikenGBC.anchor = GridBagConstraints.WEST;
		optFederatieRugnrsGebruikenGBC.gridwidth = 2;
		optFederatieRugnrsGebruikenGBC.gridx = 0;
		// gridy jumps from 1 to 3. Row 2 holds no component, so GridBagLayout gives it no height.
		optFederatieRugnrsGebruikenGBC.gridy = 3;
		pnlOverallContainer.add(optFederatieRugnrsGebruiken, optFederatieRugnrsGebruikenGBC);
		optFederatieRugnrsGebruiken.setActionCommand("SwitchFederatieRugnrsGebruiken");
		optFederatieRugnrsGebruiken.addActionListener(this);
		
		// define the Daglicentie rugnrs gebruiken
		GridBagConstraints optDaglicentieRugnrsGebruikenGBC = new GridBagConstraints();
		optDaglicentieRugnrsGebruikenGBC.anchor = GridBagConstraints.WEST;
		optDaglicentieRugnrsGebruikenGBC.gridwidth = 2;
		optDaglicentieRugnrsGebruikenGBC.gridx = 0;
		optDaglicentieRugnrsGebruikenGBC.gridy = 4;
		pnlOverallContainer.add(optDaglicentieRugnrsGebruiken, optDaglicentieRugnrsGebruikenGBC);
		optDaglicentieRugnrsGebruiken.setActionCommand("SwitchDaglicentieRugnrsGebruiken");
		optDaglicentieRugnrsGebruiken.addActionListener(this);
		
		// define the RugNr prefix 66 gebruiken
		GridBagConstraints optRugNrPrefix66GebruikenGBC = new GridBagConstraints();
		optRugNrPrefix66GebruikenGBC.anchor = GridBagConstraints.WEST;
		optRugNrPrefix66GebruikenGBC.gridwidth = 2;
		optRugNrPrefix66GebruikenGBC.gridx = 0;
		optRugNrPrefix66GebruikenGBC.gridy = 5;
		pnlOverallContainer.add(optRugNrPrefix66Gebruiken, optRugNrPrefix66GebruikenGBC);
		optRugNrPrefix66Gebruiken.setToolTipText("De VWB gebruikt specifieke rugnummers van 8 cijfers waarvan de eerste 2 beginnen met 66 voor de herkenbaarheid die er na het scannen afgehaald worden.");
		
		// attach input validator
		txtAfstand.setInputVerifier(new InputVerifier() {
			// Same rules as the table number verifier: a positive int is required, and empty or
			// out-of-range text counts as non-numeric.
			public boolean verify(JComponent input) {
				final JTextField tf = (JTextField) input;
				Integer afstand;

				logger.trace("got afstand input '{}'", tf.getText());
				try {
					afstand = Integer.parseInt(tf.getText());
					if (afstand > 0)
						return true;
					
					JOptionPane.showMessageDialog(parent, "De afstand moet groter dan nul zijn.", "Afstand te klein!", JOptionPane.ERROR_MESSAGE);
					
				} catch (NumberFormatException e) {
					// notify user of non numeric afstand text and return false
					JOptionPane.showMessageDialog(parent, "De opgegeven afstand is niet numeriek en kan niet gebruikt worden.", "Afstand niet numeriek!", JOptionPane.ERROR_MESSAGE);
				}
				return false;
			};
		});

		// create a panel for the OK and Cancel buttons and add it to the dialog
		JPanel pnlButtons = new JPanel();
		// A left-aligned FlowLayout keeps OK first and Cancel after it.
		pnlButtons.setLayout(new FlowLayout(FlowLayout.LEFT));
		getContentPane().add(pnlButtons, BorderLayout.SOUTH);
		
		// create the OK button and it's action listener
		JButton cmdOK = new JButton("OK");
		cmdOK.setActionCommand("OK");
		cmdOK.addActionListener(this);
		// put it to the left side
		pnlButtons.add(cmdOK);
		// make this button the default when pressing the enter key
		getRootPane().setDefaultButton(cmdOK);

		// create the Cancel button and it's action listener
		JButton cmdCancel = new JButton("Cancel");
		cmdCancel.setActionCommand("Cancel");
		cmdCancel.addActionListener(this);
		// Cancel must work whatever the field with focus holds
		cmdCancel.setVerifyInputWhenFocusTarget(false);
		// put it to the right side
		pnlButtons.add(cmdCancel);
		
		// add the escape listener
		addEscapeListener(this);
	}
	
	/**
	 * show this modal dialog
	 */
	public boolean getAlgemeneParameters(Properties appProperties) {
		logger.info("starting");
		
		// pad the fields with the properties values if defined
		txtTafelNr.setText(appProperties.getProperty("TafelNr"));
		txtAfstand.setText(appProperties.getProperty("Afstand"));
		
		optFederatieRugnrsGebruiken.setSelected(Boolean.valueOf(appProperties.getProperty("FederatieRugnrsGebruiken", "false")));
		optDaglicentieRugnrsGebruiken.setSelected(Boolean.valueOf(appProperties.getProperty("DaglicentieRugnrsGebruiken", "false")));
		// Unlike the two switches above, the prefix 66 option defaults to true when the property
		// is absent.
		optRugNrPrefix66Gebruiken.setSelected(Boolean.valueOf(appProperties.getProperty("RugNrPrefix66Gebruiken", "true")));
		// depending on the rugnr setting being on either one of the two above switched on, enable or disable the prefix 66 option
		optRugNrPrefix66Gebruiken.setEnabled(optFederatieRugnrsGebruiken.isSelected() || optDaglicentieRugnrsGebruiken.isSelected());
		
		// do as modal dialog popup
		setVisible(true);
		
		// setVisible(true) blocks under APPLICATION_MODAL until OK, Cancel, Escape or the close
		// box ends the dialog. Only OK sets bOK.
		if (bOK) {
			// OK runs both input verifiers, so the text fields hold positive numbers here
			appProperties.put("TafelNr", txtTafelNr.getText());
			appProperties.put("Afstand", txtAfstand.getText());
			
			// Stored as the strings "true"/"false" so that Boolean.valueOf reads them back on the
			// next call.
			appProperties.put("FederatieRugnrsGebruiken", optFederatieRugnrsGebruiken.isSelected()?"true":"false");
			appProperties.put("DaglicentieRugnrsGebruiken", optDaglicentieRugnrsGebruiken.isSelected()?"true":"false");
			// The prefix 66 value is saved even when the option is disabled, so its last state
			// survives.
			appProperties.put("RugNrPrefix66Gebruiken", optRugNrPrefix66Gebruiken.isSelected()?"true":"false");
			
		}
		
		logger.info("done");
		
		return bOK;
	}
	
	/**
	 * listen to ESCAPE to close the dialog
	 * @param dialog where the escape listener should be added
	 */
	public void addEscapeListener(final JDialog dialog) {
		ActionListener escListener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {dialog.setVisible(false);}
		};

		// Escape only hides the dialog and leaves bOK untouched, so it acts as Cancel.
		// WHEN_IN_FOCUSED_WINDOW makes it work whichever child has focus.
		dialog.getRootPane().registerKeyboardAction(escListener, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		logger.debug("action {}", e);
		
		switch (e.getActionCommand()) {
		case "OK":
			// Enter and a click on OK skip the verifiers of fields that keep or never got focus,
			// so both are checked here; a failed check shows its message and keeps the dialog open.
			if (!txtTafelNr.getInputVerifier().verify(txtTafelNr) || !txtAfstand.getInputVerifier().verify(txtAfstand))
				break;
			// Set before hiding, because hiding releases the blocked setVisible(true) in
			// getAlgemeneParameters, which then reads bOK.
			bOK = true;
			setVisible(false);
			break;
		case "Cancel":
			setVisible(false);
			break;
		// Both switches share this branch. The prefix 66 option stays editable while at least one
		// of them is checked.
		case "SwitchFederatieRugnrsGebruiken":
		case "SwitchDaglicentieRugnrsGebruiken":
			optRugNrPrefix66Gebruiken.setEnabled(optFederatieRugnrsGebruiken.isSelected() || optDaglicentieRugnrsGebruiken.isSelected());
			break;
		default:
			// Reached by any component registered with this listener under an action command not
			// listed above.
			logger.error("unknown action '{}'", e.getActionCommand());
		}
		
	}
	
}
