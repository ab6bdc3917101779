package be.dorvobex.vwb.vwbrit;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Modal dialog with a progress bar that downloads the reference database into dbFolder. It stays
 * open until the background task ends.
 */
public class VwbRitOfflineScannerDownloader extends JDialog implements ActionListener {
	/**
	 * serial version for serializable
	 */
	private static final long serialVersionUID = -394871789143169196L;

	/*
	 * slf4j logger
	 */
	private static final Logger logger = LoggerFactory.getLogger(VwbRitOfflineScannerDownloader.class);

	/*
	 * data
	 */
	private JProgressBar barProgress;
	private String dbFolder;

	/*
	 * methods
	 */
	
	/**
	 * constructor
	 *
	 * @param parent starting dialog
	 */
	public VwbRitOfflineScannerDownloader(JFrame parent) {
		// get the application bicycle image as icon
		setIconImage(Toolkit.getDefaultToolkit().getImage(getClass().getResource("/images/fiets.png")));
		// set the window title
		setTitle("VwbRit downloader");
		// make it modal
		setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
		// set the default close behavior
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		// set size
		setSize(550, 80);
		// center on parent
		setLocationRelativeTo(parent);
		// set the border layout manager
		getContentPane().setLayout(new BorderLayout());

		// create progress bar
		barProgress = new JProgressBar(0, 100);
		barProgress.setStringPainted(true);
		// and add it
		getContentPane().add(barProgress, BorderLayout.CENTER);

	}

	/**
	 * show this modal dialog
	 */
	public void downloadVwbRitRefDB(String dbFolder) {
		logger.info("starting");

		this.dbFolder = dbFolder;

		// create the new progress task and have it run in the background
		Task task = new Task();
		// The progress that the task sets arrives here on the event thread.
		task.addPropertyChangeListener(event -> {
			if ("progress".equals(event.getPropertyName()))
				barProgress.setValue((Integer) event.getNewValue());
		});
		// Started before setVisible(true) because that modal call blocks. Task.done() hides the
		// dialog again.
		task.execute();

		// do as modal dialog popup
		setVisible(true);

		logger.info("done");
	}

	@Override
	public void actionPerformed(ActionEvent event) {
		logger.debug("event {}", event);
	}

	/*
	 * Inner class downloading the reference DB in the background while
	 * updating the progress bar
	 */
	class Task extends SwingWorker<Void, Void> {

		@Override
		public Void doInBackground() {
			String downloadName = "vwbrit-reference.db3";
			String downloadUrl = System.getProperty("vwbrit.ritdata.url", "https://www.ritdata.example") + "/vwbrit/inschrijving/sync/data/" + downloadName;
			File folder = new File(dbFolder);

			InputStream input = null;
			OutputStream output = null;
			HttpURLConnection connection = null;

			try {
				logger.info("downloading {} from {} ... ", downloadName, downloadUrl);

				URL url = new URL(downloadUrl);
				logger.info("url path {}", url.getPath());
				String[] paths = url.getPath().split("/");
				// The file name is the last URL path segment, decoded: "vwbrit-reference.db3". Any
				// existing file of that name in dbFolder is overwritten.
				String downloadFileName = URLDecoder.decode(paths[paths.length - 1], "UTF-8");
				connection = (HttpURLConnection) url.openConnection();
				connection.connect();

				// expect HTTP 200 OK, so we don't mistakenly save error report
				// instead of the file
				int responseCode = connection.getResponseCode();
				// Any other status writes nothing and shows no message. The dialog simply closes.
				if (responseCode == HttpURLConnection.HTTP_OK) {

					// this will be useful to display download percentage
					// might be -1: server did not report the length
					int fileLength = connection.getContentLength();
					logger.info("the download length is {} bytes", fileLength);

					// download the file
					input = connection.getInputStream();
					File downloadFile = new File(folder, downloadFileName);
					output = new FileOutputStream(downloadFile);
					logger.info("writing to {}", downloadFile.getAbsolutePath());

					// 4 MiB buffer. read may return fewer bytes, so only count bytes are written.
					byte[] data = new byte[4194304];
					long total = 0;
					int count;
					while ((count = input.read(data)) != -1) {
						total += count;
						// publishing the progress....
						if (fileLength > 0) // only if total length is known
							setProgress((int) (total * 100 / fileLength));
						output.write(data, 0, count);
					}
					output.close();
					input.close();
					connection.disconnect();

					logger.info("finished downloading {}", downloadFile.getAbsolutePath());

				}
			} catch (Exception e) {
				// Any failure, including one mid-write, ends here. A partly written file is left
				// in the folder.
				logger.error("error downloading " + downloadName, e);
				// pop up error message on the event thread; the task waits until it is closed
				try {
					SwingUtilities.invokeAndWait(() -> JOptionPane.showMessageDialog(null, e.getMessage(),
							"Technisch probleem bij het downloaden van de referentie gegevens.", JOptionPane.ERROR_MESSAGE));
				} catch (Exception shown) {
					logger.error("error showing the download error", shown);
				}
				return null;

			} finally {
				// On success the streams were already closed above. Errors while closing them
				// again are ignored.
				try {
					if (output != null)
						output.close();
					if (input != null)
						input.close();
				} catch (IOException e) {
				}
				if (connection != null)
					connection.disconnect();

			}

			return null;
		}

		@Override
		public void done() {
			logger.debug("background done");
			// Runs after both success and failure, releasing setVisible(true) in
			// downloadVwbRitRefDB.
			setVisible(false);
		}
	}
}
