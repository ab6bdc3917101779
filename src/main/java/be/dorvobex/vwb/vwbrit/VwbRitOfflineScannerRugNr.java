package be.dorvobex.vwb.vwbrit;

import javax.swing.JFrame;

/**
 * Dialog waar het rugnr van de zonet bewaarde deelnemer ingelezen wordt
 *
 */
public class VwbRitOfflineScannerRugNr extends VwbRitOfflineScannerInput {

	private static final long serialVersionUID = -5127338460249152374L;

	/**
	 * constructor
	 */
	public VwbRitOfflineScannerRugNr(JFrame parent) {
		super(parent);
		setTitle("VwbRit offline scanner rugnr");
	}

}
