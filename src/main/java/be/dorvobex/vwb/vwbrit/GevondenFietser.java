/*
 * Holds one found member's fixed identity (name, barcode, federation, club), a selected flag and
 * registration fields that stay null until set. registerDeelname sets all four registration fields
 * in one call, while each setter changes one.
 */
package be.dorvobex.vwb.vwbrit;

/*
 *  Each instance represents one club member found, with the registration if there is one.
 */
public class GevondenFietser {

	/*
	 * data
	 */
	private boolean selected = false;
	
	private String lidnaam;
	private String barcode;
	private String federatieid;
	private int clubnr;
	private String clubnaam;
	/**
	 * Boxed Integer lets these registration fields stay null, meaning no registration value is
	 * set.
	 */
	private String inschrijfdt = null;
	private Integer tafelnr = null;
	private Integer afstand = null;
	private Integer rugnr = null;
	
	/*
	 * methods
	 */
	public GevondenFietser(String lidnaam, String barcode, String federatieid, int clubnr, String clubnaam) {
		this.lidnaam = lidnaam;
		this.barcode = barcode;
		this.federatieid = federatieid;
		this.clubnr = clubnr;
		this.clubnaam = clubnaam;
	}
	
	public boolean isSelected() {
		return selected;
	}
	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public String getLidnaam() {
		return lidnaam;
	}

	public String getBarcode() {
		return barcode;
	}

	@Override
	public String toString() {
		return String.format("lidnaam:%s, barcode:%s", lidnaam, barcode);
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

	public String getInschrijfdt() {
		return inschrijfdt;
	}

	public void setInschrijfdt(String inschrijfdt) {
		this.inschrijfdt = inschrijfdt;
	}

	public Integer getTafelnr() {
		return tafelnr;
	}

	public void setTafelnr(Integer tafelnr) {
		this.tafelnr = tafelnr;
	}

	public Integer getAfstand() {
		return afstand;
	}

	public void setAfstand(Integer afstand) {
		this.afstand = afstand;
	}

	public Integer getRugnr() {
		return rugnr;
	}

	public void setRugnr(Integer rugnr) {
		this.rugnr = rugnr;
	}

	public void registerDeelname(String inschrijfdt, Integer tafelnr, Integer afstand, Object rugnr) {
		this.inschrijfdt = inschrijfdt;
		this.tafelnr = tafelnr;
		this.afstand = afstand;
		// A non-null rugnr must be a String and is parsed, so "12" becomes 12. Non-numeric text
		// throws NumberFormatException, and any other type throws ClassCastException, after the
		// other three fields are already set.
		this.rugnr = rugnr==null?null:Integer.parseInt((String) rugnr);
	}
	
}
