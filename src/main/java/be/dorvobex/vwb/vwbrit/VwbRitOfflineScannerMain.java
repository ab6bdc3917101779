/*
 * Starts the offline scanner. A static block points log4j at the log4j.properties on the classpath
 * before any logger exists. main then logs the JVM and, on the Swing event thread, builds
 * VwbRitOfflineScannerDialog from the jar's manifest attributes and calls setGUIOptions and then
 * start. getManifestInfo finds the archive root from this class's own resource URL and gives back
 * an empty attribute set when no manifest can be read.
 */
package be.dorvobex.vwb.vwbrit;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URL;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * VwbRit offline scanner / inschrijven van deelnemers.
 */
public class VwbRitOfflineScannerMain {

	static {
		System.setProperty("log4j.trace", "");
		// zorgt ervoor dat de configuratie te vinden is
		URL log4jConfiguration = VwbRitOfflineScannerMain.class.getClassLoader().getResource("log4j.properties");
		// Static initialisers run in textual order, so this property is set before the logger
		// field below is created.
		System.setProperty("log4j.configuration", log4jConfiguration.toString());
	}
	
	private static final Logger logger = LoggerFactory.getLogger(VwbRitOfflineScannerMain.class);
    
    /**
     * Start de toepassing
     */
    public static void main(String[] args) {
        
    	logger.info("VwbRit offline scanner toepassing wordt gestart");
    	logger.info("Running {} {} ({}) from {}", System.getProperty("java.vm.name"), System.getProperty("java.runtime.version"), System.getProperty("java.vendor"), System.getProperty("java.home"));

        //Schedule a job for the event dispatch thread:
        //creating and showing this application's GUI.
        SwingUtilities.invokeLater(new Runnable() {
            
        	@Override
            public void run() {
    			try {
    	    		VwbRitOfflineScannerDialog dialog = new VwbRitOfflineScannerDialog(getManifestInfo());
    	    		dialog.setGUIOptions();
    	    		dialog.start();
    			} catch (Exception e) {
    				// Any failure while building or starting the dialog is logged and shown to the
    				// user with the exception's message.
    				logger.error("technisch probleem bij het tonen van het deelnemers scherm", e);
    		    	JOptionPane.showMessageDialog(null, e.getMessage(), "technisch probleem bij het tonen van het scan scherm", JOptionPane.ERROR_MESSAGE);
    			}
            }

        });

    }

    /**
     * 
     * lees de manifest attributen
     * 
     */
	private static Attributes getManifestInfo() {
		Attributes manifestAttributes = null;
		// e.g. "/be/dorvobex/vwb/vwbrit/VwbRitOfflineScannerMain.class".
		String resource = "/" + VwbRitOfflineScannerMain.class.getName().replace(".", "/") + ".class";
		String fullPath = VwbRitOfflineScannerMain.class.getResource(resource).toString();
		// For a jar, a URL like jar:file:/x/app.jar!/be/.../VwbRitOfflineScannerMain.class becomes
		// jar:file:/x/app.jar!, so appending /META-INF/MANIFEST.MF addresses the manifest inside
		// that jar.
		String archivePath = fullPath.substring(0, fullPath.length() - resource.length());
		// Both suffixes are 16 characters long, so one subtraction strips either form and looks
		// for the manifest at the web application root.
		if (archivePath.endsWith("\\WEB-INF\\classes") || archivePath.endsWith("/WEB-INF/classes")) {
			archivePath = archivePath.substring(0, archivePath.length() - "/WEB-INF/classes".length());
		}
		try (InputStream input = new URL(archivePath + "/META-INF/MANIFEST.MF").openStream()) {
			Manifest manifest = new Manifest(input);
			manifestAttributes = manifest.getMainAttributes();
			for (Map.Entry<Object, Object> attribute : manifestAttributes.entrySet()) {
				logger.debug("manifest attribute '{}' has value '{}'", attribute.getKey(), attribute.getValue());
			}
		} catch (FileNotFoundException fnf) {
			// A missing manifest is expected when running from a plain class folder, so it is only
			// logged at debug level.
			logger.debug("manifest file {} not found", archivePath + "/META-INF/MANIFEST.MF");
		} catch (Exception e) {
			logger.error("Loading MANIFEST for class " + VwbRitOfflineScannerMain.class + " failed!", e);
		}
		// Callers always receive a non-null set, possibly empty.
		if (manifestAttributes == null) {
			manifestAttributes = new Attributes();
		}
		return manifestAttributes;
	}
}
