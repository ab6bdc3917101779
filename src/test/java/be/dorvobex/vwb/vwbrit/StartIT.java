/*
 * Integration tests of the program's start, the reference data download, the general parameters
 * and closing. Tests that need the window call ScannerDriver.start in this JVM and answer each
 * start dialog in turn; tests in which the program ends run it in a JVM of its own, since its end
 * calls System.exit. Stale or missing data is made with home, which backdates or leaves out the
 * reference database.
 */
package be.dorvobex.vwb.vwbrit;

import static be.dorvobex.vwb.vwbrit.ScannerDriver.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

/** Start, reference data, general parameters and close. */
class StartIT {

	/** Runs the program in a JVM of its own, which it ends; gives what it answered. */
	private static String ended(Path home, String serverUrl, String... steps) throws Exception {
		// Waits up to 90 seconds, requires exit code 0 and a 'toepassing gestopt' log line, then
		// returns out.txt with one 'answered title: message' line for each dialog step.
		Process program = run(home, serverUrl, steps);
		assertTrue(program.waitFor(90, TimeUnit.SECONDS));
		assertEquals(0, program.exitValue());
		assertTrue(rows(home.resolve("vwbrit-scan.db3"), "select logtext from vwbrit_log").contains("toepassing gestopt"));
		return Files.readString(home.resolve("out.txt"));
	}

	@Test
	void startOpensTheScanDatabaseAndShowsTheAgeOfTheReferenceData() throws Exception {
		Path home = home(7);
		VwbRitOfflineScannerDialog frame = start(home, server("1.0.0"), server("1.0.0"));
		// home(7) backdates the sync by 7 days and 5 minutes, so the age reads 7 days, still
		// accepted; 8 days is refused below.
		assertTrue(answer("Message", "OK").contains(" en is daarmee 7 dagen oud."));
		click(dialog(PARAMETERS), "OK");
		answer("Klaar om te scannen", "OK");

		assertEquals("VwbRit offline scanner: Tafel 1, Afstand 80 km", frame.getTitle());
		// Start creates the scan database with just these two tables and logs the start as its
		// first line.
		assertEquals(List.of("vwbrit_log", "vwbrit_scan"), rows(home.resolve("vwbrit-scan.db3"), "select name from sqlite_master where type='table' order by name"));
		assertTrue(rows(home.resolve("vwbrit-scan.db3"), "select logtext from vwbrit_log").get(0).startsWith("toepassing VwbRit offline scanner gestart op "));
	}

	@Test
	void aVersionCheckThatFailsShowsAMessageAndStartGoesOn() throws Exception {
		String url = server("1.0.0");
		// The program appends its own request path to the vendor URL, so the stub's error text
		// shows the request after rest=.
		start(home(0), url + "/vwbrit/inschrijving/rest/VwbRitWebServices.php?kind=other&rest=", url);
		assertEquals("onbekende vraag kind=other&rest=/vwbrit/inschrijving/rest/VwbRitWebServices.php?kind=GetVwbRitOfflineScannerVersion",
				answer("Technisch probleem tijdens het controlleren van de toepassing versie via het internet", "OK"));
		answer("Message", "OK");
		click(dialog(PARAMETERS), "OK");
		answer("Klaar om te scannen", "OK");

		start(home(0), url + "/elders", url);
		// A path the stub does not serve gives HTTP 404; both failures only show a message and the
		// start goes on.
		assertEquals("http status code 404", answer("Technisch probleem tijdens het controlleren van de toepassing versie via het internet", "OK"));
		answer("Message", "OK");
		click(dialog(PARAMETERS), "OK");
		answer("Klaar om te scannen", "OK");
	}

	@Test
	void aNewerVersionIsAnnounced() throws Exception {
		Path home = home(0);
		// The server answering 9.9.9 announces a newer version; the test waits until out.txt shows
		// the running 1.0.0 and the offered 9.9.9, then kills the process.
		Process program = run(home, server("9.9.9"), "Nieuwere versie van de toepassing beschikbaar>OK");
		// what follows is the desktop's own: the browser with the download page, then the end
		waitFor(() -> {
			try {
				return Files.readString(home.resolve("out.txt")).contains("answered Nieuwere versie van de toepassing beschikbaar: U gebruikt versie 1.0.0 van deze toepassing terwijl er een nieuwere 9.9.9 beschikbaar is.") ? true : null;
			} catch (Exception e) {
				return null;
			}
		});
		program.destroy();
	}

	@Test
	void firstStartDownloadsTheReferenceData() throws Exception {
		Path home = home(null);
		start(home, server("1.0.0"), server("1.0.0"));
		// The confirmation explains that the data cannot be loaded; after the download the
		// reference database holds 9 riders.
		assertTrue(answer("Download bevestiging?", "Yes").contains("kan niet geladen worden"));
		assertTrue(answer("Message", "OK").contains(" en is daarmee 0 dagen oud."));
		click(dialog(PARAMETERS), "OK");
		answer("Klaar om te scannen", "OK");
		assertEquals(List.of("9"), rows(home.resolve("vwbrit-reference.db3"), "select count(*) from vwbrit_fietser"));

		// a file that is no database, such as one that a broken download left, is downloaded again
		Path broken = home(null);
		Files.writeString(broken.resolve("vwbrit-reference.db3"), "half a download");
		start(broken, server("1.0.0"), server("1.0.0"));
		// The broken file first gives an open error; only then is the download asked.
		answer("Error tijdens openen databank", "OK");
		answer("Download bevestiging?", "Yes");
		assertTrue(answer("Message", "OK").contains(" en is daarmee 0 dagen oud."));
		click(dialog(PARAMETERS), "OK");
		answer("Klaar om te scannen", "OK");
	}

	@Test
	void staleReferenceDataIsDownloadedAgain() throws Exception {
		start(home(8), server("1.0.0"), server("1.0.0"));
		// Eight days exceeds the 7-day maximum, so the start asks to download again, after which
		// the data is 0 days old.
		assertTrue(answer("Download bevestiging?", "Yes").contains(" en is daarmee 8 dagen oud\nwat meer is dan het maximum toegelaten aantal dagen van 7!"));
		assertTrue(answer("Message", "OK").contains(" en is daarmee 0 dagen oud."));
		click(dialog(PARAMETERS), "OK");
		answer("Klaar om te scannen", "OK");
	}

	@Test
	void withoutReferenceDataThatIsFreshTheProgramEnds() throws Exception {
		String url = server("1.0.0");
		// Refusing the download, or an unreachable server, ends the program with exit 0, both for
		// missing data and for data 8 days old.
		assertTrue(ended(home(null), url, "Download bevestiging?>No", "Download niet toegelaten>OK").contains("answered Download niet toegelaten"));
		assertTrue(ended(home(null), "http://127.0.0.1:1", "Download niet mogelijk>OK").contains("nooit eerder gedownload. Er is echter geen internet connectie"));
		assertTrue(ended(home(8), url, "Download bevestiging?>No", "Download niet toegelaten>OK").contains("answered Download niet toegelaten"));
		assertTrue(ended(home(8), "http://127.0.0.1:1", "Download niet mogelijk>OK").contains("8 dagen oud\nwat meer is dan"));
	}

	@Test
	void generalParametersAreCheckedAndSaved() throws Exception {
		Path home = home(0);
		VwbRitOfflineScannerDialog frame = start(home, server("1.0.0"), server("1.0.0"));
		answer("Message", "OK");
		VwbRitOfflineScannerAlgemeneParameters parameters = (VwbRitOfflineScannerAlgemeneParameters) dialog(PARAMETERS);
		// The 66 prefix option stays disabled until federation rugnrs are turned on.
		assertFalse(parameters.optRugNrPrefix66Gebruiken.isEnabled());
		boolean[] verified = new boolean[1];
		// Each pair is an input and the message its verifier shows: table 0 too small, 1x not
		// numeric, distance -5 too small, empty not numeric.
		String[][] wrong = { { "0", "Tafelnr te klein!" }, { "1x", "Tafelnr niet numeriek!" }, { "-5", "Afstand te klein!" }, { "", "Afstand niet numeriek!" } };
		for (String[] check : wrong) {
			JTextField field = check[1].startsWith("Tafelnr") ? parameters.txtTafelNr : parameters.txtAfstand;
			edt(() -> {
				field.setText(check[0]);
				// The result goes through a one-element array, because the lambda runs on the
				// event thread and cannot assign a local.
				verified[0] = field.getInputVerifier().verify(field);
			});
			answer(check[1], "OK");
			assertFalse(verified[0]);
		}
		// OK (or Enter) checks the fields too, such as the distance left empty above, which never had focus
		edt(() -> parameters.txtTafelNr.setText("3"));
		click(parameters, "OK");
		answer("Afstand niet numeriek!", "OK");
		edt(() -> {
			parameters.txtTafelNr.setText("3");
			parameters.txtAfstand.setText("120");
			verified[0] = parameters.txtTafelNr.getInputVerifier().verify(parameters.txtTafelNr) && parameters.txtAfstand.getInputVerifier().verify(parameters.txtAfstand);
			parameters.optFederatieRugnrsGebruiken.doClick();
		});
		assertTrue(verified[0] && parameters.optRugNrPrefix66Gebruiken.isEnabled());
		click(parameters, "OK");
		answer("Klaar om te scannen", "OK");

		assertEquals("VwbRit offline scanner: Tafel 3, Afstand 120 km", frame.getTitle());
		Properties settings = new Properties();
		settings.loadFromXML(new FileInputStream(home.resolve("VwbRitOfflineScanner.xml").toFile()));
		// Only the federation option was clicked, so the daglicentie option stays false while the
		// 66 option, clicked by none, is saved as true.
		assertEquals("3 120 true false true", String.join(" ", settings.getProperty("TafelNr"), settings.getProperty("Afstand"),
				settings.getProperty("FederatieRugnrsGebruiken"), settings.getProperty("DaglicentieRugnrsGebruiken"), settings.getProperty("RugNrPrefix66Gebruiken")));

		// Cancelling the parameters dialog ends the program, which ended checks through its exit
		// code and log.
		ended(home(0), server("1.0.0"), "Message>OK", PARAMETERS + ">Cancel");
	}

	@Test
	void closingLogsTheStopAndEndsTheProgram() throws Exception {
		// Both the Afsluiten menu and the window's close box end the program with exit 0 and log
		// the stop.
		ended(home(0), server("1.0.0"), "Message>OK", PARAMETERS + ">OK", "Klaar om te scannen>OK", "menu>Afsluiten");
		ended(home(0), server("1.0.0"), "Message>OK", PARAMETERS + ">OK", "Klaar om te scannen>OK", "close");
	}
}
