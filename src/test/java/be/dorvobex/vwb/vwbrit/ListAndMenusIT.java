/*
 * Integration tests of the scan list, its popup menus and the main window's menus, each driving
 * the Swing dialogs in the order the program opens them, answering every message by its title
 * before the next step. Most tests start from an empty home folder, so ScannerDriver.ready or
 * scanned first downloads the reference data and then scans some codes. Each test checks the
 * outcome on screen and in vwbrit-scan.db3, read back through ScannerDriver.rows.
 */
package be.dorvobex.vwb.vwbrit;

import static be.dorvobex.vwb.vwbrit.ScannerDriver.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.JTable;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

/** The list and the menus, in sessions that began with the download. */
class ListAndMenusIT {

	/**
	 * Sorts the stored barcodes, so the assertions hold whatever order the codes were scanned or
	 * deleted in.
	 */
	private static List<String> scans(Path home) throws Exception {
		return rows(home.resolve("vwbrit-scan.db3"), "select barcode from vwbrit_scan order by barcode");
	}

	/**
	 * The popup item is looked up before edt runs; find gives null for a missing item, and the
	 * method reference on it then throws a NullPointerException on the test thread.
	 */
	private static void popup(JTable table, String item) {
		edt(find(table.getComponentPopupMenu(), JMenuItem.class, i -> item.equals(i.getText()))::doClick);
	}

	@Test
	void selectedRegistrationsAreDeleted() throws Exception {
		Path home = home(null);
		VwbRitOfflineScannerDialog frame = scanned(home, "9000100001", "88123456", "9000100004");
		click(frame, "wis (geselecteerde) deelnemers");
		// With no row selected, the delete button only shows a message and asks no confirmation.
		answer("Geen deelnemer(s) geselecteerd", "OK");
		JTable list = find(frame, JTable.class, t -> true);
		// The list shows the newest scan first, so rows 0 to 1 are 9000100004 and 88123456;
		// deleting them leaves only 9000100001, Janssens Jan, and logs one line for each deleted
		// participant.
		edt(() -> list.setRowSelectionInterval(0, 1));
		click(frame, "wis (geselecteerde) deelnemers");
		assertEquals("Bent U zeker de 2 geselecteerde te willen wissen?", answer("Wis bevestiging", "Yes"));
		answer("Message", "OK");

		assertEquals(List.of("9000100001"), scans(home));
		assertEquals("1 Janssens Jan", list.getRowCount() + " " + list.getValueAt(0, 2));
		assertTrue(rows(home.resolve("vwbrit-scan.db3"), "select logtext from vwbrit_log").containsAll(List.of("deelnemer '9000100004' gewist", "deelnemer '88123456' gewist")));
	}

	@Test
	void theXmlExportWritesParticipantsAndLogsThenWipesBoth() throws Exception {
		Path home = home(null);
		VwbRitOfflineScannerDialog frame = ready(home, p -> {});
		menu(frame, "Export deelnemers (om te kunnen importeren in de VwbRit online software)");
		answer("Wis bevestiging", "Yes");
		// The first export runs on an empty scan database and only reports that there are no
		// participants.
		answer("Geen deelnemers", "OK");
		click(frame, "start scanning");
		// An unknown code puts a 'niet gevonden' line in the log, which the export must carry.
		scan(INPUT, "Zoë");
		answer("Fietser niet gekend", "OK");
		scan(INPUT, "9000100001");
		scan(INPUT, "");
		menu(frame, "Export deelnemers (om te kunnen importeren in de VwbRit online software)");
		answer("Wis bevestiging", "Yes");
		// After the confirmation and the file chooser, the participants are written under their
		// table number, then the logs, including the line logged for this export, and both tables
		// are emptied.
		File export = home.resolve("export.xml").toFile();
		save(export);
		assertTrue(answer("Message", "OK").endsWith(" en alle deelnemers gewist."));

		String xml = Files.readString(export.toPath());
		assertTrue(xml.contains("<tafel nr=\"1\"><deelnemers><deelnemer><SoortInschrijving>VWB</SoortInschrijving><ClubId>1001</ClubId><ExactInput>9000100001</ExactInput><RitAfstand>80</RitAfstand>"), xml);
		assertTrue(xml.contains("<ViaZoeken>no</ViaZoeken><ViaBarcode>yes</ViaBarcode><BarcodeType>fb</BarcodeType><RugNr>0</RugNr></deelnemer></deelnemers></tafel><logs><log>"), xml);
		assertTrue(xml.contains("<logtext>barcode 'Zoë' niet gevonden</logtext>"), xml);
		assertTrue(xml.contains("<logtext>1 deelnemers (xml) geexporteerd naar export.xml</logtext><tafelnr>1</tafelnr></log></logs>"), xml);
		// The union reads both tables in one query, padding the log rows with zeros to the scan
		// table's eight columns; an empty result means both tables were wiped.
		assertEquals(List.of(), rows(home.resolve("vwbrit-scan.db3"), "select * from vwbrit_scan union all select logtext, 0, 0, 0, 0, 0, 0, 0 from vwbrit_log"));
		assertEquals(0, find(frame, JTable.class, t -> true).getRowCount());
	}

	@Test
	void theHtmlExportShowsTheParticipantsInATable() throws Exception {
		Path home = home(null);
		VwbRitOfflineScannerDialog frame = scanned(home, "9000100001", "DLJN");
		menu(frame, "Export deelnemers (als .html)");
		File export = home.resolve("export.html").toFile();
		save(export);
		// Dismisses the error shown when the desktop cannot open the exported file, so the test
		// passes with or without a viewer installed.
		desktopOpened();

		String html = Files.readString(export.toPath());
		assertTrue(html.contains("<td>VWB</td>") && html.contains("<td>9000100001</td>") && html.contains("<td>Janssens Jan</td>") && html.contains("<td>WTC De Ketting</td>"), html);
		// The day licence scanned as DLJN appears under the name 'daglicenties (jongere)'.
		assertTrue(html.contains("<td>daglicenties (jongere)</td>"), html);
	}

	@Test
	void theCsvExportWritesOneLineAParticipant() throws Exception {
		Path home = home(null);
		VwbRitOfflineScannerDialog frame = scanned(home, "9000100001", "88123456");
		menu(frame, "Export deelnemers (als .csv)");
		File export = home.resolve("export.csv").toFile();
		save(export);
		desktopOpened();

		List<String> csv = Files.readAllLines(export.toPath());
		assertEquals("federatie;barcode;tafel;afstand;inschrijfdt;rugnr;lidnaam;clubnaam", csv.get(0));
		// The barcode gets a leading apostrophe, the inschrijfdt begins with today's date, and the
		// empty field before the names is the rugnr, since no rugnr was scanned.
		assertTrue(csv.get(1).startsWith("VWB;'9000100001;1;80;" + LocalDate.now()) && csv.get(1).endsWith(";;Janssens Jan;WTC De Ketting"), csv.get(1));
		// The ticket 88123456 has federatie 'geen' and comes out as 'daglicentie' with
		// 'daglicenties (adolesent)' as its club name.
		assertTrue(csv.get(2).startsWith("geen;'88123456;1;80;") && csv.get(2).endsWith(";;daglicentie;daglicenties (adolesent)"), csv.get(2));
	}

	@Test
	void theReferenceDataCanBeDownloadedAgain() throws Exception {
		// Reference data three days old is within the allowed age and the file exists, so ready
		// asks no download; only the menu downloads again.
		Path home = home(3);
		VwbRitOfflineScannerDialog frame = ready(home, p -> {});
		menu(frame, "Download VwbRit fietsers");
		assertTrue(answer("Message", "OK").startsWith("De VwbRit referentie database bevat VWB leden van " + LocalDate.now() + " "));
	}

	@Test
	void ridersFoundByNameAreRegistered() throws Exception {
		Path home = home(null);
		VwbRitOfflineScannerDialog frame = scanned(home, "9000100001");
		menu(frame, "fietser op naam");
		input("Fietser naam", "");
		// An empty name only shows a message and opens no rider list.
		answer("Geen naam opgegeven", "OK");
		menu(frame, "fietser op naam");
		input("Fietser naam", "janssens");
		JDialog found = dialog("VwbRit offline scanner (federatie) fietsers");
		JTable riders = find(found, JTable.class, t -> true);
		assertEquals("Janssens An Janssens Jan", riders.getValueAt(0, 2) + " " + riders.getValueAt(1, 2));
		// Janssens An has no value in column 4, while Janssens Jan, scanned before, has 1 in
		// column 5; the rendered backgrounds must follow that, with only the registered rider's
		// cell differing from the table's own.
		assertEquals("null 1", riders.getValueAt(0, 4) + " " + riders.getValueAt(1, 5));
		Color registered = riders.prepareRenderer(riders.getCellRenderer(1, 4), 1, 4).getBackground();
		assertEquals(riders.getBackground(), riders.prepareRenderer(riders.getCellRenderer(0, 4), 0, 4).getBackground());
		assertNotEquals(riders.getBackground(), registered);

		popup(riders, "toon club leden");
		// Both the popup and the register button refuse to act without a selected row.
		answer("Geen fieter(s) geselecteerd", "OK");
		click(found, "schrijf geselecteerde fietsers in");
		answer("Geen fietsers geselecteerd", "OK");
		edt(() -> riders.setRowSelectionInterval(0, 0));
		popup(riders, "toon club leden");
		assertEquals("WTC De Ketting = clubnr 1001", answer("Club", "OK"));
		// With Janssens An selected, the popup names her club and the button registers her as
		// 9000100002 next to the earlier scan.
		click(found, "schrijf geselecteerde fietsers in");

		assertEquals(List.of("9000100001", "9000100002"), scans(home));
		assertTrue(shows(frame, "Janssens An"));
	}

	@Test
	void clubMembersAreRegisteredAndDeleted() throws Exception {
		Path home = home(null);
		VwbRitOfflineScannerDialog frame = scanned(home, "9000100004");
		menu(frame, "zoek club leden");
		JDialog clubs = dialog("zoek clubs en fietsers");
		JComboBox<?> list = find(clubs, JComboBox.class, c -> true);
		// The club combo box starts with four entries; filtering on 'zonne' leaves one.
		assertEquals(4, list.getItemCount());
		click(clubs, "filter");
		answer("Niets opgegeven", "OK");
		edt(() -> find(clubs, JTextField.class, t -> true).setText("zonne"));
		click(clubs, "filter");
		assertEquals("1 Wielerclub Zonnedauw (vwb)", list.getItemCount() + " " + list.getItemAt(0));
		JTable members = find(clubs, JTable.class, t -> true);
		// Columns 1 to 3 hold the name and the registration values; for Claes Karel column 2 is
		// empty, for Maes Marie column 3 is 1.
		assertEquals("Claes Karel null Maes Marie 1", members.getValueAt(0, 1) + " " + members.getValueAt(0, 2) + " " + members.getValueAt(1, 1) + " " + members.getValueAt(1, 3));
		click(clubs, "schrijf geselecteerde fietsers in");
		answer("Geen fietsers geselecteerd", "OK");
		popup(members, "selecteer alle club leden");
		// Registering all members adds only 9000100005, because 9000100004 was scanned before and
		// is not stored twice.
		click(clubs, "schrijf geselecteerde fietsers in");
		assertEquals(List.of("9000100004", "9000100005"), scans(home));

		menu(frame, "zoek club leden");
		JDialog again = dialog("zoek clubs en fietsers");
		JTable first = find(again, JTable.class, t -> true);
		assertEquals("Cyclo Club Ardennes (wbv)", String.valueOf(find(again, JComboBox.class, c -> true).getSelectedItem()));
		edt(() -> {
			first.setRowSelectionInterval(1, 1);
			// A double click (click count 2) on the selected second row registers that member,
			// 9000200002, without the register button.
			first.dispatchEvent(new MouseEvent(first, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 20, 2, false));
		});
		assertEquals(List.of("9000100004", "9000100005", "9000200002"), scans(home));

		menu(frame, "zoek club leden");
		JDialog last = dialog("zoek clubs en fietsers");
		edt(() -> find(last, JTextField.class, t -> true).setText("zonne"));
		click(last, "filter");
		JTable registered = find(last, JTable.class, t -> true);
		popup(registered, "selecteer alle club leden");
		// Filtering on 'zonne' again and selecting all members, the delete button removes both of
		// that club's registrations from the database and from the main list.
		click(last, "wissen geselecteerde deelnemers");
		answer("Wis bevestiging", "Yes");
		answer("Message", "OK");
		assertEquals(List.of("9000200002"), scans(home));
		assertEquals("1 Lambert Sophie", find(frame, JTable.class, t -> true).getRowCount() + " " + find(frame, JTable.class, t -> true).getValueAt(0, 2));
	}

	@Test
	void aParticipantIsFoundByRugnr() throws Exception {
		VwbRitOfflineScannerDialog frame = ready(home(null), p -> p.optFederatieRugnrsGebruiken.doClick());
		click(frame, "start scanning");
		scan(INPUT, "9000100001");
		// Federation rugnrs are on, so the rugnr dialog follows the scan; 66000012 is stored as
		// rugnr 12, which the menu search then finds.
		scan(RUGNR, "66000012");
		scan(INPUT, "");
		menu(frame, "deelnemer via rugnr");
		input("Deelnemer rugnr", "");
		answer("Geen geldig rugnr ingevoerd", "OK");
		menu(frame, "deelnemer via rugnr");
		input("Deelnemer rugnr", "12a");
		answer("Geen geldig rugnr ingevoerd", "OK");
		menu(frame, "deelnemer via rugnr");
		input("Deelnemer rugnr", "13");
		// An empty or non-numeric rugnr is refused for its format, while the valid but unused 13
		// is reported as not found.
		answer("Rugnr niet gevonden", "OK");
		menu(frame, "deelnemer via rugnr");
		input("Deelnemer rugnr", "12");
		assertTrue(answer("Deelnemer gevonden", "OK").matches("'Janssens Jan' \\(barcode=VWB/9000100001, club=WTC De Ketting\\) is op .+ ingeschreven aan tafel 1 voor de 80 km."));
	}
}
