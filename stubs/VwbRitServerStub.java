/*
 * Stand-in for the two outside servers of the VwbRit offline scanner, which cannot be had here:
 * the vendor server's version service and the data server's download of vwbrit-reference.db3.
 * It listens on 127.0.0.1 only. Start it from the project's root with the built jar on its
 * classpath (for sqlite-jdbc and org.json):
 *
 *   java -cp target/vwbrit-offline-scanner-1.0.0.jar stubs/VwbRitServerStub.java <port> <version>
 *
 * and point the program at it with -Dvwbrit.appvendor.url=http://127.0.0.1:<port> and
 * -Dvwbrit.ritdata.url=http://127.0.0.1:<port>.
 */
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HexFormat;

import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class VwbRitServerStub {

	public static void main(String[] args) throws IOException {
		String version = args[1];
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);

		server.createContext("/vwbrit/inschrijving/rest/VwbRitWebServices.php", exchange -> {
			JSONObject answer = new JSONObject();
			if (Arrays.asList(String.valueOf(exchange.getRequestURI().getQuery()).split("&")).contains("kind=GetVwbRitOfflineScannerVersion")) {
				answer.put("status", "ok").put("version", version);
			} else {
				answer.put("status", "error").put("statusmsg", "onbekende vraag " + exchange.getRequestURI().getQuery());
			}
			send(exchange, answer.toString().getBytes(StandardCharsets.UTF_8));
		});

		server.createContext("/vwbrit/inschrijving/sync/data/vwbrit-reference.db3", exchange -> send(exchange, referenceDatabase()));

		server.start();
		System.out.println("VwbRitServerStub listening on 127.0.0.1:" + args[0] + ", version " + version);
	}

	private static void send(HttpExchange exchange, byte[] body) throws IOException {
		exchange.sendResponseHeaders(200, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	/**
	 * Builds a fresh reference database from stubs/vwbrit-reference-data.txt, synced now.
	 */
	private static byte[] referenceDatabase() throws IOException {
		Path file = Files.createTempFile("vwbrit-reference", ".db3");
		try (Connection db = DriverManager.getConnection("jdbc:sqlite:" + file); Statement ddl = db.createStatement()) {
			ddl.execute("create table vwbrit_club (clubfederatieid text, clubnr integer, clubnaam text)");
			ddl.execute("create table vwbrit_fietser (lidnr text, lidnaam text, federatieid text, barcode text, clubnr integer, geslacht text, geboortedatum text, rrnr text)");
			ddl.execute("create table vwbrit_parameter (paramname text, paramvalue text)");
			PreparedStatement club = db.prepareStatement("insert into vwbrit_club values (?,?,?)");
			PreparedStatement fietser = db.prepareStatement("insert into vwbrit_fietser values (?,?,?,?,?,?,?,?)");
			for (String line : Files.readAllLines(Path.of("stubs/vwbrit-reference-data.txt"))) {
				String[] f = line.split(";", -1);
				if (f[0].equals("club")) {
					club.setString(1, f[1]);
					club.setInt(2, Integer.parseInt(f[2]));
					club.setString(3, f[3]);
					club.executeUpdate();
				} else if (f[0].equals("fietser")) {
					fietser.setString(1, f[3]);
					fietser.setString(2, f[4]);
					fietser.setString(3, f[1]);
					fietser.setString(4, f[7]);
					fietser.setInt(5, Integer.parseInt(f[2]));
					fietser.setString(6, f[5]);
					fietser.setString(7, f[6]);
					fietser.setString(8, f[8].isEmpty() ? null : HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(f[8].getBytes())));
					fietser.executeUpdate();
				}
			}
			PreparedStatement parameter = db.prepareStatement("insert into vwbrit_parameter values ('VWBLeden-sync-last', ?)");
			parameter.setString(1, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
			parameter.executeUpdate();
		} catch (Exception e) {
			throw new IOException(e);
		}
		byte[] content = Files.readAllBytes(file);
		Files.delete(file);
		return content;
	}
}
