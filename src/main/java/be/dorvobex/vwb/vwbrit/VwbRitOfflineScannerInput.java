package be.dorvobex.vwb.vwbrit;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Dialog waar de input van de gescande id ingelezen wordt
 *
 */
public class VwbRitOfflineScannerInput extends JDialog {

	private static final long serialVersionUID = 7013687680160613195L;

	private static final Logger logger = LoggerFactory.getLogger(VwbRitOfflineScannerInput.class);

	/**
	 * Waar de ID van de scan binnenkomt
	 */
	final JTextField txtID = new JTextField();

	/**
	 * constructor
	 */
	public VwbRitOfflineScannerInput(JFrame parent) {

		setIconImage(Toolkit.getDefaultToolkit().getImage(getClass().getResource("/images/fiets.png")));
		setTitle("VwbRit offline scanner input");
		setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		setSize(550, 200);
		setLocationRelativeTo(parent);
		getContentPane().setLayout(new BorderLayout());

		JPanel pnlOverallContainer = new JPanel(new GridBagLayout());
		pnlOverallContainer.setBorder(new EmptyBorder(5, 5, 5, 5));
		getContentPane().add(pnlOverallContainer, BorderLayout.NORTH);

		GridBagLayout pnlContainerGBL = new GridBagLayout();
		pnlContainerGBL.columnWidths = new int[] { 0, 350 };
		// Column 1 takes all extra width, so the ID field can grow while the label keeps its size.
		pnlContainerGBL.columnWeights = new double[] { 0.0, 1.0, Double.MIN_VALUE };
		JPanel pnlContainer = new JPanel(pnlContainerGBL);
		GridBagConstraints pnlContainerGBC = new GridBagConstraints();
		pnlContainerGBC.anchor = GridBagConstraints.WEST;
		pnlContainerGBC.gridx = 0;
		pnlContainerGBC.gridy = 0;
		pnlOverallContainer.add(pnlContainer, pnlContainerGBC);

		// creatie van ID veld
		JLabel lblID = new JLabel("ID");
        lblID.setFont(UIManager.getFont("Label.font").deriveFont(24f));
		GridBagConstraints lblIDGBC = new GridBagConstraints();
		lblIDGBC.anchor = GridBagConstraints.EAST;
		lblIDGBC.insets = new Insets(0, 0, 0, 5);
		lblIDGBC.gridx = 0;
		lblIDGBC.gridy = 0;
		pnlContainer.add(lblID, lblIDGBC);
		txtID.setName("ID");
        txtID.setFont(UIManager.getFont("TextArea.font").deriveFont(24f));
		lblID.setLabelFor(txtID);
		txtID.setColumns(13);
		GridBagConstraints txtIDGBC = new GridBagConstraints();
		txtIDGBC.anchor = GridBagConstraints.WEST;
		txtIDGBC.gridx = 1;
		txtIDGBC.gridy = 0;
		pnlContainer.add(txtID, txtIDGBC);

		txtID.addFocusListener(new FocusAdapter() {

			@Override
			public void focusGained(FocusEvent e) {
				logger.info("{} field entered", e.getComponent().getName());
				txtID.setBackground(Color.green);
				super.focusGained(e);
			}

			@Override
			public void focusLost(FocusEvent e) {
				
				logger.info("{} field left with current value '{}' ({} chars)", e.getComponent().getName(), ((JTextField) e.getComponent()).getText(), ((JTextField) e.getComponent()).getText().length());
				if (e.getOppositeComponent() != null) {
					logger.debug("focus went to {}={}", e.getOppositeComponent().getClass().getName(), e.getOppositeComponent().getName());
					// If focus moves to the component named "StartScanning", it is pulled back so
					// scanned input keeps going into this field.
					if ("StartScanning".equals(e.getOppositeComponent().getName())) {
						e.getComponent().requestFocusInWindow();
					}
				} else {
					logger.debug("no opposite component");
				}
				txtID.setBackground(Color.white);
				// Any non-blank value closes the dialog when focus leaves, so getBarcode returns
				// without a button press. Whitespace alone keeps it open, and so does focus going
				// to "stop scanning", whose action then clears the field and closes the dialog.
				if (!txtID.getText().trim().isEmpty() && (e.getOppositeComponent() == null || !"cancel".equals(e.getOppositeComponent().getName()))) {
					setVisible(false);
				}
			}
		});

		JPanel pnlButtons = new JPanel();
		pnlButtons.setLayout(new FlowLayout(FlowLayout.LEFT));
		getContentPane().add(pnlButtons, BorderLayout.SOUTH);

		JButton cmdBewaar = new JButton("Bewaar");
		cmdBewaar.setName("bewaar");
		cmdBewaar.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				logger.debug("bewaar");
				// Only hides the dialog; getBarcode reads the value from txtID after setVisible
				// returns.
				setVisible(false);
			}
		});
		cmdBewaar.setActionCommand("OK");
		pnlButtons.add(cmdBewaar);
		// Enter triggers Bewaar, so input that ends with Enter closes the dialog.
		getRootPane().setDefaultButton(cmdBewaar);

		JButton cmdCancel = new JButton("stop scanning");
		cmdCancel.setName("cancel");
		cmdCancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Clearing the field is how cancel is signalled: getBarcode then returns "".
				txtID.setText("");
				setVisible(false);
			}
		});
		cmdCancel.setActionCommand("Cancel");
		pnlButtons.add(cmdCancel);

		// voorzie de ESC opties
		addEscapeListener(this);

	}

	public String getBarcode() {
		
		logger.info("starting");
		
		// maak het veld leeg en geef het de focus zodra het scherm getoond wordt
		SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
        		txtID.setText("");
        		txtID.requestFocusInWindow();
            }
        });
		
		// toon het scherm, de 'setVisible-statement' blokkeert tot dat er op BEWAAR / STOP SCANNING / KRUISJE
		// geklikt wordt, ESC ingedrukt wordt of een ID ingevuld werd
		setVisible(true);

		// lees de ingevoerde ID (leeg als geannuleerd werd met STOP SCANNING)
		String input = txtID.getText().trim();

		logger.info("done with ID '{}'", input);

		// Cleared so a later show never starts with the previous ID.
		txtID.setText("");

		return input;
		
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
		dialog.getRootPane().registerKeyboardAction(escListener, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
				JComponent.WHEN_IN_FOCUSED_WINDOW);
	}

}
