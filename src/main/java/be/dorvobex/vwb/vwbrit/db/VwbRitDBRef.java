/*
 * Reads rider and club data from the reference database; each method binds its arguments to one
 * fixed query through fetch, which fills a map from the first row, or fetchAll, which appends all
 * rows to a list. Rider queries inner-join vwbrit_fietser to vwbrit_club on both federation id and
 * club number, so a rider with no matching club row is never returned.
 */
package be.dorvobex.vwb.vwbrit.db;

import java.util.ArrayList;
import java.util.Map;

public class VwbRitDBRef extends VwbRitDB {

    public VwbRitDBRef(String dbFileName) {
        super(dbFileName);
    }

    public boolean getFietserByBarcode(String barcode, Map<String, Object> fietser) {
        return fetch("select f.lidnr, f.lidnaam, f.federatieid, f.barcode, c.clubnr, c.clubnaam, f.geslacht, f.geboortedatum from vwbrit_fietser f join vwbrit_club c on c.clubfederatieid=f.federatieid and c.clubnr=f.clubnr where f.barcode=?",
                new Object[] {barcode}, fietser);
    }

    /**
     * Matches only federatieid VWB or WBV, while the lookup by member number below accepts VWB
     * only.
     */
    public boolean getFietserByRRNR(String rrnr, Map<String, Object> fietser) {
        return fetch("select f.lidnr, f.lidnaam, f.federatieid, f.barcode, c.clubnr, c.clubnaam, f.geslacht, f.geboortedatum from vwbrit_fietser f join vwbrit_club c on c.clubfederatieid=f.federatieid and c.clubnr=f.clubnr where f.federatieid in ('VWB', 'WBV') and f.rrnr=?",
                new Object[] {rrnr}, fietser);
    }

    /**
     * The caller supplies any wildcards; for example, "Jan%" matches names starting with Jan, and
     * a plain name matches only that name.
     */
    public boolean getFietsersByName(String lidnaam, ArrayList<Map<String, Object>> fietsers) {
        return fetchAll("select f.lidnaam, f.federatieid, f.barcode, c.clubnaam from vwbrit_fietser f join vwbrit_club c on c.clubfederatieid=f.federatieid and c.clubnr=f.clubnr where f.lidnaam like ? order by lidnaam",
                new Object[] {lidnaam}, fietsers);
    }

    /**
     * On success the value sits in param under the key "paramvalue".
     */
    public boolean getVWBLedenSyncVersion(Map<String, Object> param) {
        return fetch("select paramvalue from vwbrit_parameter where paramname='VWBLeden-sync-last'", null, param);
    }

    public boolean getFietserByLidNr(String lidnr, Map<String, Object> fietser) {
        return fetch("select f.lidnr, f.lidnaam, f.federatieid, f.barcode, c.clubnr, c.clubnaam, f.geslacht, f.geboortedatum from vwbrit_fietser f join vwbrit_club c on c.clubfederatieid=f.federatieid and c.clubnr=f.clubnr where f.federatieid='VWB' and f.lidnr=?",
                new Object[] {lidnr}, fietser);
    }

    /**
     * Clubs with a null or empty name are left out.
     */
    public boolean getClubsAll(ArrayList<Map<String, Object>> clubs) {
        return fetchAll("select clubfederatieid, clubnr, clubnaam from vwbrit_club where clubnaam is not null and clubnaam != '' order by clubnaam",
                null, clubs);
    }

    /**
     * Unlike getClubsAll, this does not exclude empty names, so a pattern such as "%" also returns
     * clubs named "".
     */
    public boolean getClubsFiltered(String clubFilter, ArrayList<Map<String, Object>> clubs) {
        return fetchAll("select clubfederatieid, clubnr, clubnaam from vwbrit_club where clubnaam is not null and clubnaam like ? order by clubnaam",
                new Object[] {clubFilter}, clubs);
    }

    /**
     * clubnr is boxed to Integer and bound with setInt; federatieid is bound as a string.
     */
    public boolean getFietsersByClubNr(String federatieid, int clubnr, ArrayList<Map<String, Object>> fietsers) {
        return fetchAll("select f.lidnaam, f.barcode from vwbrit_fietser f join vwbrit_club c on c.clubfederatieid=f.federatieid and c.clubnr=f.clubnr where f.federatieid=? and f.clubnr=? order by lidnaam",
                new Object[] {federatieid, clubnr}, fietsers);
    }
}
