/*
 * Holds one club's federation id, number and name unchanged after construction.
 */
package be.dorvobex.vwb.vwbrit;

/**
 * impersonates a VwbRit.vwb_clubs DB record.
 *
 */
public class FilteredClub {

	/*
	 * data
	 */
	private String federatieid = null;
	private int clubnr;
	private String clubnaam;
	
	/*
	 * methods
	 */
	public FilteredClub(String federatieid, int clubnr, String clubnaam) {
		this.federatieid = federatieid;
		this.clubnr = clubnr;
		this.clubnaam = clubnaam;
	}

	@Override
	public String toString() {
		// A null federatieid throws NullPointerException here; name "Demo" with federatieid "VWB"
		// gives "Demo (vwb)".
		return clubnaam+" ("+federatieid.toLowerCase()+")";
	}

	public String getFederatieid() {
		return federatieid;
	}

	public int getClubnr() {
		return clubnr;
	}

	public String getClubnaam() {
		return clubnaam;
	}
	
}
