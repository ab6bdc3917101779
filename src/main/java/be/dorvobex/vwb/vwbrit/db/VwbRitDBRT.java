/*
 * Stores scanned participants in vwbrit_scan and messages in vwbrit_log, and can enrich
 * participant rows with rider and club data from a separate reference database. setDbRef must be
 * called before that enrichment reaches a row whose federatieid is not "geen", because dbRef is
 * null until then.
 */
package be.dorvobex.vwb.vwbrit.db;

import java.util.ArrayList;
import java.util.Map;

public class VwbRitDBRT extends VwbRitDB {

    private VwbRitDBRef dbRef = null;

    public VwbRitDBRT(String dbFileName) {
        super(dbFileName);
    }

    public int deleteSingleDeelnemerByBarcode(String barcode) {
        return dml("delete from vwbrit_scan where barcode=?", new Object[] {barcode});
    }

    public int deleteAlleDeelnemers() {
        return dml("delete from vwbrit_scan", null);
    }

    /**
     * rugnr is boxed to Long, which dml binds with setLong.
     */
    public int setDeelnemerRugNrByBarcode(long rugnr, String barcode) {
        return dml(
                "update vwbrit_scan set rugnr=? where barcode=?",
                new Object[] {rugnr, barcode});
    }

    /**
     * Values are taken from the map by key, and rugnr is not in the column list. With SQLite's
     * "insert or replace", a row that clashes with an existing unique key replaces that row
     * instead of failing.
     */
    public int addDeelnemer(Map<String,Object> deelnemer, String inptype) {
        return dml(
                "insert or replace into vwbrit_scan (barcode, federatieid, clubnr, tafelnr, afstand, createdt, inptype) values (?,?,?,?,?,?,?)",
                new Object[]{deelnemer.get("barcode"), deelnemer.get("federatieid"), deelnemer.get("clubnr"), deelnemer.get("tafelnr"), deelnemer.get("afstand"), deelnemer.get("createdt"), inptype}
        );
    }

    /**
     * rugNr is boxed to Long, which fetch binds; on a hit, the same map is then extended with
     * reference data.
     */
    public boolean getDeelnemerByRugNr(long rugNr, Map<String, Object> deelnemer) {
        boolean deelnemerGevonden = fetch(
                "select barcode, federatieid, clubnr, tafelnr, afstand, createdt from vwbrit_scan where rugnr=?",
                new Object[] {rugNr}, deelnemer
        );
        if (deelnemerGevonden) {
            extendDeelnemerWithFietser(deelnemer);
        }
        return deelnemerGevonden;
    }

    /**
     * A lookup merges the reference row into this map, so its barcode, federatieid and clubnr
     * overwrite the scanned values. For federatieid "geen" there is no lookup: two fixed clubnr
     * values get fixed labels, and any other clubnr gets lidnaam "???" with clubnaam left as it
     * was.
     */
    private void extendDeelnemerWithFietser(Map<String,Object> deelnemer) {
        if (deelnemer.get("federatieid").toString().equalsIgnoreCase("geen")) {
            // no license
            if (deelnemer.get("clubnr").toString().equals("99999998")) {
                deelnemer.put("clubnaam", "daglicenties (adolesent)");
                deelnemer.put("lidnaam", "daglicentie");
            } else {
                if (deelnemer.get("clubnr").toString().equals("99999995")) {
                    deelnemer.put("clubnaam", "daglicenties (jongere)");
                    deelnemer.put("lidnaam", "daglicentie");
                } else {
                    deelnemer.put("lidnaam", "???");
                }
            }
        } else {
            if (!dbRef.getFietserByBarcode(deelnemer.get("barcode").toString(), deelnemer)) {
                deelnemer.put("clubnaam", "???");
                deelnemer.put("lidnaam", "???");
            }
        }
    }

    /**
     * Returns false for an empty table as well as on error; with extended set, each row costs one
     * reference query.
     */
    public boolean getAlleDeelnemers(ArrayList<Map<String, Object>> rows, boolean extended) {
        boolean foundDeelnemers = false;
        if (fetchAll(
                "select * from vwbrit_scan",
                null, rows
                )) {
            if (extended) {
                for (Map<String,Object> row : rows) {
                    extendDeelnemerWithFietser(row);
                }
            }
            foundDeelnemers = true;
        }
        return foundDeelnemers;
    }

    /**
     * tafelnr may be any object whose text is an integer; for example, the string "3" is bound as
     * 3, and other text throws NumberFormatException. logdt is SQLite's local time.
     */
    public int addLog(String logtext, Object tafelnr) {
        return dml(
                "insert into vwbrit_log (logdt, logtext, tafelnr) values (datetime('now','localtime'), ?, ?)",
                new Object[] {logtext, Integer.valueOf(tafelnr.toString())}
            );
    }

    public boolean getAllLogs(ArrayList<Map<String, Object>> rows) {
        return fetchAll("select * from vwbrit_log", null, rows);
    }

    public int deleteAllLogs() {
        return dml("delete from vwbrit_log", null);
    }

    public VwbRitDBRef getDbRef() {
        return dbRef;
    }

    public void setDbRef(VwbRitDBRef dbRef) {
        this.dbRef = dbRef;
    }

}
