/*
 * Integration tests of the scan input: each starts from reference data synced today, so no
 * download is asked, scans codes through the input and rugnr dialogs, and checks what
 * vwbrit-scan.db3 stores for each scan, what the main window shows and what is logged.
 */
package be.dorvobex.vwb.vwbrit;

import static be.dorvobex.vwb.vwbrit.ScannerDriver.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Point;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JTable;

import org.junit.jupiter.api.Test;

/** Scanning codes, with and without rugnrs. */
class ScanningIT {

	/**
	 * Reads back the stored columns in insertion order, each row joined by '|', with null where no
	 * rugnr was linked.
	 */
	private static List<String> scans(Path home) throws Exception {
		return rows(home.resolve("vwbrit-scan.db3"), "select barcode, federatieid, clubnr, tafelnr, afstand, inptype, rugnr from vwbrit_scan order by rowid");
	}

	@Test
	void aDistanceCodeSetsTheDistance() throws Exception {
		Path home = home(0);
		// The distance code D0090 registers no rider: it sets the distance to 90 km, shown in the
		// title and saved in the settings file.
		VwbRitOfflineScannerDialog frame = scanned(home, "D0090");

		assertEquals("VwbRit offline scanner: Tafel 1, Afstand 90 km", frame.getTitle());
		assertTrue(Files.readString(home.resolve("VwbRitOfflineScanner.xml")).contains("<entry key=\"Afstand\">90</entry>"));
		assertEquals(List.of(), scans(home));
	}

	@Test
	void aMemberFoundByBarcodeIsStoredAndShown() throws Exception {
		Path home = home(0);
		VwbRitOfflineScannerDialog frame = ready(home, p -> {});
		click(frame, "start scanning");
		scan(INPUT, "9000100001");
		// The rider's name, sex symbol, barcode, federation and club are shown right after each
		// scan.
		assertTrue(shows(frame, "Janssens Jan") && shows(frame, "♂") && shows(frame, "9000100001") && shows(frame, "VWB") && shows(frame, "WTC De Ketting"));
		scan(INPUT, "9000200002");
		scan(INPUT, "");

		assertTrue(shows(frame, "Lambert Sophie") && shows(frame, "♀") && shows(frame, "WBV"));
		JTable list = find(frame, JTable.class, t -> true);
		// The list shows the newest scan first, while the database keeps scan order; a barcode
		// scan is stored with input type fb and no rugnr.
		assertEquals("9000200002 Lambert Sophie 9000100001", list.getValueAt(0, 1) + " " + list.getValueAt(0, 2) + " " + list.getValueAt(1, 1));
		assertEquals(List.of("9000100001|VWB|1001|1|80|fb|null", "9000200002|WBV|2001|1|80|fb|null"), scans(home));
	}

	@Test
	void dayLicencesGetAGeneratedCodeAndTicketsAreStoredAsTheyAre() throws Exception {
		Path home = home(0);
		VwbRitOfflineScannerDialog frame = scanned(home, "DLAD", "dljn", "DLQD", "88123456");

		String prefix = frame.getDagLicentiePrefix();
		// Each day licence code, in either letter case, gets T1, the session's five-character
		// prefix and a counter, 0001 to 0003 here; the ticket 88123456 keeps its own number.
		assertEquals(List.of("T1" + prefix + "0001|geen|99999998|1|80|dl|null", "T1" + prefix + "0002|geen|99999995|1|80|dl|null",
				"T1" + prefix + "0003|geen|99999998|1|80|dl|null", "88123456|geen|99999998|1|80|dl|null"), scans(home));
		assertTrue(prefix.matches("[0-9A-Z]{5}"));
		JTable list = find(frame, JTable.class, t -> true);
		// Newest first puts the third of four scans, dljn, in row 2.
		assertEquals("daglicenties (jongere)", list.getValueAt(2, 3));
	}

	@Test
	void idCardsAndMembershipNumbersAreLookedUp() throws Exception {
		Path home = home(0);
		VwbRitOfflineScannerDialog frame = ready(home, p -> {});
		click(frame, "start scanning");
		scan(INPUT, "80050112345123456789"); // the 20 digits of an ID card
		scan(INPUT, "1;82071500266;B12345678901;20300101;19820715"); // the separated record
		scan(INPUT, "7M79011200171MAB12345678M20300101M19790112"); // WBV, separated by M
		scan(INPUT, "22012348"); // membership number
		scan(INPUT, "ééé&é\"'ç"); // 22212349 typed on AZERTY without shift
		// Each unknown input differs slightly from a known one, such as another card number or a
		// record whose number is one digit short; each shows 'Fietser niet gekend' and stores
		// nothing.
		for (String unknown : List.of("80250112345123456789", "1;8205150026;B12345678901;20300101;19820715", "41000001", "23012348")) {
			scan(INPUT, unknown);
			answer("Fietser niet gekend", "OK");
		}
		scan(INPUT, "");

		// The three card inputs are stored as rrnr and the two membership numbers as menu, each
		// resolved to its rider's barcode.
		assertEquals(List.of("9000100001|VWB|1001|1|80|rrnr|null", "9000100002|VWB|1001|1|80|rrnr|null", "9000200001|WBV|2001|1|80|rrnr|null",
				"9000100004|VWB|1002|1|80|menu|null", "9000100005|VWB|1002|1|80|menu|null"), scans(home));
	}

	@Test
	void anUnknownCodeIsLoggedAndNotStored() throws Exception {
		Path home = home(0);
		VwbRitOfflineScannerDialog frame = ready(home, p -> {});
		click(frame, "start scanning");
		scan(INPUT, "12345");
		assertEquals("Fietser met barcode '12345' niet gevonden in de database.", answer("Fietser niet gekend", "OK"));
		scan(INPUT, "");

		assertEquals(List.of(), scans(home));
		// The message names the code, and the log keeps a line for it, though no scan row is
		// written.
		assertTrue(rows(home.resolve("vwbrit-scan.db3"), "select logtext from vwbrit_log").contains("barcode '12345' niet gevonden"));
	}

	@Test
	void aRugnrIsLinkedAfterEachScan() throws Exception {
		Path home = home(0);
		VwbRitOfflineScannerDialog frame = ready(home, p -> p.optFederatieRugnrsGebruiken.doClick());
		click(frame, "start scanning");
		scan(INPUT, "9000100001");
		// With federation rugnrs on, a rugnr dialog follows each scan; 123 is refused for its
		// format and 66123456 is linked as 123456.
		scan(RUGNR, "123");
		answer("Verkeerd rugnr formaat", "OK");
		scan(RUGNR, "66123456");
		scan(INPUT, "DLAD");
		scan(RUGNR, "66123456");
		// A rugnr already linked is refused with the barcode and name that hold it, and the dialog
		// stays open, where 66000007 then links 7 to the day licence.
		assertTrue(answer("Fout tijdens het koppelen van het rugnr", "OK").startsWith("Rugnr 123456 is reeds gebruikt bij barcode 9000100001 (Janssens Jan) op "));
		scan(RUGNR, "66000007");
		scan(INPUT, "");

		JTable list = find(frame, JTable.class, t -> true);
		// Column 7 holds the rugnr; row 0 is the newer day licence with 7, row 1 Janssens Jan with
		// 123456.
		assertEquals("7 123456", list.getValueAt(0, 7) + " " + list.getValueAt(1, 7));
		assertEquals(List.of("123456", "7"), rows(home.resolve("vwbrit-scan.db3"), "select rugnr from vwbrit_scan order by rowid"));

		// without the 66 format a plain number is taken, and a 66 number still loses its 66
		Path home66 = home(0);
		frame = ready(home66, p -> {
			p.optDaglicentieRugnrsGebruiken.doClick();
			p.optRugNrPrefix66Gebruiken.doClick();
		});
		click(frame, "start scanning");
		scan(INPUT, "88123456");
		scan(RUGNR, "5a");
		answer("Verkeerd rugnr formaat", "OK");
		scan(RUGNR, "55");
		scan(INPUT, "9000100002");
		scan(RUGNR, "66100001");
		scan(INPUT, "");
		assertEquals(List.of("55", "100001"), rows(home66.resolve("vwbrit-scan.db3"), "select rugnr from vwbrit_scan order by rowid"));
	}

	@Test
	void emptyInputOrStopScanningEndsScanning() throws Exception {
		VwbRitOfflineScannerDialog frame = ready(home(0), p -> {});
		click(frame, "start scanning");
		// Input of only spaces counts as empty and closes the input dialog.
		scan(INPUT, "   ");
		assertTrue(waitFor(() -> showing(INPUT).findAny().isEmpty() ? true : null));
		click(frame, "start scanning");
		click(dialog(INPUT), "stop scanning");
		assertTrue(waitFor(() -> showing(INPUT).findAny().isEmpty() ? true : null));

		// a click on "stop scanning" with the mouse also stops where part of a code was typed
		click(frame, "start scanning");
		VwbRitOfflineScannerInput input = (VwbRitOfflineScannerInput) dialog(INPUT);
		edt(() -> input.txtID.setText("90001"));
		waitFor(() -> input.txtID.isFocusOwner() ? true : null);
		Point stop = find(input, JButton.class, b -> "stop scanning".equals(b.getText())).getLocationOnScreen();
		Robot mouse = new Robot();
		mouse.mouseMove(stop.x + 5, stop.y + 5);
		mouse.mousePress(InputEvent.BUTTON1_DOWN_MASK);
		mouse.delay(300); // as long as a hand takes, which lets the focus go to the button first
		mouse.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
		assertTrue(waitFor(() -> showing(INPUT).findAny().isEmpty() ? true : null));
		// Flushing the event queue lets any message the partial code could raise appear before the
		// check that none did.
		edt(() -> {});
		assertTrue(showing("Fietser niet gekend").findAny().isEmpty() && showing(INPUT).findAny().isEmpty());
	}
}
