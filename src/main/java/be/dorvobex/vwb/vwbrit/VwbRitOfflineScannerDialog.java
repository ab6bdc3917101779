/*
 * Runs an offline registration desk in Swing. Codes scanned or typed at one table are matched
 * against a local reference database of members and stored in a local scan database, together with
 * a timestamp, the table number and the distance. setGUIOptions builds the frame, and start then
 * loads settings from the home folder, checks the application version and the age of the reference
 * data (downloading it when allowed), and only then enables the scan and delete buttons. Every
 * code passes through bewaarDeelnemer, which decides its kind, stores it via storeScan and can ask
 * for a bib number. Menu actions export the scans as XML, CSV or HTML (the XML export also wipes
 * them) and look up participants by name, club or bib number.
 */
package be.dorvobex.vwb.vwbrit;

import be.dorvobex.vwb.vwbrit.db.VwbRitDBRT;
import be.dorvobex.vwb.vwbrit.db.VwbRitDBRef;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.jar.Attributes;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.xml.bind.DatatypeConverter;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sqlite.util.OSInfo;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Holds both database handles, the loaded settings and the widgets that the scan flow updates.
 * Most methods read these fields, so setGUIOptions must create the widgets and start must open the
 * databases before the listeners can do useful work.
 */
public class VwbRitOfflineScannerDialog extends JFrame
{
	private static final long		serialVersionUID			= 937930152034365937L;
	private static final Logger		logger						= LoggerFactory.getLogger(VwbRitOfflineScannerDialog.class);
	/**
	 * Largest age, in whole days, that the reference member data may have before
	 * checkVWBLedenVersion demands a download. A difference of exactly 7 still passes.
	 */
	private final long				maxVWBLedenSyncDays			= 7;
	/**
	 * Reference database of members. openDatabases opens it and every download reopens it. Lookups
	 * by barcode, by register hash and by member number all go through this handle.
	 */
	private VwbRitDBRef				dbRef						= null;
	/**
	 * Scan and log database for this table. It receives the reference handle via setDbRef and is
	 * the target of every addLog, insert, update and delete in this class.
	 */
	private VwbRitDBRT				dbRT						= null;
	/**
	 * Settings from VwbRitOfflineScanner.xml in the home folder. Values are strings, and storeScan
	 * parses TafelNr and Afstand as integers, so both must stay numeric.
	 */
	private Properties				appProperties				= null;
	/**
	 * Stays null unless start finds federation or day licence bib numbers switched on. While it is
	 * null, bewaarDeelnemer never asks for a bib number.
	 */
	private VwbRitOfflineScannerRugNr rugnrInput				= null;
	/**
	 * Five base-36 characters, fixed at start-up by setDagLicentiePrefix and embedded in every
	 * generated day licence barcode.
	 */
	private String					dagLicentiePrefix			= null;
	/**
	 * Counter for generated day licence barcodes, shared by the DLAD and DLJN cases. It lives only
	 * in memory and starts again at 1 on every run, so the prefix is what tells runs apart.
	 */
	private final AtomicLong		dagLicentieSequence			= new AtomicLong(1);
	/**
	 * Jar manifest values. Implementation-Title feeds the window title and the logs, and
	 * Implementation-Version feeds the version check, so the constructor and start need it
	 * non-null.
	 */
	private Attributes 				manifestAttributes			= null;
	private JLabel					lblLidnaam;
	private JLabel					lblGeslacht;
	private JLabel					lblBarcode;
	private JLabel					lblFederatie;
	private JLabel					lblClubnaam;
	/**
	 * Scan table. Column 1 holds the barcode that the delete button uses to find rows in the scan
	 * database.
	 */
	private JTable					tblDeelnemers;
	/**
	 * Both buttons start disabled and are enabled only at the end of a successful start, so no
	 * scan or delete can run before the settings and databases are ready.
	 */
	private JButton					cmdStartScanning;
	private JButton 				cmdWisDeelnemers;

    /**
     * Only sets title, size, position and global fonts; setGUIOptions creates the widgets later.
     * manifestAttributes must not be null because the title is read from it here.
     */
    public VwbRitOfflineScannerDialog(Attributes manifestAttributes)
    {
    	logger.debug("class instantiated");
    	
    	this.manifestAttributes = manifestAttributes;
        this.setTitle(this.manifestAttributes.getValue("Implementation-Title"));
        this.setSize(900,500); 
        this.setLocationRelativeTo(null);
        
        // selectively modify the global look and feel
        // These UIManager changes are global and only affect components created afterwards, so
        // they must run before setGUIOptions builds the menus, labels and fields.
        UIManager.put("Menu.font", UIManager.getFont("Menu.font").deriveFont(14f));
        UIManager.put("MenuItem.font", UIManager.getFont("MenuItem.font").deriveFont(14f));
        
        UIManager.put("Label.font", UIManager.getFont("Label.font").deriveFont(14f));
        UIManager.put("CheckBox.font", UIManager.getFont("CheckBox.font").deriveFont(14f));
        
      	UIManager.put("TextField.font", UIManager.getFont("TextField.font").deriveFont(16f));

        UIManager.put("TitledBorder.font", UIManager.getFont("TitledBorder.font").deriveFont(16f));
   }
 
    /**
     * Builds the icon, the close handler, the menu bar and three panels at the top, centre and
     * bottom of the content pane, which a JFrame lays out with BorderLayout. It must run before
     * start, because start enables buttons that exist only after addButtonsPanel.
     */
    public void setGUIOptions()
    {
        this.setIconImage(Toolkit.getDefaultToolkit().getImage(this.getClass().getResource("/images/fiets.png")));
        // Closing the window goes through dialogClosing, which logs the stop, closes both
        // databases and ends the JVM.
        this.addWindowListener(new WindowAdapter()
        {
        	public void windowClosing(WindowEvent windowEvent){
        		dialogClosing();
        	}        
        });
        
        //MenuBar toevoegen
        this.addMenuBar();

        // fietser details
        Container pnlOverallContainer = this.getContentPane();
        this.addDeelnemerPanel(pnlOverallContainer);

        // gescande deelnemers
        this.addDeelnemersPanel(pnlOverallContainer);
        
        this.addButtonsPanel(pnlOverallContainer);
    }
    
    /**
     * Order matters here. The prefix is set first so that it reflects the JVM start. Settings load
     * before openDatabases because its log lines read TafelNr. The buttons are enabled last. A
     * false result from the database opening or from getAlgemeneParameters ends in dialogClosing.
     */
    public void start()
    {
    	this.setDagLicentiePrefix();
        this.setVisible(true);
        
        this.loadApplicationProperties("VwbRitOfflineScanner");
        
        if (this.checkApplicationVersion())
        {
	        if (this.openDatabases())
	        {
	        	// Shows scans left over from an earlier run before the operator sees the
	        	// parameters dialog.
	        	this.toonDeelnemersOpScherm();
	        	
	        	// The dialog gets the loaded Properties. Whatever they hold afterwards is written
	        	// to disk and shown in the title, and storeScan uses it for every later scan.
	        	VwbRitOfflineScannerAlgemeneParameters dialog = new VwbRitOfflineScannerAlgemeneParameters(this);
	        	if (dialog.getAlgemeneParameters(this.getAppProperties()))
	        	{
	        		this.saveApplicationProperties("VwbRitOfflineScanner");
	        		this.setScannerTitle();
	        		
	        		this.dbRT.addLog(String.format("FederatieRugnrsGebruiken=%s, DaglicentieRugnrsGebruiken=%s, RugNrPrefix66Gebruiken=%s", 
	        					this.isFederatieRugnrsGebruiken() ? "ja" : "neen",
	        					this.isDaglicentieRugnrsGebruiken() ? "ja" : "neen",
	        					this.isRugNrPrefix66Gebruiken() ? "ja" : "neen"
	        				), this.getAppProperties().get("TafelNr"));
	        		
	            	// Either flag turns on the bib number prompt for every stored scan, whatever
	            	// kind of code was scanned.
	            	if (this.isFederatieRugnrsGebruiken() || this.isDaglicentieRugnrsGebruiken())
	            	{
	            		this.rugnrInput = new VwbRitOfflineScannerRugNr(this);
	            	}
	        		
		        	JOptionPane.showMessageDialog(this.getContentPane(),
						    "Deze toepassing is nu helemaal klaar om gebruikt te worden.\n\nVergeet niet de deelnemers te exporteren na het afsluiten van de inschrijving "
						    + "en te importeren\nin de ONLINE toepassing (en daar de organisatie af te sluiten).", "Klaar om te scannen", JOptionPane.INFORMATION_MESSAGE);
		        	
		        	this.cmdStartScanning.setEnabled(true);
		        	this.cmdWisDeelnemers.setEnabled(true);

	        	}
	        	else
	        	{
	        		this.dialogClosing();
	        	}
	        }
        }
        else
        {
        	this.dialogClosing();
        }
    }
    
    /**
     * Reachability test only: a TCP connect to the host and port (443 where it names none) of the
     * vwbrit.appvendor.url setting with a 3000 ms timeout, with no HTTP request. A false result
     * makes the callers refuse downloads or skip the version check.
     */
    private boolean isDorvoBexOnInternetReachable()
    {
    	logger.debug("checking internet using tcp/ip socket with 3s timeout");

        try {
            try (Socket soc = new Socket()) {
            	URL appVendor = new URL(System.getProperty("vwbrit.appvendor.url", "https://www.appvendor.example"));
            	soc.connect(new InetSocketAddress(appVendor.getHost(), appVendor.getPort() == -1 ? 443 : appVendor.getPort()), 3000);
            	logger.info("internet connection ok");
            	return true;
            }
        } catch (UnknownHostException unknown) {
        	logger.error("can't connect to the internet (1)", unknown);
        } catch (IOException io) {
        	logger.error("can't connect to the internet (2)", io);
        }
        
        return false;
        
    }
    /**
     * A missing settings file gives defaults: table 1, distance 80, no bib numbers and the 66
     * prefix rule on. Any other load error is shown and keeps whatever was read so far, without
     * these defaults, so later reads of TafelNr may find nothing.
     */
    private void loadApplicationProperties(String appName)
    {
		Properties appProperties = new Properties();
		
		try {
			appProperties.loadFromXML(new FileInputStream(new File(this.getAppHomeFolder() + appName + ".xml")));
			logger.info("instellingen geladen {}", appProperties);
		}
		catch (FileNotFoundException fnf)
		{
			logger.debug("no geen instellingen gevonden");
			
    	    appProperties.put("TafelNr", "1");
    	    appProperties.put("Afstand", "80");
    	    
    	    appProperties.put("FederatieRugnrsGebruiken", "false");
    	    appProperties.put("DaglicentieRugnrsGebruiken", "false");
    	    appProperties.put("RugNrPrefix66Gebruiken", "true");
		}
		catch (Exception e) {
			logger.error("Fout tijdens laden scanner instellingen", e);
			JOptionPane.showMessageDialog(this, e.getMessage(), "Fout tijdens laden scanner instellingen", JOptionPane.ERROR_MESSAGE);
		}

		this.setAppProperties(appProperties);
    }

    /**
     * Overwrites the settings file in the home folder. It runs after the parameters dialog and
     * whenever a distance code is scanned. A failure is only reported, not retried.
     */
    private void saveApplicationProperties(String appName)
    {
    	try (FileOutputStream settings = new FileOutputStream(new File(this.getAppHomeFolder() + appName + ".xml"))) {
    		this.getAppProperties().storeToXML(settings, null);
    		logger.info("instellingen bewaard {}", this.getAppProperties());
		}
		catch (Exception e) {
			logger.error("Fout tijdens bewaren scanner instellingen", e);
			JOptionPane.showMessageDialog(this, e.getMessage(), "Fout tijdens bewaren scanner instellingen", JOptionPane.ERROR_MESSAGE);
		}
    }

   /**
    * Every exit path of the application passes through here.
    */
   private void dialogClosing()
    {
    	this.dialogClosed();
    }
    
    /**
     * Writes the stop entry while the scan database is still open, closes the reference database
     * and then the scan database, and ends the JVM. System.exit does not return, so code after a
     * call to dialogClosing never runs. The null checks cover an exit that happens before
     * openDatabases created the handles.
     */
    private void dialogClosed()
    {
    	logger.debug("afsluiten");
    	
    	if (this.dbRT != null)
    	{
	    	this.dbRT.addLog("toepassing gestopt", this.getAppProperties().get("TafelNr"));
    	}
    	
    	if (this.dbRef != null)
    	{
	       	this.dbRef.closeDatabase();
    	}
 
    	if (this.dbRT != null)
    	{
	    	this.dbRT.closeDatabase();
    	}
    	
    	logger.debug("afgesloten");
    	
    	System.exit(0);
    }
    
    /**
     * Opens the scan database first so that later events can be logged, then the reference
     * database. When the reference database will not open, a download is offered only if the
     * vendor host answers the socket test. Refusing the download, or having no connection, closes
     * the application, and those are the only paths that set the result to false.
     */
    private boolean openDatabases()
    {
    	boolean openOK = true;
    	
    	// eerst de RT scan db openen
    	this.dbRT = new VwbRitDBRT(this.getAppHomeFolder() + "vwbrit-scan.db3");
    	String[] tables = {"vwbrit_scan", "vwbrit_log"};
    	
    	if (this.dbRT.openDatabase(tables))
    	{
    		this.dbRT.addLog(String.format("toepassing %s gestart op '%s' (%s, %s, %s)", 
    				this.manifestAttributes.getValue("Implementation-Title"),
    				this.getComputerName(),
    				OSInfo.getOSName(), OSInfo.getArchName(), System.getProperty("user.name")), this.getAppProperties().get("TafelNr"));
    	}
    	
    	// dan de REF db openen of de download starten
    	this.dbRef = new VwbRitDBRef(this.getAppHomeFolder() + "vwbrit-reference.db3");
    	// Links the reference database into the scan database, whether it opens at once or only
    	// after a download.
    	this.dbRT.setDbRef(this.dbRef);

    	String[] reftables = {"vwbrit_fietser"};
    	
    	if (this.dbRef.openDatabase(reftables))
    	{
        	this.checkVWBLedenVersion();
    	}
    	else
    	{
    		// we moeten eerst controlleren of er wel een internet connectie is
    		if (this.isDorvoBexOnInternetReachable())
    		{
    			if (JOptionPane.showConfirmDialog(this, "De VwbRit referentie databank (met VWB leden info) kan niet geladen worden. Vermoedelijk gebruikt U de\n "
    					+ "toepassing voor de eerste keer en zijn de gegevens nooit eerder gedownload. Er is een internet connectie\n"
    					+ "actief, mogen de gegevens gedownload worden?", "Download bevestiging?", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION)
    			{
		        	// The handle is closed before the download and reopened with the no-argument
		        	// openDatabase afterwards, so that it reads the file the download left in the
		        	// home folder.
		        	this.dbRef.closeDatabase();
		        	
		        	VwbRitOfflineScannerDownloader downloader = new VwbRitOfflineScannerDownloader(this);
		
		        	downloader.downloadVwbRitRefDB(this.getAppHomeFolder());
		
		        	if (this.dbRef.openDatabase())
		        	{
		            	// A fresh download still goes through the age check, since the rule
		            	// applies to whatever data was downloaded.
		            	this.checkVWBLedenVersion();
		        	}
    			}
    			else
    			{
    				JOptionPane.showMessageDialog(this.getContentPane(),
    	    					"De toepassing worden afgesloten omdat de download niet mag worden uitgevoerd.", "Download niet toegelaten", JOptionPane.INFORMATION_MESSAGE);
    				
    				openOK = false;
    				this.dialogClosing();
    			}
    		}
    		else
    		{
    			 JOptionPane.showMessageDialog(this.getContentPane(),
    					 "De VwbRit referentie databank (met VWB leden info) kan niet geladen worden. Vermoedelijk gebruikt U de\n toepassing voor de eerste keer en zijn de gegevens nooit eerder gedownload."
    					 + " Er is echter geen internet connectie\nactief zodat de download niet mogelijk is en het programma zal afgesloten worden!", "Download niet mogelijk", JOptionPane.ERROR_MESSAGE);

    			 openOK = false;
    			 this.dialogClosing();
    		}
    	}
    	
    	return openOK;
    }
    
    /**
     * Reads the sync timestamp stored in the reference database and compares it with now in whole
     * days, truncated: a sync 7 days and 23 hours old gives 7 and passes, while one 8 days old
     * does not. Stale data leads to a download offer when online, or to closing otherwise. After a
     * download the method calls itself to check the new file. When no timestamp is found, nothing
     * is checked and true is returned.
     */
    private boolean checkVWBLedenVersion()
    {
    	boolean openOK = true;
    	
    	Map<String, Object> param = new HashMap<String, Object>();
	                	
		if (this.dbRef.getVWBLedenSyncVersion(param))
		{
			logger.debug("VWBLedenSyncVersion: {}", param);

			// Stays 0 when the timestamp cannot be parsed, so such a value counts as fresh.
			long diff = 0;
			
			try {
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				Date vwbLedenSyncVersion = sdf.parse(param.get("paramvalue").toString());
				Date currentDT = new Date();
				
		        diff = TimeUnit.DAYS.convert((currentDT.getTime() - vwbLedenSyncVersion.getTime()), TimeUnit.MILLISECONDS);
			}
			catch (ParseException e) {
				logger.error("VWBLedenSyncVersion waarde '{}' kan niet vertaald worden in een geldige datum en tijd: {}", param.get("paramvalue"), e.getMessage());
			}
			
        	this.dbRT.addLog("referentie db VWB leden sync versie is "+ param.get("paramvalue"), this.getAppProperties().get("TafelNr"));
					        	
			if (diff <= this.maxVWBLedenSyncDays)
			{
            	JOptionPane.showMessageDialog(this.getContentPane(), "De VwbRit referentie database bevat VWB leden van "
            			+ param.get("paramvalue") + " en is daarmee " + diff + " dagen oud.\n"
            			+ "Houd er rekening mee dat deze software enkel zal werken als de informatie maximum " + this.maxVWBLedenSyncDays + " dagen oud is!");
            	openOK = true;
			}
			else
			{
				if (this.isDorvoBexOnInternetReachable())
				{
					if (JOptionPane.showConfirmDialog(
								this, "De VwbRit referentie database bevat VWB leden van "
										+ param.get("paramvalue") + " en is daarmee " + diff +
										" dagen oud\nwat meer is dan het maximum toegelaten aantal dagen van " + this.maxVWBLedenSyncDays + "!\n" +
										"Er is een internet connectie actief, mogen de gegevens gedownload worden?", "Download bevestiging?", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION)
					{
			        	// Same close, download and reopen sequence as in openDatabases. The
			        	// recursive call then checks the downloaded data again and can offer yet
			        	// another download.
			        	this.dbRef.closeDatabase();
			        	
			        	VwbRitOfflineScannerDownloader downloader = new VwbRitOfflineScannerDownloader(this);

		        		downloader.downloadVwbRitRefDB(this.getAppHomeFolder());

		        		if (this.dbRef.openDatabase())
		                {
		                	this.checkVWBLedenVersion();
		                }
					}
					else
					{
						JOptionPane.showMessageDialog(this.getContentPane(),
	        					"De toepassing worden afgesloten omdat de download niet mag worden uitgevoerd.", "Download niet toegelaten", JOptionPane.INFORMATION_MESSAGE);
						
						openOK = false;
						this.dialogClosing();
					}
				}
				else
				{
                	JOptionPane.showMessageDialog(this.getContentPane(), "De VwbRit referentie database bevat VWB leden van "
                			+ param.get("paramvalue") + " en is daarmee " + diff +
                			" dagen oud\nwat meer is dan het maximum toegelaten aantal dagen van " + this.maxVWBLedenSyncDays + "! Er is echter geen internet connectie actief\n" +
                			"zodat de download niet mogelijk is en het programma zal afgesloten worden!", "Download niet mogelijk", JOptionPane.ERROR_MESSAGE);
                	
                	openOK = false;
                	this.dialogClosing();
                }
            }
		}
    	
    	return openOK;
    }
    
    /**
     * Builds two menus. Bestand holds the three exports, a manual download and exit; Zoeken holds
     * the three lookups. The menus have mnemonics B and Z, and only the name search has a
     * shortcut, F3.
     */
    private void addMenuBar()
    {
        JMenuBar mnuMain = new JMenuBar();
        this.setJMenuBar(mnuMain);

        JMenu mnuBestand = new JMenu("Bestand");
        mnuBestand.setMnemonic(KeyEvent.VK_B);
        mnuMain.add(mnuBestand);
        
        //Maak XML export voor de web toepassing
        JMenuItem mnuBestandExportXML = new JMenuItem("Export deelnemers (om te kunnen importeren in de VwbRit online software)");
        mnuBestand.add(mnuBestandExportXML);
        mnuBestandExportXML.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                exportDeelnemersXML();
            }
        });

        JMenuItem mnuBestandExportCSV = new JMenuItem("Export deelnemers (als .csv)");
        mnuBestand.add(mnuBestandExportCSV);
        mnuBestandExportCSV.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                exportDeelnemersCSV();
            }
        });
        
        JMenuItem mnuBestandExportHTML = new JMenuItem("Export deelnemers (als .html)");
        mnuBestand.add(mnuBestandExportHTML);
        mnuBestandExportHTML.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
            	exportDeelnemersHTML();
            }
        });
        
        JMenuItem mnuBestandDownloadVwbRitRefDB = new JMenuItem("Download VwbRit fietsers");
        mnuBestand.add(mnuBestandDownloadVwbRitRefDB);
        mnuBestandDownloadVwbRitRefDB.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
            	// The manual download asks for no confirmation and checks no age; it only reports
            	// the sync timestamp of what arrived. It relies on openDatabases having created
            	// dbRef and dbRT.
            	dbRef.closeDatabase();

            	VwbRitOfflineScannerDownloader downloader = new VwbRitOfflineScannerDownloader(VwbRitOfflineScannerDialog.this);
            	
            	downloader.downloadVwbRitRefDB(getAppHomeFolder());
            	
            	if (dbRef.openDatabase())
            	{
        			Map<String, Object> param = new HashMap<String, Object>();
    				
	            	if (dbRef.getVWBLedenSyncVersion(param))
	            	{
            			logger.debug("VWBLedenSyncVersion: {}", param);
            			 
            			dbRT.addLog("referentie db VWB leden sync versie is "+ param.get("paramvalue"), getAppProperties().get("TafelNr"));
						 
						JOptionPane.showMessageDialog(getContentPane(), "De VwbRit referentie database bevat VWB leden van "
								 + param.get("paramvalue") + ".");
	            	}
            	}
           	}
        });
        
        JMenuItem mnuBestandAfsluiten = new JMenuItem("Afsluiten");
        mnuBestand.add(mnuBestandAfsluiten);
        mnuBestandAfsluiten.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
            	dialogClosing();
            }
        });

        JMenu mnuZoeken = new JMenu("Zoeken");
        mnuZoeken.setMnemonic(KeyEvent.VK_Z);
        mnuMain.add(mnuZoeken);

        JMenuItem mnuZoekFietserOpNaam = new JMenuItem("fietser op naam");
        mnuZoekFietserOpNaam.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F3, 0));
        
        mnuZoeken.add(mnuZoekFietserOpNaam);
        mnuZoekFietserOpNaam.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
            	zoekFietserOpNaam();
            }
        });

        
        JMenuItem mnuZoekClubLeden = new JMenuItem("zoek club leden");
        
        mnuZoeken.add(mnuZoekClubLeden);
        mnuZoekClubLeden.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
            	zoekClubLeden();
            }
        });
        
        JMenuItem mnuZoekDeelnemerViaRugNr = new JMenuItem("deelnemer via rugnr");
        
        mnuZoeken.add(mnuZoekDeelnemerViaRugNr);
        mnuZoekDeelnemerViaRugNr.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
            	zoekDeelnemerViaRugNr();
            }
        });
        
    }
    
    /**
     * Shows the last stored participant in five grey labels. Row 0 has the name over columns 0 to
     * 2, the gender in column 3 and the barcode in column 4. Row 1 has the federation in column 0
     * and the club over columns 1 to 4. toonDeelnemerOpScherm fills them.
     */
    private void addDeelnemerPanel(Container parent)
    {
       //deelnemer details
       JPanel pnlDeelnemer = new JPanel();
       pnlDeelnemer.setBorder(new TitledBorder("Gescande deelnemer"));
       GridBagLayout pnlDeelnemerGBL = new GridBagLayout();
       // Base widths in pixels for the five columns. Only column 1 has a weight, so it takes all
       // extra width when the window grows.
       pnlDeelnemerGBL.columnWidths = new int[] {100,  200, 200, 30,      200}; //breedte labels en velden
       pnlDeelnemerGBL.columnWeights = new double[]{0.0, 1.0, 0.0, 0.0, 0.0, Double.MIN_VALUE};
       pnlDeelnemer.setLayout(pnlDeelnemerGBL);

        this.lblLidnaam = new JLabel("-");
        this.lblLidnaam.setOpaque(true);
        this.lblLidnaam.setBackground(new Color(220, 220, 220));
        // deriveFont keeps the family and style of the global label font but fixes this label at
        // 24 points, whatever size the constructor gave the base font.
        this.lblLidnaam.setFont(UIManager.getFont("Label.font").deriveFont(24f));

        GridBagConstraints lblLidnaamGBC = new GridBagConstraints();
        lblLidnaamGBC.anchor = GridBagConstraints.WEST;
        lblLidnaamGBC.fill   = GridBagConstraints.HORIZONTAL;
        lblLidnaamGBC.insets = new Insets(0, 0, 0, 5);
        lblLidnaamGBC.gridwidth = 3;
        lblLidnaamGBC.gridx = 0;
        lblLidnaamGBC.gridy = 0;
        pnlDeelnemer.add(this.lblLidnaam, lblLidnaamGBC);
        
        this.lblGeslacht = new JLabel("-");
        this.lblGeslacht.setOpaque(true);
        this.lblGeslacht.setHorizontalAlignment(JLabel.CENTER);
        this.lblGeslacht.setBackground(new Color(220, 220, 220));
        this.lblGeslacht.setFont(UIManager.getFont("Label.font").deriveFont(24f));

        GridBagConstraints lblGeslachtGBC = new GridBagConstraints();
        lblGeslachtGBC.anchor = GridBagConstraints.WEST;
        lblGeslachtGBC.fill   = GridBagConstraints.HORIZONTAL;
        lblGeslachtGBC.insets = new Insets(0, 0, 0, 5);
        lblGeslachtGBC.gridx = 3;
        lblGeslachtGBC.gridy = 0;
        pnlDeelnemer.add(this.lblGeslacht, lblGeslachtGBC);
        
        this.lblBarcode = new JLabel("-");
        this.lblBarcode.setOpaque(true);
        this.lblBarcode.setHorizontalAlignment(JLabel.RIGHT);
        this.lblBarcode.setBackground(new Color(220, 220, 220));
        this.lblBarcode.setFont(UIManager.getFont("Label.font").deriveFont(24f));

        GridBagConstraints lblBarcodeGBC = new GridBagConstraints();
        lblBarcodeGBC.anchor = GridBagConstraints.WEST;
        lblBarcodeGBC.fill   = GridBagConstraints.HORIZONTAL;
        lblBarcodeGBC.gridx = 4;
        lblBarcodeGBC.gridy = 0;
        pnlDeelnemer.add(this.lblBarcode, lblBarcodeGBC);
        
        this.lblFederatie = new JLabel("-");
        this.lblFederatie.setOpaque(true);
        this.lblFederatie.setBackground(new Color(220, 220, 220));
        this.lblFederatie.setFont(UIManager.getFont("Label.font").deriveFont(20f));

        GridBagConstraints lblFederatieGBC = new GridBagConstraints();
        lblFederatieGBC.anchor = GridBagConstraints.WEST;
        lblFederatieGBC.fill   = GridBagConstraints.HORIZONTAL;
        lblFederatieGBC.insets = new Insets(5, 0, 0, 5);
        lblFederatieGBC.gridx = 0;
        lblFederatieGBC.gridy = 1;
        pnlDeelnemer.add(this.lblFederatie, lblFederatieGBC);

        this.lblClubnaam = new JLabel("-");
        this.lblClubnaam.setOpaque(true);
        this.lblClubnaam.setBackground(new Color(220, 220, 220));
        this.lblClubnaam.setFont(UIManager.getFont("Label.font").deriveFont(20f));

        GridBagConstraints lblClubnaamGBC = new GridBagConstraints();
        lblClubnaamGBC.anchor = GridBagConstraints.WEST;
        lblClubnaamGBC.fill   = GridBagConstraints.HORIZONTAL;
        lblClubnaamGBC.insets = new Insets(5, 0, 0, 0);
        lblClubnaamGBC.gridwidth = 4;
        lblClubnaamGBC.gridx = 1;
        lblClubnaamGBC.gridy = 1;
        pnlDeelnemer.add(this.lblClubnaam, lblClubnaamGBC);

        parent.add(pnlDeelnemer, BorderLayout.PAGE_START);
    }
    
    /**
     * Table of stored scans inside a scroll pane. With auto resize off, the preferred widths set
     * below hold, and the scroll pane shows a horizontal bar when the columns are wider than the
     * view.
     */
    private void addDeelnemersPanel(Container parent)
    {
        // VwbRit deelnemers
        JPanel pnlDeelnemers = new JPanel();
        pnlDeelnemers.setLayout(new BorderLayout());
        pnlDeelnemers.setBorder(new TitledBorder("Gescande deelnemers"));
        JScrollPane pnlDeelnemersScroller = new JScrollPane();
        pnlDeelnemers.add(pnlDeelnemersScroller);
        this.tblDeelnemers = new JTable();
        this.tblDeelnemers.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        this.tblDeelnemers.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        this.tblDeelnemers.setFillsViewportHeight(true);
        // Every cell is read-only. The model starts with one empty row, which setRowCount(0)
        // removes once the columns are set up, leaving the table empty until rows are loaded.
        this.tblDeelnemers.setModel(new DefaultTableModel(
        		new Object[][] {
        			{null, null, null, null, null, null, null, null},
        		},
        		new String[] {
        			"federatie", "barcode", "fietser naam", "clubnaam", "inschrijf tijd", "tafel", "afstand", "rugnr"
        		}) 
        {
            Class[] columnTypes = new Class[] { String.class, String.class, String.class, String.class, String.class, String.class, String.class, String.class };
            
            public Class getColumnClass(int columnIndex) { return columnTypes[columnIndex]; };
            boolean[] columnEditables = new boolean[] {false, false, false, false, false, false, false, false};
            public boolean isCellEditable(int row, int column) { return columnEditables[column]; }
        });
        
        DefaultTableCellRenderer centerRenderer = new DefaultTableCellRenderer();
        centerRenderer.setHorizontalAlignment( JLabel.CENTER );
        
        DefaultTableCellRenderer rightRenderer = new DefaultTableCellRenderer();
        rightRenderer.setHorizontalAlignment( JLabel.RIGHT );
        

        this.tblDeelnemers.getColumnModel().getColumn(0).setPreferredWidth(40);
        this.tblDeelnemers.getColumnModel().getColumn(0).setCellRenderer(new VwbRitFederatieColor());
        this.tblDeelnemers.getColumnModel().getColumn(1).setPreferredWidth(100);
        this.tblDeelnemers.getColumnModel().getColumn(2).setPreferredWidth(300);
        this.tblDeelnemers.getColumnModel().getColumn(3).setPreferredWidth(200);
        this.tblDeelnemers.getColumnModel().getColumn(4).setPreferredWidth(120);
        this.tblDeelnemers.getColumnModel().getColumn(5).setPreferredWidth(20);
        this.tblDeelnemers.getColumnModel().getColumn(5).setCellRenderer(centerRenderer);
        this.tblDeelnemers.getColumnModel().getColumn(6).setPreferredWidth(30);
        this.tblDeelnemers.getColumnModel().getColumn(6).setCellRenderer(centerRenderer);
        this.tblDeelnemers.getColumnModel().getColumn(7).setPreferredWidth(40);
        this.tblDeelnemers.getColumnModel().getColumn(7).setCellRenderer(rightRenderer);
        
        pnlDeelnemersScroller.setViewportView(this.tblDeelnemers);
        ((DefaultTableModel) this.tblDeelnemers.getModel()).setRowCount(0);

        parent.add(pnlDeelnemers, BorderLayout.CENTER);
    }
    
    public Properties getAppProperties()
    {
		return appProperties;
	}
    
    public void setAppProperties(Properties appProperties)
    {
		this.appProperties = appProperties;
	}
 
    private void addButtonsPanel(Container parent)
    {
        //buttons panel
        JPanel pnlButtons = new JPanel(new FlowLayout(FlowLayout.LEFT));
        GridBagConstraints pnlButtonsGBC = new GridBagConstraints();
        pnlButtonsGBC.fill = GridBagConstraints.HORIZONTAL;
        pnlButtonsGBC.gridx = 0;
        pnlButtonsGBC.gridy = 3;
               
        this.cmdStartScanning = new JButton("start scanning");
        this.cmdStartScanning.setName("StartScanning");
        this.cmdStartScanning.setEnabled(false);
        this.cmdStartScanning.setMnemonic(KeyEvent.VK_S);
        // Each pass of this loop reads one code from the VwbRitOfflineScannerInput dialog and
        // hands it to processBarcode. processBarcode returns true for every code, so only null or
        // empty input ends the loop.
        this.cmdStartScanning.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
            	boolean continueScanning = true;

            	VwbRitOfflineScannerInput licentieInput = new VwbRitOfflineScannerInput(VwbRitOfflineScannerDialog.this);

            	do {
	            	String ID = licentieInput.getBarcode();
	            	
	            	if (ID != null && ID.isEmpty() == false)
	            	{
	            		continueScanning = processBarcode(ID);
	            	}
	            	else
	            	{
	            		continueScanning = false;
	            	}
            	}while(continueScanning);
            }
        });
        
        pnlButtons.add(this.cmdStartScanning);
        
        this.cmdWisDeelnemers = new JButton("wis (geselecteerde) deelnemers");
        this.cmdWisDeelnemers.setEnabled(false);
        this.cmdWisDeelnemers.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
	            if (tblDeelnemers.getSelectedRows().length > 0)
	            {
	            	if (JOptionPane.showConfirmDialog(getContentPane(), String.format("Bent U zeker de %d geselecteerde te willen wissen?", tblDeelnemers.getSelectedRows().length), "Wis bevestiging", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)
	                {
	            		// Deletes by the barcode in model column 1. The table has no sorter, so
	            		// view row indexes equal model indexes. Rows are reloaded only after the
	            		// loop, so the indexes stay valid while deleting.
	            		for (int rowNo : tblDeelnemers.getSelectedRows())
	            		{
		            		logger.info("te wissen barcode '{}'", tblDeelnemers.getModel().getValueAt(rowNo, 1));
		
		            		// A count of 0 means no scan row was deleted. The error is shown for
		            		// that row and the loop continues with the next selected row.
		            		if (dbRT.deleteSingleDeelnemerByBarcode(tblDeelnemers.getModel().getValueAt(rowNo, 1).toString()) > 0)
		            		{
			            		logger.info("deelnemer '{}' gewist", tblDeelnemers.getModel().getValueAt(rowNo, 1));
			            		dbRT.addLog(String.format("deelnemer '%s' gewist", tblDeelnemers.getModel().getValueAt(rowNo, 1)), getAppProperties().get("TafelNr"));
		            		}
		            		else
		            		{
		            			 JOptionPane.showMessageDialog(getContentPane(),
	    										String.format("Deelnemer met barcode '%s' kon niet gewist worden. Zie logfile voor meer info.", tblDeelnemers.getModel().getValueAt(rowNo, 1)), "Wis probleem", JOptionPane.ERROR_MESSAGE);
		            		}
						}
	            		
	            		// Rebuilds the table from the database so that it shows exactly the rows
	            		// that remain.
	            		toonDeelnemersOpScherm();

	            		JOptionPane.showMessageDialog(getContentPane(),
    											"Geselecteerde deelnemers gewist.");
	            	}
	            	else
	            	{
	            		JOptionPane.showMessageDialog(getContentPane(),
										"Geen deelnemers gewist.");
	            	}	
	            }
	            else
	            {
	            	JOptionPane.showMessageDialog(getContentPane(),
									"Er zijn geen deelnemers geselecteerd zodat ze ook niet kunnen gewist worden.", "Geen deelnemer(s) geselecteerd", JOptionPane.ERROR_MESSAGE);
	            }
            }
        });
        pnlButtons.add(this.cmdWisDeelnemers);

        parent.add(pnlButtons, BorderLayout.PAGE_END);
    }
    
    /**
     * Example: title X with TafelNr 2 and Afstand 80 gives "X: Tafel 2, Afstand 80 km".
     */
    private void setScannerTitle()
    {
    	Object tafelNr = this.getAppProperties().get("TafelNr");
    	Object afstand = this.getAppProperties().get("Afstand");

    	this.setTitle(String.format("%s: Tafel %s, Afstand %s km", this.manifestAttributes.getValue("Implementation-Title"), tafelNr, afstand));
    }

    /**
     * A code made of D0 and three digits sets the distance instead of storing a participant:
     * "D0080" becomes "80", and the replaceFirst keeps one zero, so "D0000" becomes "0". The new
     * distance is saved at once, and storeScan applies it to every later scan.
     */
    private boolean processBarcode(String barcode)
    {
    	boolean continueScanning = true;
    	logger.info("verwerking barcode '{}'", barcode);

    	//afstand
    	if (barcode.matches("^D0([0-9]{3})$"))
    	{
    		//strip 0's vooraan
    		String afstand = barcode.substring(2).replaceFirst("^0+(?!$)", "");

    		this.getAppProperties().put("Afstand", afstand);
    		this.saveApplicationProperties("VwbRitOfflineScanner");
        	this.setScannerTitle();
        	logger.info("nieuwe afstand is {} km", afstand);
    	}
    	// elke andere code is een deelnemer
    	else
    	{
    		continueScanning = this.bewaarDeelnemer(barcode);
    	}
    	
    	return continueScanning;
    }

    /**
     * Returns false only when the bib number was linked, which ends the prompt loop in
     * bewaarDeelnemer. A number already held by another scan, or an update that changed no row,
     * returns true, so the operator is asked again.
     */
    private boolean processRugNr(String barcode, long rugnr)
    {
    	boolean continueScanning = true;
    	logger.info("verwerking rugnr {} voor barcode {}", rugnr, barcode);
    	
    	Map<String, Object> fietser = new HashMap<String, Object>();
    	
    	// als het rugnr al gebruikt is, dan geef een fout
        if (this.zoekRugNr(rugnr, fietser))
        {
        	JOptionPane.showMessageDialog(this, String.format("Rugnr %d is reeds gebruikt bij barcode %s (%s) op %s!", rugnr, fietser.get("barcode"), fietser.get("lidnaam"), fietser.get("createdt")), "Fout tijdens het koppelen van het rugnr", JOptionPane.ERROR_MESSAGE);
        }
        else
        {
	    	// The bib number goes onto the scan row with this barcode, which for day licences and
	    	// register or member-number lookups is the barcode bewaarDeelnemer put in place of the
	    	// scanned text.
	    	int rowCount = this.dbRT.setDeelnemerRugNrByBarcode(rugnr, barcode);
	    	logger.info("set {}/{} rugnr count {}", barcode, rugnr, rowCount);
	       	if (rowCount == 0)
	    	{
	        	JOptionPane.showMessageDialog(this, "Het rugnr kon niet gekoppeld worden aan de deelnemer! Zie logfile voor meer info.", "Fout tijdens het koppelen van het rugnr", JOptionPane.ERROR_MESSAGE);
	    		continueScanning = true;
	    	}
	    	else
	    	{
	    		continueScanning = false;
	    	}
        }
    	
    	return continueScanning;
    }
    
    /**
     * Normalises a scanned code, decides its kind and stores it, then asks for a bib number when
     * that is on. The checks run in fixed order: day licence codes, 88 tickets, reference barcode,
     * register code, member number. The first match wins and nothing after it is tried. Every path
     * returns true, so an unknown or failed scan does not stop the scanning loop.
     */
    public boolean bewaarDeelnemer(String barcode)
    {
    	boolean continueScanning = true;
    	boolean storeScanOk 	 = false;

    	logger.info("bewaren barcode '{}'", barcode);
		
		// correctie van verkeerd gescande barcodes
		if (barcode.equalsIgnoreCase("DLQD"))
		{
			barcode = "DLAD";
		}
		else if (barcode.matches("^[\\xE0\\x26\\xE9\\x22\\x27\\x28\\xA7\\xE8\\x21\\xE7m\\x2EdD]+$") == true)
		{
     		// The pattern above admits only characters that are keys of this map, so every
     		// character is replaced and none turns into the text "null" that a missing key would
     		// append.
     		Map<Integer, String> chars = new HashMap<Integer, String>();
    		chars.put(0xE0, "0");
    		chars.put(0x26, "1");
    		chars.put(0xE9, "2");
    		chars.put(0x22, "3");
    		chars.put(0x27, "4");
    		chars.put(0x28, "5");
    		chars.put(0xA7, "6");
    		chars.put(0xE8, "7");
    		chars.put(0x21, "8");
    		chars.put(0xE7, "9");
    		chars.put(0x6D, ";");
    		chars.put(0x2E, ";");
    		chars.put(0x64, "D");
    		chars.put(0x44, "D");
    		StringBuffer newBarcode = new StringBuffer();
        	        	
	        for (int i = 0; i < barcode.length(); i++) {
	        	// Characters are looked up by their code point as an Integer, so each key must be
	        	// written as that code point.
	        	newBarcode.append(chars.get((int) barcode.charAt(i)));
			}
	        
	        logger.info("AZERTY lower row geconverteerde tekens '{}' geconverteerd in '{}'", barcode, newBarcode);
	        barcode = newBarcode.toString();
		}

		Map<String, Object> fietser = new HashMap<String, Object>();

		// bij een dag licentie moet een unieke barcode gekoppeld worden
		if (barcode.equalsIgnoreCase("DLAD"))
		{
			fietser.put("barcode", String.format("T%s%s%04d", this.getAppProperties().get("TafelNr"), this.getDagLicentiePrefix(), dagLicentieSequence.getAndIncrement()));
			fietser.put("lidnaam", "daglicentie");
			fietser.put("federatieid", "geen");
			fietser.put("clubnr", 99999998);
			fietser.put("clubnaam", "daglicenties (adolesent)");

			logger.info("DLAD: {}", fietser);

			storeScanOk = this.storeScan(fietser, "dl");
			// Later steps, above all the bib number update, must use the generated barcode and not
			// DLAD.
			barcode = fietser.get("barcode").toString();
		}
		else if (barcode.equalsIgnoreCase("DLJN"))
		{
			fietser.put("barcode", String.format("T%s%s%04d", this.getAppProperties().get("TafelNr"), this.getDagLicentiePrefix(), dagLicentieSequence.getAndIncrement()));
			fietser.put("lidnaam", "daglicentie");
			fietser.put("federatieid", "geen");
			fietser.put("clubnr", 99999995);
			fietser.put("clubnaam", "daglicenties (jongere)");

			logger.info("DLJN: {}", fietser);

			storeScanOk = this.storeScan(fietser, "dl");
			barcode = fietser.get("barcode").toString();
		}
		// losse kaartjes hebben een uniek formaat (88xxxxxx)
		else if (barcode.matches("^88\\d{6}$"))
		{
			fietser.put("barcode", barcode);
			fietser.put("lidnaam", "daglicentie");
			fietser.put("federatieid", "geen");
			fietser.put("clubnr", 99999998);
			fietser.put("clubnaam", "daglicenties (adolesent)");

			logger.info("DLAD: {}", fietser);

			storeScanOk = this.storeScan(fietser, "dl");
		}
		// zoek de barcode in de referentie database
		else if (this.dbRef.getFietserByBarcode(barcode, fietser))
		{
			logger.info("fietser gevonden via barcode: {}", fietser);
			storeScanOk = this.storeScan(fietser, "fb");
		}
		//is de barcode het stuk code 39 van de ID/rijbewijs code
		else if (this.zoekFietserViaRRNR(barcode, fietser))
		{
			logger.info("fietser gevonden via rrnr: {}", fietser);
			storeScanOk = this.storeScan(fietser, "rrnr");
			barcode = fietser.get("barcode").toString();
		}
		//zoek een lidnummer
		else if (this.zoekFietserViaLidNr(barcode, fietser))
		{
			logger.info("fietser gevonden via lidnr: {}", fietser);
			storeScanOk = this.storeScan(fietser, "menu");
			barcode = fietser.get("barcode").toString();
		}
		else
		{
			logger.warn("fietser niet gevonden via barcode '{}'", barcode);

			this.dbRT.addLog(String.format("barcode '%s' niet gevonden", barcode), this.getAppProperties().get("TafelNr"));
					
			JOptionPane.showMessageDialog(this, "Fietser met barcode '" + barcode + "' niet gevonden in de database.", "Fietser niet gekend", JOptionPane.ERROR_MESSAGE);
		}	
		
		// Only a scan that storeScan inserted reaches the table. A failed insert has already been
		// reported by storeScan.
		if (storeScanOk)
		{
			if (this.rugnrInput != null)
			{
				boolean continueRugNrScanning = true;
				String rugNr = null;
				
				// This loop repeats until processRugNr links a number, so the operator cannot
				// return to scanning without a bib number that is still free.
				do {
					// vraag om een rugnr input
					rugNr = this.rugnrInput.getBarcode();
						
					if (this.isRugNrPrefix66Gebruiken())
					{
						// With the 66 option on, only 66 followed by six digits is accepted, and
						// the leading 66 is dropped: "66000123" becomes "000123", stored as 123.
						// Other input shows an error and the prompt comes back.
						if (rugNr.matches("^66\\d{6}$"))
						{
							rugNr = rugNr.substring(2);
						}
						else
						{
							rugNr = null;
							
							JOptionPane.showMessageDialog(
									this, "Het ingevoerde rugnr heeft niet het 66xxxxxx formaat en is daardoor niet geldig!",
									"Verkeerd rugnr formaat", JOptionPane.ERROR_MESSAGE);
						}
					}
					else
					{
						// controleer of er toch een 66 bij staat
						if (rugNr.matches("^66\\d{6}$"))
						{
							// With the option off, a 66 code is still shortened the same way.
							// Other input is used as typed; it must be a number that fits a long.
							rugNr = rugNr.substring(2);
						}
						else if (!rugNr.isEmpty() && !rugNr.matches("^\\d{1,18}$"))
						{
							rugNr = null;
							
							JOptionPane.showMessageDialog(
									this, "Het ingevoerde rugnr is geen getal en is daardoor niet geldig!",
									"Verkeerd rugnr formaat", JOptionPane.ERROR_MESSAGE);
						}
					}

					// Empty input, or input rejected above, leaves rugNr null or empty and simply
					// prompts again.
					if (rugNr != null && rugNr.isEmpty() == false)
					{
						continueRugNrScanning = this.processRugNr(barcode, Long.valueOf(rugNr));
					}
					else
					{
						continueRugNrScanning = true;
					}
				}while(continueRugNrScanning);
				
				// rugNr holds the value that was just linked, so Long.valueOf cannot fail. The
				// number is put in the map only so that the table row shows it.
				fietser.put("rugnr", Long.valueOf(rugNr));
				this.toonDeelnemerInLijst(fietser);
			}	
			else
			{
				this.toonDeelnemerInLijst(fietser);
			}
		}
			
    	return continueScanning;
    }
    
    /**
     * Adds table number, distance and a timestamp to the participant map, inserts it with inptype
     * (dl, fb, rrnr or menu from bewaarDeelnemer) and shows it in the top panel. The map changes
     * in place, and the caller later puts the same map in the table, so these keys must be added
     * here first.
     */
    private boolean storeScan(Map<String, Object> fietser, String inptype)
    {
    	boolean storeOk = false;
    	
		// The cast requires string values, and Integer.valueOf throws on anything non-numeric. For
		// example, TafelNr "2" and Afstand "80" become the integers 2 and 80.
		fietser.put("tafelnr", Integer.valueOf((String) this.getAppProperties().get("TafelNr")));
		fietser.put("afstand", Integer.valueOf((String) this.getAppProperties().get("Afstand")));
		
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// Local time to the second; the XML export passes this text on unchanged in its DT
		// element.
		fietser.put("createdt", sdf.format(new Date()));
	
		int rowCount = this.dbRT.addDeelnemer(fietser, inptype);
		logger.info("insert {} scan count {}", fietser.get("barcode"), rowCount);
	
		if (rowCount == 0)
		{
			JOptionPane.showMessageDialog(this, "De deelnemer is NIET toegevoegd! Zie logfile voor meer info.", "Fout tijdens het toevoegen van een scan", JOptionPane.ERROR_MESSAGE);
		}
		else
		{
			storeOk = true;
			this.toonDeelnemerOpScherm(fietser);
		}
		
		return storeOk;
    }
    
    /**
     * lidnaam, barcode, federatieid and clubnaam must be present and non-null, because each is
     * converted with toString. geslacht is optional, and anything other than M or V shows a
     * question mark.
     */
    private void toonDeelnemerOpScherm(Map<String, Object> deelnemer)
    {
		this.lblLidnaam.setText(deelnemer.get("lidnaam").toString());

		if (deelnemer.containsKey("geslacht"))
		{
			switch(deelnemer.get("geslacht").toString())
			{
				case "M":  this.lblGeslacht.setText("♂"); break;
				case "V":  this.lblGeslacht.setText("♀"); break;
				default:   this.lblGeslacht.setText("?"); break;
			}
		}
		else
		{
			this.lblGeslacht.setText("?");
		}
		
		this.lblBarcode.setText(deelnemer.get("barcode").toString());
		this.lblFederatie.setText(deelnemer.get("federatieid").toString());
		this.lblClubnaam.setText(deelnemer.get("clubnaam").toString());
    }
    
    /**
     * The assignment inside the condition keeps the lookup result. On a hit, deelnemer is filled
     * with the scan that already holds the number.
     */
    private boolean zoekRugNr(Long rugNr, Map<String, Object> deelnemer)
    {
    	boolean rugNrGevonden = false;
    	
    	if (rugNrGevonden = this.dbRT.getDeelnemerByRugNr(rugNr, deelnemer))
        {
        	logger.debug("rugnr {} reeds eerder gebruikt bij {}", rugNr, deelnemer);
        }
    	
    	return rugNrGevonden;
    }
    
    /**
     * Members are matched by the lowercase hexadecimal SHA-1 of the 11-digit register number,
     * never by the number itself. The digits are hashed as the bytes getBytes gives in the
     * platform default charset. Input that yields no number skips the lookup and returns false.
     */
    private boolean zoekFietserViaRRNR(String barcode, Map<String, Object> fietser)
    {
		boolean fietserGevonden = false;
		
		//de code 39 staat op ID/rijbewijs kaart (verschillend afhankelijk van het formaat en generatie)
		// de gebruikte barcode is enkel het rijksregisternummer
		
		String rrnr = this.getRRNRFromInput(barcode);

		logger.debug("rrnr is '{}'", rrnr);

		if (rrnr.isEmpty() == false)
		{
			try {
				MessageDigest md = MessageDigest.getInstance("SHA-1");
				String rrnrsha1 = DatatypeConverter.printHexBinary(md.digest(rrnr.getBytes())).toLowerCase();
				logger.info("rrnr '{}' sha-1 digest is {}", rrnr, rrnrsha1);
	
				fietserGevonden = this.dbRef.getFietserByRRNR(rrnrsha1, fietser);
		   	}
		   	catch (NoSuchAlgorithmException e) {
		   		logger.error("SHA1 error", e);
		   	}
		}

		logger.info("fietser gevonden via rrnr '{}'? {}", rrnr, fietserGevonden);
						
		return fietserGevonden;
    }
    
    /**
     * Accepts two shapes. A run of 20 digits whose third digit is 0 or 1 and whose fifth is 0 to 3
     * keeps its first 11 digits. Otherwise a record with an 11-digit group, a 10 to 12 character
     * card number and two 8-digit groups, joined by comma, semicolon or M, gives the 11 digits:
     * "1;12345678901;AB12345678;11111111;22222222" gives "12345678901". Anything else gives an
     * empty string.
     */
    private String getRRNRFromInput(String rrnr)
    {
		if (rrnr.matches("^[0-9]{2}[0-1]{1}[0-9]{1}[0-3]{1}[0-9]{15}$"))
		{
			//enkel het rijksregisternummer
			rrnr = rrnr.substring(0, 11);
		}
		else 
		{
			Pattern pattern = Pattern.compile("^\\d+[,;M]{1}(?<rrnr>\\d{11})[,;M]{1}(?<cardno>[A-Z0-9]{10,12})[,;M]{1}(?<expiry>\\d{8})[,;M]{1}(?<gebdat>\\d{8})$");
			Matcher matcher = pattern.matcher(rrnr);
			
			if (matcher.find())
			{
				rrnr = matcher.group("rrnr");
			}
			else
			{
				rrnr = "";
			}
		}
    	
    	return rrnr;
    }
    
    /**
     * Boolean.valueOf is true only for "true" in any case; any other stored text reads as false. A
     * missing key gives false here.
     */
    private boolean isFederatieRugnrsGebruiken()
    {
    	return Boolean.valueOf(this.getAppProperties().getProperty("FederatieRugnrsGebruiken", "false"));
    }
    
    private boolean isDaglicentieRugnrsGebruiken()
    {
    	return Boolean.valueOf(this.getAppProperties().getProperty("DaglicentieRugnrsGebruiken", "false"));
    }
    
    /**
     * Unlike the two flags above, a missing key makes the 66 rule default to true.
     */
    private boolean isRugNrPrefix66Gebruiken()
    {
    	return Boolean.valueOf(this.getAppProperties().getProperty("RugNrPrefix66Gebruiken", "true"));
    }
    
	/**
	 * Null until setDagLicentiePrefix has run, which start does before anything else.
	 */
	public String getDagLicentiePrefix()
	{
		return dagLicentiePrefix;
	}

	/**
	 * Counts whole 30-second blocks from the calendar offset below up to the JVM start time,
	 * writes the count in base 36, upper case, and pads it with zeros to five characters. Example:
	 * 30000 seconds after the offset gives 1000 blocks, base 36 "rs", so the prefix is 000RS. Runs
	 * that start in different blocks get different prefixes. Beyond 36^5 blocks the text grows
	 * past five characters.
	 */
	public void setDagLicentiePrefix()
	{
        RuntimeMXBean bean = ManagementFactory.getRuntimeMXBean();
		long jvmStartDT = bean.getStartTime();
		
		// we beginnen vanaf 1 jan 2022 als offset
    	Calendar offsetDT = Calendar.getInstance();
    	offsetDT.set(2022, Calendar.JANUARY, 1, 0, 0 ,0);
    	
		this.dagLicentiePrefix = String.format("%5s", Long.toString((jvmStartDT - offsetDT.getTimeInMillis()) / 1000 / 30, 36)).toUpperCase().replace(" ", "0");

		logger.debug("dag licentie offset is {}", this.dagLicentiePrefix); 
	}
    
    /**
     * Rebuilds the table from the scan database. Each row is inserted at the top, so the table
     * shows the rows in the reverse of the order getAlleDeelnemers returns them.
     */
    private void toonDeelnemersOpScherm()
	{
    	((DefaultTableModel) this.tblDeelnemers.getModel()).setRowCount(0);

    	ArrayList<Map<String, Object>> deelnemers = new ArrayList<Map<String, Object>>();
    	
    	if (this.dbRT.getAlleDeelnemers(deelnemers, true))
    	{
    		for (Map<String, Object> deelnemer : deelnemers)
			{
				this.toonDeelnemerInLijst(deelnemer);
			}
    	}
	}
    
    /**
     * Inserting at row 0 keeps the newest scan on top. Null values, such as a missing rugnr, show
     * as empty cells.
     */
    private void toonDeelnemerInLijst(Map<String, Object> deelnemer)
    {
    	logger.trace("deelnemer: {}", deelnemer);

    	((DefaultTableModel) this.tblDeelnemers.getModel()).insertRow(0, new Object[] { deelnemer.get("federatieid"), deelnemer.get("barcode"), deelnemer.get("lidnaam"), deelnemer.get("clubnaam"), deelnemer.get("createdt"), deelnemer.get("tafelnr"), deelnemer.get("afstand"), deelnemer.get("rugnr") });
    }
    
    /**
     * Shows who holds a typed rugnr. Input that is not a number of at most 18 digits gets the
     * warning for a missing rugnr.
     */
    private void zoekDeelnemerViaRugNr()
    {
    	String rugnr = (String) JOptionPane.showInputDialog(
    								this.getContentPane(), "Rugnr", "Deelnemer rugnr", 
    								JOptionPane.PLAIN_MESSAGE, null, null, null);
    	
    	if (rugnr != null && rugnr.matches("^\\d{1,18}$"))
		{
			Map<String, Object> fietser = new HashMap<String, Object>();
	    	
          	// Eighteen digits always fit in a long, so Long.valueOf cannot overflow here.
          	if (this.zoekRugNr(Long.valueOf(rugnr), fietser))
           	{
          		JOptionPane.showMessageDialog(this.getContentPane(), String.format ("'%s' (barcode=%s/%s, club=%s) is op %s ingeschreven aan tafel %s voor de %s km."
          					, fietser.get("lidnaam"), fietser.get("federatieid"), fietser.get("barcode"), fietser.get("clubnaam"), fietser.get("createdt"), fietser.get("tafelnr"), fietser.get("afstand")), "Deelnemer gevonden", JOptionPane.PLAIN_MESSAGE);
          	}
    	   	else
    	  	{
          		JOptionPane.showMessageDialog(this.getContentPane(), "Opgegeven rugnr werd niet gevonden bij de inschrijvingen.", "Rugnr niet gevonden", JOptionPane.WARNING_MESSAGE);
    	  	}
    	}
    	else
    	{
    		JOptionPane.showMessageDialog(this.getContentPane(), "Zonder geldig rugnr kan de deelnemer niet gevonden worden.", "Geen geldig rugnr ingevoerd", JOptionPane.WARNING_MESSAGE);
    	}
    }
    
    /**
     * Exports all scans and logs to XML for the online application, then deletes them. The
     * document is built before the file is chosen; if that fails, nothing is saved or deleted.
     * Participants are deleted only after the file was written, in UTF-8 as it declares, and
     * closed, and the logs only when at least one participant row was deleted.
     */
    private void exportDeelnemersXML()
    {
		if (JOptionPane.showConfirmDialog(getContentPane(), "Na de export worden alle (offline) gescande deelnemers van deze tafel gewist. Is dat OK?", "Wis bevestiging", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)
		{
			ArrayList<Map<String, Object>> deelnemerRows = new ArrayList<Map<String, Object>>();
			
			// Passes false as the second argument, whereas the table and the CSV and HTML exports
			// pass true.
			if (this.dbRT.getAlleDeelnemers(deelnemerRows, false))
        	{
				// eerst XML file maken
	            Document doc = null;
	            Node root = null;
	            
	    		try {
	    			doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
	    		    // Document shape: a root VwbRitTafelInschrijvingen, one tafel element with
	    		    // attribute nr and a deelnemers list, and later a logs list added once a file
	    		    // has been chosen.
	    		    root = doc.appendChild(doc.createElement("VwbRitTafelInschrijvingen"));
	    		    Element tafel = (Element) root.appendChild(doc.createElement("tafel"));
   				    tafel.setAttribute("nr", this.getAppProperties().get("TafelNr").toString());
   				    Node deelnemers = tafel.appendChild(doc.createElement("deelnemers"));
   				    
   				    for (Map<String, Object> dn : deelnemerRows)
					{
						Node deelnemer = deelnemers.appendChild(doc.createElement("deelnemer"));
	        			// Each participant gets nine elements. ViaZoeken and ViaBarcode hold fixed
	        			// text in every row, and a missing rugnr is written as 0.
	        			deelnemer.appendChild(doc.createElement("SoortInschrijving")).setTextContent(dn.get("federatieid").toString());
	        			deelnemer.appendChild(doc.createElement("ClubId")).setTextContent(dn.get("clubnr").toString());
	        			deelnemer.appendChild(doc.createElement("ExactInput")).setTextContent(dn.get("barcode").toString());
	        			deelnemer.appendChild(doc.createElement("RitAfstand")).setTextContent(dn.get("afstand").toString());
	        			deelnemer.appendChild(doc.createElement("DT")).setTextContent(dn.get("createdt").toString());
	        			deelnemer.appendChild(doc.createElement("ViaZoeken")).setTextContent("no");
	        			deelnemer.appendChild(doc.createElement("ViaBarcode")).setTextContent("yes");
	        			deelnemer.appendChild(doc.createElement("BarcodeType")).setTextContent(dn.get("inptype").toString());
	        			deelnemer.appendChild(doc.createElement("RugNr")).setTextContent(dn.get("rugnr") == null ? "0" : dn.get("rugnr").toString());
					}
	
				} catch (Exception e ) {
					logger.error("Fout tijdens het aanmaken van de deelnemers export", e);
					JOptionPane.showMessageDialog(this, e.getMessage(),
							  "Fout tijdens het aanmaken van de deelnemers export", JOptionPane.ERROR_MESSAGE);
					// an incomplete document is neither saved nor followed by the wipe
					return;
				}
	        	
	        	// vervolgens de file via een filechooser laten bewaren en logs toevoegen
	            try {
	            	SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd-HHmmss");
	            	
	            	JFileChooser dlgSaveFile = new JFileChooser();
	    	        dlgSaveFile.setSelectedFile(new File("VwbRit-scan-export-T" + this.getAppProperties().get("TafelNr").toString() + "-" + sdf.format(new Date()) + ".xml"));
	    	        dlgSaveFile.setDialogTitle("VwbRit offline scan export bestand");
	    	        dlgSaveFile.setPreferredSize(new Dimension(500, 600));
	    	        dlgSaveFile.setAcceptAllFileFilterUsed(false);
	    	        dlgSaveFile.addChoosableFileFilter(new FileNameExtensionFilter("xml documents (*.xml)", "xml"));
	    	        
	    		    if (dlgSaveFile.showSaveDialog(this.getContentPane()) == JFileChooser.APPROVE_OPTION)
	    		    {
	    		          File fileToSave = dlgSaveFile.getSelectedFile();
	    		          logger.info("save file is {}", fileToSave.getAbsolutePath());
	    		          
	    		    	  // The export entry is logged before the logs are read, so it appears in
	    		    	  // the exported log list itself.
	    		    	  this.dbRT.addLog(String.format("%d deelnemers (xml) geexporteerd naar %s", deelnemerRows.size(), fileToSave.getName()), this.getAppProperties().get("TafelNr"));

	    		    	  Node logs = root.appendChild(doc.createElement("logs"));

	    		    	  ArrayList<Map<String, Object>> dbLogs = new ArrayList<Map<String, Object>>();
	    		    	  this.dbRT.getAllLogs(dbLogs);
	    		    	  
	    		    	  for (Map<String, Object> dbLog : dbLogs)
						  {
	    		    		  Node log = logs.appendChild(doc.createElement("log"));
	    		    		  log.appendChild(doc.createElement("logdt")).setTextContent(dbLog.get("logdt").toString());
	    		    		  log.appendChild(doc.createElement("logtext")).setTextContent(dbLog.get("logtext").toString());
	    		    		  log.appendChild(doc.createElement("tafelnr")).setTextContent(dbLog.get("tafelnr").toString());
						  }
	    		    	  
	    		      	  // convert xml document to file
	    	        	  DOMSource source = new DOMSource(doc);
	    	        	  FileWriter writer = new FileWriter(fileToSave, StandardCharsets.UTF_8);
	    	        	  StreamResult result = new StreamResult(writer);
	
	    	        	  TransformerFactory transformerFactory = TransformerFactory.newInstance();
	    	        	  Transformer transformer = transformerFactory.newTransformer();
	    	        	  // A Transformer created without a stylesheet copies the DOM unchanged
	    	        	  // into the writer.
	    	        	  transformer.transform(source, result);
	    	        	  writer.close();

	    	        	  // Wipes everything stored for this table, the logs only after the
	    	        	  // participants. On a count of 0 both stay and an error is shown, even
	    	        	  // though the file has already been written.
	    	        	  if (this.dbRT.deleteAlleDeelnemers() > 0)
	    	        	  {
		    					this.dbRT.deleteAllLogs();

		    					((DefaultTableModel) this.tblDeelnemers.getModel()).setRowCount(0);

		    					JOptionPane.showMessageDialog(this.getContentPane(),
		    							  "VwbRit offline scan export bewaard als " + fileToSave.getAbsolutePath() + " en alle deelnemers gewist.");
	    	        	  }
	    	        	  else
	    	        	  {
	    	        		  JOptionPane.showMessageDialog(this,
												"Er was een technisch probleem bij het wissen van de deelnemers. Zie logfile voor meer info.", "Wis probleem", JOptionPane.ERROR_MESSAGE);
	    	        	  }
	    		      }
	    		} catch (Exception e ) {
					logger.error("Fout tijdens het bewaren van de deelnemers export", e);
					JOptionPane.showMessageDialog(this, e.getMessage(),
													  "Fout tijdens het bewaren van de deelnemers export", JOptionPane.ERROR_MESSAGE);
				}
        	}
        	else
        	{
        	  JOptionPane.showMessageDialog(this.getContentPane(), 
        			  						"Er zijn nog geen deelnemers gescant zodat ze ook niet geëxporteerd kunnen worden.", "Geen deelnemers", JOptionPane.WARNING_MESSAGE);
        	}
		}
		else
		{
		  JOptionPane.showMessageDialog(this.getContentPane(), 
				  							"Geen export en geen wis actie uitgevoerd.");
		}
    }
    
    /**
     * Writes one semicolon-separated line per scan after a header, in the platform default
     * charset, then opens the file with the desktop's default program. Nothing is deleted. The
     * barcode is written after an apostrophe, a null rugnr becomes an empty field, and any other
     * null value becomes the text null.
     */
    private void exportDeelnemersCSV()
    {
		ArrayList<Map<String, Object>> deelnemers = new ArrayList<Map<String, Object>>();
		
		if (this.dbRT.getAlleDeelnemers(deelnemers, true))
    	{
	        try {
	        	SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd-HHmmss");
	        	
	        	JFileChooser dlgSaveFile = new JFileChooser();
		        dlgSaveFile.setSelectedFile(new File("VwbRit-scan-export-T" + this.getAppProperties().get("TafelNr").toString() + "-" + sdf.format(new Date()) + ".csv"));
		        dlgSaveFile.setDialogTitle("VwbRit offline scan export bestand");
		        dlgSaveFile.setPreferredSize(new Dimension(500, 600));
		        dlgSaveFile.setAcceptAllFileFilterUsed(false);
		        dlgSaveFile.addChoosableFileFilter(new FileNameExtensionFilter("csv documents (*.csv)", "csv"));
		        
			    if (dlgSaveFile.showSaveDialog(this.getContentPane()) == JFileChooser.APPROVE_OPTION)
			    {
		    		  File fileToSave = dlgSaveFile.getSelectedFile();
		    		  logger.info("save file is {}", fileToSave.getAbsolutePath());
		    		  
		    		  PrintWriter pw = new PrintWriter(fileToSave);

		    		  pw.println("federatie;barcode;tafel;afstand;inschrijfdt;rugnr;lidnaam;clubnaam");
		    		  
		    		  for (Map<String, Object> deelnemer : deelnemers)
					  {
		    			  logger.trace("deelnemer {}", deelnemer);
		    			  pw.printf("%s;'%s;%s;%s;%s;%s;%s;%s", deelnemer.get("federatieid"), deelnemer.get("barcode"), deelnemer.get("tafelnr")
		    											   , deelnemer.get("afstand"), deelnemer.get("createdt")
		    											   , deelnemer.get("rugnr") == null ? "" : deelnemer.get("rugnr")
		    											   , deelnemer.get("lidnaam"), deelnemer.get("clubnaam")).println();
					  }
		    		  
		    		  pw.close();
		    		  
		    		  // The export is logged only after the file has been written and closed.
		    		  this.dbRT.addLog(String.format("%d deelnemers (csv) geexporteerd naar %s", deelnemers.size(), fileToSave.getName()), this.getAppProperties().get("TafelNr"));

		    		  Desktop.getDesktop().open(fileToSave);
			      }
			} catch (Exception e) {
				logger.error("Fout tijdens het bewaren van de deelnemers export", e);
				JOptionPane.showMessageDialog(this, e.getMessage(),
						  "Fout tijdens het bewaren van de deelnemers export", JOptionPane.ERROR_MESSAGE);
			}
    	}
    	else
    	{
    	  JOptionPane.showMessageDialog(this.getContentPane(), 
    			  						"Er zijn nog geen deelnemers gescant zodat ze ook niet geëxporteerd kunnen worden.", "Geen deelnemers", JOptionPane.WARNING_MESSAGE);
    	}
    }
    
    /**
     * Builds a DOM of all scans and turns it into HTML with the classpath stylesheet
     * deelnemers-to-html.xsl, writing straight to the chosen file. It then logs the export and
     * opens the file. A stylesheet or transform error is only logged; the export is still logged
     * and the file still opened. Nothing is deleted.
     */
    private void exportDeelnemersHTML()
    {
		ArrayList<Map<String, Object>> deelnemers = new ArrayList<Map<String, Object>>();
		
		if (this.dbRT.getAlleDeelnemers(deelnemers, true))
    	{
	        try {
	        	SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd-HHmmss");
	        	
	        	JFileChooser dlgSaveFile = new JFileChooser();
		        dlgSaveFile.setSelectedFile(new File("VwbRit-scan-export-T" + this.getAppProperties().get("TafelNr").toString() + "-" + sdf.format(new Date()) + ".html"));
		        dlgSaveFile.setDialogTitle("VwbRit offline scan export bestand");
		        dlgSaveFile.setPreferredSize(new Dimension(500, 600));
		        dlgSaveFile.setAcceptAllFileFilterUsed(false);
		        dlgSaveFile.addChoosableFileFilter(new FileNameExtensionFilter("html documents (*.html)", "html"));
		        
			    if (dlgSaveFile.showSaveDialog(this.getContentPane()) == JFileChooser.APPROVE_OPTION)
			    {
		    		  File fileToSave = dlgSaveFile.getSelectedFile();
		    		  logger.info("save file is {}", fileToSave.getAbsolutePath());
		    		  
		        	  Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		    		  Node root = doc.appendChild(doc.createElement("Deelnemers"));
		        			    
					  for (Map<String, Object> dn : deelnemers)
					  {
						  Node deelnemer = root.appendChild(doc.createElement("Deelnemer"));
						  deelnemer.appendChild(doc.createElement("federatieid")).setTextContent(dn.get("federatieid").toString());
						  deelnemer.appendChild(doc.createElement("barcode")).setTextContent(dn.get("barcode").toString());
						  deelnemer.appendChild(doc.createElement("afstand")).setTextContent(dn.get("afstand").toString());
						  deelnemer.appendChild(doc.createElement("createdt")).setTextContent(dn.get("createdt").toString());
						  deelnemer.appendChild(doc.createElement("tafelnr")).setTextContent(dn.get("tafelnr").toString());
						  // A missing rugnr becomes an empty element here, where the XML export
						  // writes 0.
						  deelnemer.appendChild(doc.createElement("rugnr")).setTextContent(dn.get("rugnr") == null ? "" : dn.get("rugnr").toString());
						  deelnemer.appendChild(doc.createElement("lidnaam")).setTextContent(dn.get("lidnaam").toString());
						  deelnemer.appendChild(doc.createElement("clubnaam")).setTextContent(dn.get("clubnaam").toString());
					  }
		    		  
	    		      Source source = new DOMSource(doc);
	    		      Source xsl = new StreamSource(this.getClass().getResourceAsStream("/vwbrit/xsl/deelnemers-to-html.xsl"));
	
	    		      Result destination = new StreamResult(fileToSave);
	
	    		      TransformerFactory factory = TransformerFactory.newInstance();
	    		      Transformer transformer = null;
	
	    		    try {
	    		      transformer = factory.newTransformer(xsl);
	    		      transformer.setOutputProperty(OutputKeys.INDENT, "yes");
	    		      transformer.transform(source, destination);
	    		    } catch (TransformerConfigurationException e) {
	    		      logger.error(e.getClass().getSimpleName() + "\n", e);
	    		    } catch (TransformerException e) {
	    		      logger.error(e.getClass().getSimpleName() + "\n", e);
	    		    }
					  
	    		    this.dbRT.addLog(String.format("%d deelnemers (html) geexporteerd naar %s", deelnemers.size(), fileToSave.getName()), this.getAppProperties().get("TafelNr"));
	    		    
	    		    Desktop.getDesktop().open(fileToSave);
			      }
			} catch (Exception e) {
				logger.error("Fout tijdens het bewaren van de deelnemers export", e);
				JOptionPane.showMessageDialog(this, e.getMessage(),
						  "Fout tijdens het bewaren van de deelnemers export", JOptionPane.ERROR_MESSAGE);
			}
    	}
    	else
    	{
    	  JOptionPane.showMessageDialog(this.getContentPane(), 
    			  						"Er zijn nog geen deelnemers gescant zodat ze ook niet geëxporteerd kunnen worden.", "Geen deelnemers", JOptionPane.WARNING_MESSAGE);
    	}
    }
    
    /**
     * Every file name is appended to this: a home of /home/u gives /home/u/vwbrit-scan.db3 and
     * /home/u/VwbRitOfflineScanner.xml.
     */
    private String getAppHomeFolder()
    {
    	return System.getProperty("user.home") + System.getProperty("file.separator");
    }
    
    /**
     * Each barcode chosen in the name search goes through bewaarDeelnemer, with the same code
     * rules and bib number prompt as a scan. A null list stores nothing.
     */
    private void zoekFietserOpNaam()
    {
    	String lidnaam = (String) JOptionPane.showInputDialog(
					this.getContentPane(), "Lidnaam", "Fietser naam", 
					JOptionPane.PLAIN_MESSAGE, null, null, null);

    	if (lidnaam != null && lidnaam.isEmpty() == false)
		{
			VwbRitOfflineScannerFietsers fietsers = new VwbRitOfflineScannerFietsers(this, this.dbRef, this.dbRT);

			ArrayList<String> barcodes = fietsers.zoekFietserOpNaam(lidnaam);
			
			if (barcodes != null)
			{
				for (String barcode : barcodes)
	            {
					this.bewaarDeelnemer(barcode);
				}
			}
		}
    	else
    	{
			JOptionPane.showMessageDialog(this.getContentPane(), "De fietser naam (of een stuk ervan) moet opgegeven worden om te kunnen zoeken.", "Geen naam opgegeven", JOptionPane.WARNING_MESSAGE);
    	}
    }

    /**
     * Chosen barcodes are stored one by one. When the dialog returns null, the table is reloaded
     * from the scan database instead.
     */
    private void zoekClubLeden()
    {
    	logger.info("start of 'zoek club fietsers'");
		VwbRitOfflineZoekClubLeden fietsers = new VwbRitOfflineZoekClubLeden(this, this.dbRef, this.dbRT);

		ArrayList<String> barcodes = fietsers.zoekClubLeden();
		
		if (barcodes != null)
		{
			for (String barcode : barcodes)
            {
				this.bewaarDeelnemer(barcode);
			}
		}
		else
		{
			this.toonDeelnemersOpScherm();
		}

    	logger.info("end of 'zoek club fietsers'");
    }
    
    /**
     * Tries COMPUTERNAME, then HOSTNAME, from the environment. The name is used only in the
     * start-up log line.
     */
    private String getComputerName()
    {
        Map<String, String> env = System.getenv();

        if (env.containsKey("COMPUTERNAME"))
            return env.get("COMPUTERNAME");
        else if (env.containsKey("HOSTNAME"))
            return env.get("HOSTNAME");
        else
            return "Unknown Computer";
    }
    
    /**
     * Runs only when the vendor host answers the socket test; offline, start-up continues with no
     * version check. Versions are compared as numbers once the dots are removed: online 1.2.4
     * gives 124 and the active 1.2.3 gives 123, so an upgrade is announced, the download page
     * opens in the browser and the application closes. HTTP or JSON status errors are only shown,
     * and start-up goes on.
     */
    private boolean checkApplicationVersion()
    {
    	boolean versionOK = true;
    	
        if (this.isDorvoBexOnInternetReachable())
        {
    		URL url = null;
    		
    		try {
				// The request goes to a fixed REST path under the vwbrit.appvendor.url setting,
				// the same base the socket test uses.
				url = new URL(System.getProperty("vwbrit.appvendor.url", "https://www.appvendor.example") + "/vwbrit/inschrijving/rest/VwbRitWebServices.php?kind=GetVwbRitOfflineScannerVersion");
				
				HttpURLConnection con = (HttpURLConnection) url.openConnection();
				con.setRequestMethod("GET");
				int status = con.getResponseCode();
				
				if (status == HttpURLConnection.HTTP_OK)
				{
					BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
					String inputLine;
					StringBuffer content = new StringBuffer();
					
					while ((inputLine = in.readLine()) != null)
					{
						content.append(inputLine);
					}
					
					in.close();
					
					logger.debug("GetVwbRitOfflineScannerVersion response: {}", content);
					
					JSONObject response = new JSONObject(content.toString());
					
					if (response.get("status").equals("ok"))
					{
						// Both version strings must consist only of digits and dots, otherwise
						// Long.valueOf throws.
						long appVersionOnline = Long.valueOf(response.get("version").toString().replaceAll("\\.", ""));
						long appVersionActive = Long.valueOf(this.manifestAttributes.getValue("Implementation-Version").replaceAll("\\.", ""));

						if (appVersionOnline > appVersionActive)
						{
					    	JOptionPane.showMessageDialog(this.getContentPane(),
					    			"U gebruikt versie "+this.manifestAttributes.getValue("Implementation-Version")+" van deze toepassing terwijl er een nieuwere " + response.get("version")
					    			+ " beschikbaar is.\n\nEen upgrade is nodig naar de laatste versie.", "Nieuwere versie van de toepassing beschikbaar", JOptionPane.INFORMATION_MESSAGE);
					    	
					    	Desktop.getDesktop().browse(new URI("https://www.appvendor.example/mtb/vwbrit.htm#offline"));
					    	
					    	// The application ends here instead of returning to start.
					    	this.dialogClosing();
						}
					}
					else
					{
						 JOptionPane.showMessageDialog(this, response.get("statusmsg"),
								  					"Technisch probleem tijdens het controlleren van de toepassing versie via het internet", JOptionPane.ERROR_MESSAGE);
					}
				}
				else
				{
					JOptionPane.showMessageDialog(this, "http status code " + status,
								  "Technisch probleem tijdens het controlleren van de toepassing versie via het internet", JOptionPane.ERROR_MESSAGE);
				}
				
				con.disconnect();

			} catch (MalformedURLException e) {
				logger.error("error formatting url", e);
				JOptionPane.showMessageDialog(this, e.getMessage(),
										"Fout tijdens het controlleren van de toepassing versie via het internet (1)", JOptionPane.ERROR_MESSAGE);
			}
    		catch (IOException ioe) {
    			logger.error("error opening url " + url, ioe);
    			JOptionPane.showMessageDialog(this, ioe.getMessage(),
										"Fout tijdens het controlleren van de toepassing versie via het internet (2)", JOptionPane.ERROR_MESSAGE);
    		} catch (URISyntaxException e) {
    			JOptionPane.showMessageDialog(this, e.getMessage(),
        								"Fout tijdens het controlleren van de toepassing versie via het internet (3)", JOptionPane.ERROR_MESSAGE);
			}
        }
    	
    	return versionOK;
    }
    
    /**
     * Looks up only eight-digit numbers that start with 2 and whose second and third digits are
     * each 0 to 2. So 21012345 is tried, while 23012345 returns false without touching the
     * database.
     */
    private boolean zoekFietserViaLidNr(String lidnr, Map<String, Object> fietser)
    {
    	boolean fietserGevonden = false;

    	if (lidnr.matches("^[2]{1}[0-2]{1}[0-2]{1}[0-9]{5}$"))
    	{
        	fietserGevonden = this.dbRef.getFietserByLidNr(lidnr, fietser);
    	}
    	
    	return fietserGevonden;
    }

	
}
