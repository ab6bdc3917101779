package be.dorvobex.vwb.vwbrit;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Drives the scanner as a user would: starts it the way its Main class does, answers its dialogs
 * and picks its menus. It serves the outside servers from the stand-in of stubs/ on 127.0.0.1.
 * As a main program it runs, in a JVM of its own, the starts whose end calls System.exit.
 */
class ScannerDriver {

	static final String INPUT = "VwbRit offline scanner input";
	static final String RUGNR = "VwbRit offline scanner rugnr";
	static final String PARAMETERS = "VwbRit offline scanner Algemene Parameters";

	private static final Map<String, String> servers = new HashMap<>();

	/** The stand-in of stubs/ on a free port, answering this version; one for each version. */
	static synchronized String server(String version) throws Exception {
		if (!servers.containsKey(version)) {
			int port;
			try (ServerSocket free = new ServerSocket(0)) {
				port = free.getLocalPort();
			}
			Process stub = new ProcessBuilder(java(), "-cp", Path.of(VwbRitOfflineScannerMain.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString(),
					"stubs/VwbRitServerStub.java", String.valueOf(port), version).inheritIO().start();
			Runtime.getRuntime().addShutdownHook(new Thread(stub::destroy));
			waitFor(() -> {
				try (Socket socket = new Socket("127.0.0.1", port)) {
					return true;
				} catch (IOException e) {
					return null;
				}
			});
			servers.put(version, "http://127.0.0.1:" + port);
		}
		return servers.get(version);
	}

	/** A home folder of the test's own; with daysOld, it holds reference data synced that long ago. */
	static Path home(Integer daysOld) throws Exception {
		Path home = Files.createTempDirectory("vwbrit-home");
		if (daysOld != null) {
			try (InputStream download = new URL(server("1.0.0") + "/vwbrit/inschrijving/sync/data/vwbrit-reference.db3").openStream()) {
				Files.copy(download, home.resolve("vwbrit-reference.db3"));
			}
			rows(home.resolve("vwbrit-reference.db3"), "update vwbrit_parameter set paramvalue=?",
					LocalDateTime.now().minusDays(daysOld).minusMinutes(5).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
		}
		return home;
	}

	/** Each row that the SQL gives, its columns joined by '|'. */
	static List<String> rows(Path db, String sql, Object... values) throws SQLException {
		List<String> rows = new ArrayList<>();
		try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + db); PreparedStatement statement = connection.prepareStatement(sql)) {
			for (int i = 0; i < values.length; i++) {
				statement.setObject(i + 1, values[i]);
			}
			if (statement.execute()) {
				ResultSet result = statement.getResultSet();
				while (result.next()) {
					StringJoiner row = new StringJoiner("|");
					for (int i = 1; i <= result.getMetaData().getColumnCount(); i++) {
						row.add(result.getString(i));
					}
					rows.add(row.toString());
				}
			}
		}
		return rows;
	}

	/** Starts the program in this JVM as its Main class does, with this home folder and servers. */
	static VwbRitOfflineScannerDialog start(Path home, String appVendorUrl, String ritDataUrl) {
		System.setProperty("user.home", home.toString());
		System.setProperty("vwbrit.appvendor.url", appVendorUrl);
		System.setProperty("vwbrit.ritdata.url", ritDataUrl);
		List<Window> before = List.of(Window.getWindows());
		VwbRitOfflineScannerMain.main(new String[0]);
		return waitFor(() -> (VwbRitOfflineScannerDialog) Stream.of(Window.getWindows())
				.filter(w -> w instanceof VwbRitOfflineScannerDialog && w.isShowing() && !before.contains(w)).findFirst().orElse(null));
	}

	/**
	 * Starts the program against the stand-in and answers its start: the download where there is no
	 * reference data, its age, the general parameters (set by parameters) and "Klaar om te scannen".
	 */
	static VwbRitOfflineScannerDialog ready(Path home, Consumer<VwbRitOfflineScannerAlgemeneParameters> parameters) throws Exception {
		boolean download = !Files.exists(home.resolve("vwbrit-reference.db3"));
		VwbRitOfflineScannerDialog frame = start(home, server("1.0.0"), server("1.0.0"));
		if (download) {
			answer("Download bevestiging?", "Yes");
		}
		answer("Message", "OK");
		VwbRitOfflineScannerAlgemeneParameters dialog = (VwbRitOfflineScannerAlgemeneParameters) dialog(PARAMETERS);
		edt(() -> parameters.accept(dialog));
		click(dialog, "OK");
		answer("Klaar om te scannen", "OK");
		return frame;
	}

	/** A program ready to scan that has scanned these codes, one after another. */
	static VwbRitOfflineScannerDialog scanned(Path home, String... codes) throws Exception {
		VwbRitOfflineScannerDialog frame = ready(home, p -> {});
		click(frame, "start scanning");
		for (String code : codes) {
			scan(INPUT, code);
		}
		scan(INPUT, "");
		return frame;
	}

	/** Waits until what gives something else than null. */
	static <T> T waitFor(Supplier<T> what) {
		long end = System.currentTimeMillis() + 30000;
		for (T found = what.get(); System.currentTimeMillis() < end; found = what.get()) {
			if (found != null) {
				return found;
			}
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				break;
			}
		}
		return fail("waited in vain");
	}

	/** Runs this on the event thread and waits until all queued before it is done, even where it opens a modal dialog. */
	static void edt(Runnable action) {
		SwingUtilities.invokeLater(action);
		try {
			SwingUtilities.invokeAndWait(() -> {});
		} catch (Exception e) {
			fail(e);
		}
	}

	static JDialog dialog(String title) {
		return waitFor(() -> (JDialog) showing(title).findFirst().orElse(null));
	}

	static Stream<Window> showing(String title) {
		return Stream.of(Window.getWindows()).filter(w -> w instanceof JDialog && w.isShowing() && title.equals(((JDialog) w).getTitle()));
	}

	/** Answers the dialog with this title by its button and gives the message that it showed. */
	static String answer(String title, String button) {
		JDialog dialog = dialog(title);
		String message = message(dialog);
		click(dialog, button);
		return message;
	}

	private static String message(JDialog dialog) {
		JOptionPane pane = find(dialog, JOptionPane.class, p -> true);
		return pane == null ? null : String.valueOf(pane.getMessage());
	}

	/** Types the text into the input dialog with this title and presses OK. */
	static void input(String title, String text) {
		JDialog dialog = dialog(title);
		edt(() -> find(dialog, JTextField.class, f -> true).setText(text));
		click(dialog, "OK");
	}

	/** Scans (or types) a code into the scan or rugnr input with this title, as a scanner ending with Enter does. */
	static void scan(String title, String code) {
		VwbRitOfflineScannerInput input = (VwbRitOfflineScannerInput) dialog(title);
		edt(() -> {
			input.txtID.setText(code);
			input.getRootPane().getDefaultButton().doClick();
		});
	}

	/** Saves an export under this file in the export's file chooser. */
	static void save(File file) {
		JFileChooser chooser = find(dialog("VwbRit offline scan export bestand"), JFileChooser.class, c -> true);
		edt(() -> {
			chooser.setSelectedFile(file);
			chooser.approveSelection();
		});
	}

	/** Answers the message that the desktop has no program to open the exported file, where it has none. */
	static void desktopOpened() {
		showing("Fout tijdens het bewaren van de deelnemers export").forEach(dialog -> click((JDialog) dialog, "OK"));
	}

	static void click(Container container, String text) {
		AbstractButton button = find(container, AbstractButton.class, b -> text.equals(b.getText()));
		assertNotNull(button, text);
		edt(button::doClick);
	}

	static void menu(VwbRitOfflineScannerDialog frame, String text) {
		for (int i = 0; i < frame.getJMenuBar().getMenuCount(); i++) {
			for (Component item : frame.getJMenuBar().getMenu(i).getMenuComponents()) {
				if (text.equals(((JMenuItem) item).getText())) {
					edt(((JMenuItem) item)::doClick);
					return;
				}
			}
		}
		fail(text);
	}

	static <T extends Component> T find(Container container, Class<T> type, Predicate<T> which) {
		for (Component component : container.getComponents()) {
			if (type.isInstance(component) && which.test(type.cast(component))) {
				return type.cast(component);
			}
			T found = component instanceof Container ? find((Container) component, type, which) : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** Whether the window shows a label with this text. */
	static boolean shows(Container container, String text) {
		return find(container, javax.swing.JLabel.class, l -> text.equals(l.getText())) != null;
	}

	/**
	 * Runs the program in a JVM of its own against this vendor and data server, with the steps
	 * answered by main: "title>button", "menu>item" or "close" for the window's close box. Its
	 * output goes to out.txt in the home folder.
	 */
	static Process run(Path home, String serverUrl, String... steps) throws IOException {
		List<String> command = new ArrayList<>(List.of(java(), "-Duser.home=" + home, "-Duser.language=en", "-Duser.country=US",
				"-Dvwbrit.appvendor.url=" + serverUrl, "-Dvwbrit.ritdata.url=" + serverUrl, "-cp", System.getProperty("java.class.path"), ScannerDriver.class.getName()));
		command.addAll(List.of(steps));
		return new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(home.resolve("out.txt").toFile()).start();
	}

	public static void main(String[] steps) {
		VwbRitOfflineScannerDialog frame = start(Path.of(System.getProperty("user.home")), System.getProperty("vwbrit.appvendor.url"), System.getProperty("vwbrit.ritdata.url"));
		for (String step : steps) {
			String[] part = step.split(">");
			if (part[0].equals("menu")) {
				menu(frame, part[1]);
			} else if (part[0].equals("close")) {
				edt(() -> frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING)));
			} else {
				System.out.println("answered " + part[0] + ": " + message(dialog(part[0])));
				click(dialog(part[0]), part[1]);
			}
		}
	}

	private static String java() {
		return Path.of(System.getProperty("java.home"), "bin", "java").toString();
	}
}
