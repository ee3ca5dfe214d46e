package syroTor;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.ImageIcon;

import org.apache.log4j.Logger;

import server.AlarmData;
import server.IAlarmPool;
import server.guielements.Checkbox;
import server.guielements.Dropdown;
import server.guielements.GUIElement;
import server.guielements.Text;
import server.guielements.Textarea;
import server.input.AbstractInput;

/**
 * Dieses Inputplugin prüft, ob der DWD eine neue Wetterwarnung für den gewählten Landkreis herausgegeben hat.
 * Dafür liest das Plugin periodisch die DWD-Webseite aus und prüft Level und Anzahl der Wetterwarnungen
 * Sobald sich eine dieser beiden Warndaten ändert, wird eine Alamierung ausgelöst.
 *
 */
public class WetterInput extends AbstractInput{

	private static final long serialVersionUID = 1L;

	//DWD-URL
	private URL  dwdURL;
	//WarningTypeURL
	private URL warningTypeURL;
	//Map mit Bundesländerlinks
	private Map<String,Map<String,String>> bundesländer;
	//Map mit Listen für die Warntypen pro Bundesland
	private Map<String,String> bundesländerTypWarnings;
	//Liste mit allen Landkreisen
	private List<String> landkreise;

	//Anzahl der Warnungen
	private int nbrWarnings = 0;
	//Wert des Warnlevels
	private WarningLevel warningLevel;
	//Gewählter Landkreis
	private String landkreis = "Dillingen a.d. Donau";
	//Wartezeit zwischen Aktualiserungen
	private int waitMinutes = 10;
	//Liste mit Warntypen
	private List<WarningTyp> warningTypes = new ArrayList<WarningTyp>();
	//Warnmeldung
	private String warningText;
	//Von
	private String von;
	//Bis
	private String bis = "";
	//Codes der Einheiten
	private List<String> codes = new ArrayList<String>();
	/**
	 * A null value means no baseline has been recorded yet.
	 */
	private WarningLevel warningLvlOld;
	private int nbrWarningsOld;
	//Anzahl Warnungen bereits gefunden?
	private boolean nbrWarningsFound = false;
	//WarningLevel bereits gefunden?
	private boolean warningLevelFound = false;
	//Erster Durchlauf seit Neustart?
	private boolean firstTime = true;
	//Landkreis warnt vor?
	private boolean vorwarnung = false;
	//Anzahl an Vorwarnungen in einem Landkreis
	private int nbrOfVorwarnungen = 0;

	/**
	 * Not serialized, so it can be null after deserialization; run and stopInput check for that.
	 */
	private transient Timer timer;

	//Liste mit ersetzungen
	private Map<String,String> replaceMap = new HashMap<String, String>();

	/**
	 * Konstruktor
	 */
	public WetterInput(IAlarmPool alarmPool) {
		super(alarmPool);
		setName("Wetterwarner");
	}

	public WetterInput(IAlarmPool alarmPool, int port) {
		super(alarmPool);
		setName("Wetterwarner");
	}

	@Override
	public void run(){
		logger = Logger.getLogger(getClass());
		//Update Landkreis-Listen
		updateURLLists();
		// Resets the state so the first timer tick after a start only records a baseline.
		warningLvlOld = null;
		warningLevelFound = false;
		warningText = "";
		warningLevel = WarningLevel.BLUE;
		firstTime = true;

		//Timer stoppen
		if(timer != null){
			// The old timer is cancelled before the activ check, so deactivating stops polling.
			timer.cancel();
		}

		boolean activ = (Boolean) inputData.get("activ").getValue();
		if(!activ){
			return;
		}

		logger.info("Wetterwarner gestartet");
		logger.info("Aktualisierungsintervall: " + waitMinutes + " Minuten");
		logger.info("Warnungen für: " + landkreis);

		//Landkreis setzen
		setURL(landkreis);

		//Timer starten
		timer = new Timer();
		// Runs immediately, then every waitMinutes minutes; 10 gives 600000 ms. A value of 0 or
		// less makes schedule throw.
		timer.schedule(new WetterTimer(), 0, 60000*waitMinutes);
	}

	/**
	 * Liefert das aktuelle Warn-Level aus
	 */
	public String getWarningLevel(){
		return warningLevel.getName();
	}

	/**
	 * Liefert die Anzahl der gemeldeten Wetterwarnungen
	 */
	public int getNumberOfWarnings(){
		return nbrWarnings;
	}

	/**
	 * Liefert die gemeldeten Warntypen
	 */
	public String getWarnTypes(){
		StringBuffer buf =new StringBuffer();
		for(WarningTyp w : warningTypes){
			buf.append(w.getName()+"; ");
		}
		return buf.toString();
	}

	public String getLandkreis(){
		return landkreis;
	}

	/**
	 * Setzt den Landkreis und URL der Wetterwarnung
	 *
	 * @param landkreis
	 */
	public void setLandkreis(String landkreis){
		this.landkreis = landkreis;

		//Bundesländer durchsuchen
		for(String bundesland : bundesländer.keySet()){
			//Liste durchsuchen
			if(bundesländer.get(bundesland).containsKey(landkreis)){
				// Unlike setURL, stops at the first state listing the district; a malformed
				// address leaves the URL null.
				dwdURL = createURL(bundesländer.get(bundesland).get(landkreis));
				warningTypeURL = createURL(bundesländerTypWarnings.get(bundesland));
				break;
			}
		}
	}

	public URL createURL(String address) {
		try {
			return new URL(address);
		} catch (MalformedURLException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Updatet die Anzahl an gefundenen Wetterwarnungen
	 *
	 * @param inputLine
	 */
	private void updateNumberOfWarnings(String inputLine) {
		if(inputLine.indexOf("headline") != -1){
			//Warnungen gefunden
			// Reads the single character two places before "Warnung", so "3 Warnungen" yields 3;
			// only one digit is read, and a non-digit or a line without "Warnung" counts as 0.
			int number = inputLine.indexOf("Warnung")-2;
			String digit = number < 0 ? "" : inputLine.substring(number, number+1);
			try{
				number = Integer.parseInt(digit);
			} catch(NumberFormatException e){
				number = 0;
			}
			// Only a count of exactly 1 stops the search; for 0 or more than 1 a later headline
			// line can still overwrite the count.
			if(number > 1){
				nbrWarnings = number;
			} else if(number == 0){
				nbrWarnings = 0;
			} else {
				nbrWarnings = 1;
				nbrWarningsFound = true;
			}
		}
	}

	/**
	 * Updatet das Warninglevel
	 *
	 * @param inputLine
	 */
	private void updateWarningLevel(String inputLine) {
		// The first colour checked that a line contains sets the level; once found, later lines
		// are not examined.
		if(inputLine.indexOf("#FFFF00") != -1){
			warningLevel = WarningLevel.YELLOW;
		} else if(inputLine.indexOf("#FA9600") != -1){
			warningLevel = WarningLevel.ORANGE;
		} else if(inputLine.indexOf("#FF0000") != -1){
			warningLevel = WarningLevel.RED;
		} else if(inputLine.indexOf("#AF0064") != -1){
			warningLevel = WarningLevel.PURPLE;
		} else if(inputLine.indexOf("#CC99FF") != -1){
			warningLevel = WarningLevel.PINK;
		} else {
			return;
		}
		warningLevelFound = true;
	}

	/**
	 * Updatet die Liste der Warntypen, basierend auf der gewählten Landeseinheit
	 *
	 */
	private void updateTypesOfWarnings() {
		String landkreisTmp = landkreis;
		if(replaceMap.containsKey(landkreis)){
			landkreisTmp = replaceMap.get(landkreis);
		}

		try (BufferedReader in = new BufferedReader(new InputStreamReader(warningTypeURL.openStream(),"UTF-8"))) {
			String inputLine;
			while ((inputLine = in.readLine()) != null) {
				if (inputLine.indexOf("</html>") != -1)
					break;
				// Matches the name between tag brackets so it must be the whole cell text; aliases
				// from replaceMap cover spellings that differ on the types page.
				if(inputLine.indexOf(">"+landkreisTmp+"<")!= -1){
					// Each matching line replaces the list, so the last match wins; if no line
					// matches, the list from the previous fetch stays.
					warningTypes = new ArrayList<WarningTyp>();
					logger.trace("InputLine: "+inputLine);
					// Cuts from the district name up to "target", so picture markers of later
					// districts on the same line are not counted.
					inputLine = inputLine.substring(inputLine.indexOf(landkreisTmp),inputLine.length()-1);
					logger.trace("InputLine: "+inputLine);
					inputLine = inputLine.substring(0,inputLine.indexOf("target"));
					logger.trace("InputLine: "+inputLine);
					if(inputLine.indexOf("pic_01") != -1){
						//1 = Wind
						warningTypes.add(WarningTyp.WIND);
					}
					if(inputLine.indexOf("pic_02") != -1){
						// 2 = Regen
						warningTypes.add(WarningTyp.RAIN);
					}
					if(inputLine.indexOf("pic_03") != -1){
						// 3 = Gewitter
						warningTypes.add(WarningTyp.THUNDERSTORM);
					}
					if(inputLine.indexOf("pic_05") != -1){
						// 5 = Schnee
						warningTypes.add(WarningTyp.SNOW);
					}
					if(inputLine.indexOf("pic_04") != -1){
						// 4 = Eis
						warningTypes.add(WarningTyp.ICE);
					}
					if(inputLine.indexOf("pic_06") != -1){
						// 6 = Frost
						warningTypes.add(WarningTyp.FREEZE);
					}
					if(inputLine.indexOf("pic_07") != -1){
						// 7 = Nebel
						warningTypes.add(WarningTyp.FOG);
					}
				}
			}
			logger.debug("Typen: "+ Arrays.toString(warningTypes.toArray()));
		} catch(Exception e){
			logger.error("Fehler beim Abruf der Warntypen",e);
		}
	}

	/**
	 * Updatet die Wetterwarnung für die gewählte URL
	 */
	public void updateWeatherSituation(){
		try (BufferedReader in = new BufferedReader(new InputStreamReader(dwdURL.openStream(),"UTF-8"))) {

			String inputLine;
			//Anzahl Warnungen
			nbrWarningsFound = false;
			//WarningLevel
			warningLevelFound = false;
			//Vorwarnungen
			vorwarnung = false;
			nbrOfVorwarnungen = 0;

			StringBuffer buf = new StringBuffer();
			while ((inputLine = in.readLine()) != null) {
				if (inputLine.indexOf("</html>") != -1)
					break;
				if(!nbrWarningsFound){
					updateNumberOfWarnings(inputLine);
				}
				if(!warningLevelFound){
					updateWarningLevel(inputLine);
				}
				if(inputLine.indexOf("</p>") != -1){
					//Absatz mit Infos gefunden
					inputLine = inputLine.replace("</p>", ""); //Ende-Tag entfernen

					// von and bis keep their previous values if the page has no such line.
					if(inputLine.startsWith("gültig von: ")){
						// Beginn
						von = inputLine.replaceAll("gültig von: ","");
					}

					if(inputLine.startsWith("bis: ")){
						// Ende
						bis = inputLine.replaceAll("bis: ","");
					}

					if(inputLine.indexOf("VORWARNUNG") != -1){
						//Vorwarnung
						vorwarnung = true;
						nbrOfVorwarnungen++;
						logger.debug("Warnung enthält eine VORWARNUNG");
					}

					//Text auslesen
					buf.append(inputLine+"\n");
				}
			}
			in.close();

			if(!warningLevelFound){
				//WarningLevel nicht gefunden, hat Blaues Level
				warningLevel = WarningLevel.BLUE;
			}

			// A VORWARNUNG anywhere on the page overrides the colour level.
			if(vorwarnung){
				//Vorwarnung gefunden
				warningLevel = WarningLevel.VOR;
			}

			logger.debug("Warnlevel: "+warningLevel);

			//Warnung abspeichern
			warningText = buf.toString();
			// Only the BLUE level forces the count to 0; VOR keeps the parsed count.
			if(warningLevel == WarningLevel.BLUE){
				warningText = "Keine Warnungen";
				nbrWarnings = 0;
			}

			logger.debug("Anzahl Warnungen: "+nbrWarnings);
			logger.debug("Anzahl an VORWARNUNGEN: "+nbrOfVorwarnungen);
			//Warntypen laden
			if(nbrWarnings != 0){
				updateTypesOfWarnings();
			} else {
				warningTypes.clear();
			}
		} catch (IOException e) {
			logger.error("Fehler im WetterwarnInputPlugin",e);
		}
	}

	/**
	 * Updatet die Listen der zu prüfenden URLs
	 * und des WarnungsTypen-Pfad
	 */
	public void updateURLLists(){
		//Bundesländer anlegen
		bundesländer = new HashMap<>();
		landkreise = new ArrayList<>();
		//Ersetzungs-Liste
		replaceMap = new HashMap<>();

		// Resolves to files/weather below the working directory.
		File weatherDir = new File(new File("").getAbsolutePath()+"/files/weather");
		logger.debug("Pfad: "+weatherDir.getAbsolutePath());

		//Kopie der URL-Text-Dateien liegen lokal
		int count = 0;
		for(File file : weatherDir.listFiles()){
			if(file != null && file.getName().endsWith(".txt")){
				//URL-File
				String bundesland = file.getName().replace(".txt", "");
				// The file "Bundesländer.txt" maps each state to its types page; every other file
				// is named after a state and maps districts to URLs.
				if(bundesland.matches("Bundesländer")){
					bundesländerTypWarnings = importFile(file,true);
				} else {
					bundesländer.put(bundesland, importFile(file,false));
				}
				count++;
			}
		}

		logger.debug("Dateien importiert: "+count);

		//Landkreise aufbauen
		for(String bundesland : bundesländer.keySet()){
			landkreise.addAll(bundesländer.get(bundesland).keySet());
		}

		// Sorted for the dropdown.
		Collections.sort(landkreise);
	}

	/**
	 * Setzt die URL eines Landkreises, wenn dieser gefunden wurde.
	 *
	 * @param landkreis
	 */
	private void setURL(String landkreis) {
		for(String bundesland : bundesländer.keySet()){
			try {
				if(bundesländer.get(bundesland).containsKey(landkreis)){
					// No break, so if several states list the district, the last one wins.
					dwdURL = new URL(bundesländer.get(bundesland).get(landkreis));
					logger.debug("URL-DWD: "+dwdURL);
					warningTypeURL = new URL(bundesländerTypWarnings.get(bundesland));
					logger.debug("URL-DWD-Bundesland: "+warningTypeURL);
				}
			} catch (MalformedURLException e) {
				logger.error("DWD-URL konnte nicht generiert werden",e);
			}
		}
	}

	/**
	 * Importiert den Inhalt der übergebenen Datei
	 *
	 * @param file
	 * @param bundesländer gibt an ob es sich um die Bundesländer-Datei handelt
	 * @return
	 */
	private Map<String, String> importFile(File file,boolean bundesländer) {
		Map<String,String> landkreise = new HashMap<>();
		try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file),"UTF-8"))) {
			String input;
			String[] arr;
			boolean firstOne = true;
			while ((input = in.readLine()) != null) {
				// Lines must be "name-#-url"; anything that does not split into exactly two parts
				// is skipped.
				arr = input.split("-#-");
				if (arr.length == 2) {
					if (firstOne) {
						if (!bundesländer) {
							// The first entry of a district file loses its first character before
							// trimming; the state file keeps it.
							arr[0] = arr[0].substring(1).trim();
						}
						firstOne = false;
					}
					// "name###alias" stores the alias for the types page and keys the district by
					// the part before the separator.
					if(arr[0].indexOf("###") != -1){
						String[] tmp = arr[0].split("###");
						logger.debug("Ersetzung gefunden: "+tmp[0]+"="+tmp[1]);
						replaceMap.put(tmp[0], tmp[1]);
						arr[0] = tmp[0];
					}
					landkreise.put(arr[0].trim(), arr[1].trim());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return landkreise;
	}

	public String toString(){
		return "Wetterwarner";
	}

	public String getAuthor() {
		return "firEmergency";
	}

	public String getCurrentVersion() {
		return "1.1";
	}

	public String getDescription() {
		return "Benachrichtigung wenn neue Wetterwarnungen eingehen.";
	}

	public ImageIcon getIcon16() {
		return new ImageIcon(this.getClass().getResource("/syroTor/logo-16.png"));
	}

	public ImageIcon getIcon48() {
		return new ImageIcon(this.getClass().getResource("/syroTor/logo-48.png"));
	}

	@Override
	public Hashtable<String, String> parseAlarm(String message, String code) {
		Hashtable<String, String> tab = new Hashtable<String, String>();
		tab.put("address",code);
		tab.put("district",landkreis);
		tab.put("weatherWarnLevel",warningLevel.getName());
		tab.put("weatherNbrWarnings",nbrWarnings+"");
		StringBuffer buf =new StringBuffer();
		for(int i =0; i < warningTypes.size(); i++){
			buf.append(warningTypes.get(i).getName());
			// Separator only between names, unlike getWarnTypes, which ends with "; ".
			if(i != warningTypes.size()-1){
				buf.append(";");
			}
		}
		tab.put("weatherWarningTyps",buf.toString());
		logger.debug("Warntypen: "+buf.toString());
		tab.put("message",message);
		tab.put("endTime",bis);
		tab.put("startTime",von);
		tab.put("vorwarnung",(vorwarnung?"ja":"nein"));
		tab.put("nbrVorwarnungen",nbrOfVorwarnungen+"");
		// Only the path part of the URL is passed on.
		tab.put("dwdURL",dwdURL.getPath());
		return tab;
	}

	@Override
	public void sendAlarmData(AlarmData alarmData) {
		alarmPool.addAlarmData(alarmData);
		logger.info("Neue Wetterwarnung hinzugefügt");
	}

	/**
	 * Baut das GUI auf
	 *
	 */
	@Override
	public void buildGUI() {
		//URLS laden
		logger.debug("Lade URLs...");
		updateURLLists();
		logger.debug("Anzahl Landkreise: "+landkreise.size());

		//Aktiviert
		GUIElement element = new Checkbox("Aktivieren", "Schaltet das Wetterwarn-Input-Plugin aktiv", 0);
		element.setValue(false);
		inputData.put("activ",element);

		//Landkreis
		element = new Dropdown("Landkreis","Wählen Sie hier den Landkreis für Ihre Warnungen aus", landkreise, 1);
		element.setValue("Dillingen a.d. Donau");
		inputData.put("landkreis", element);

		//Wartezeit
		element = new Text("Intervall in Minuten","Alle X Minuten wird die Warnlage aktualisiert",2);
		element.setValue("10");
		inputData.put("intervall", element);

		//Einheiten blockiere bei gleicher Alarmierung
		element = new Checkbox("Gleiches Warnlevel blockieren","Das gleiche Warnlevel wird blockiert, falls es sich nicht geändert hat",3);
		element.setValue(true);
		inputData.put("blockEqual", element);

		//Zu alarmierende Einheiten
		Textarea textarea = new Textarea("Codes der zu alarmierenden Einheiten","Geben Sie hier die Einheitencodes an. Jede Zeile entspricht einem Code",4);
		inputData.put("codes", textarea);
	}

	/**
	 * Verarbeitet die veränderten Parameter.
	 */
	@Override
	public void setNewParameters() {
		try{
			// On a non-numeric value the previous interval is kept.
			this.waitMinutes = Integer.parseInt((String) inputData.get("intervall").getValue());
		} catch(NumberFormatException e){
			logger.error("Falsches Intervall-Format: "+inputData.get("intervall").getValue());
		}
		this.landkreis = (String) inputData.get("landkreis").getValue();

		//Codes
		this.codes = new ArrayList<String>();
		// Without codes the list stays empty and no alarm is sent.
		if(inputData.get("codes").getValue() == null){
			return;
		}

		// Accepts \n and \r\n line ends; every line becomes one trimmed code, blank lines
		// included.
		String[] lines = ((String) inputData.get("codes").getValue()).split("\\r?\\n");
		for(String code : lines){
			this.codes.add(code.trim());
		}
	}

	@Override
	public void stopInput() {
    	if(timer != null){
    		timer.cancel();
    		logger.info("Wetterwarner-Input gestoppt");
    		firstTime = true;
    	}
	}

	/**
	 * Diese Klasse ruft periodisch die DWD-Seite auf und liesst die
	 * Meldung nach Änderungen aus.
	 *
	 */
	class WetterTimer extends TimerTask{
		@Override
		public void run() {
			logger.debug("Nach neuen Warnungen wird gesucht...");
			//URL gesetzt?
			if(dwdURL == null){
				logger.warn("Kein Landkreis ausgewählt");
				return;
			}

			//Neue Warnungen updaten
			updateWeatherSituation();

			//Wurde Warnlevel schon gesetzt?
			if(warningLvlOld != null){
				//Sobald sich die Warnanzahl oder das Warnlevel ändert, erfolgt eine Alarmierung
				if( (nbrWarningsOld != nbrWarnings) || warningLvlOld != warningLevel){
					// Suppresses an alarm where only the count changed while the level stayed the
					// same, but never on the first change after a restart.
					if(warningLvlOld == warningLevel && (Boolean)inputData.get("blockEqual").getValue() && !firstTime){
						//Bei gleichem WarnLevel wird diese Alarmierung unterdrückt
						logger.info("Warnlevel hat sich nicht geändert");
					} else {
						//Bei andersem WarnLevel wird alarmiert bzw. wenn WarnLevel ausgewählt das gleiche betrifft
						if(firstTime){
							logger.debug("Erste Warnmeldung seit Neustart");
							firstTime = false;
						}
						// HEAT is added just before alarming, so it appears in the type list of
						// this alarm.
						if(warningLevel == WarningLevel.PINK){
							//Hitzewarnungen
							warningTypes.add(WarningTyp.HEAT); //Hinzufügen
						}
						logger.info("Warnsituation hat sich geändert. Alarmierung wird ausgeführt");
						//Alarmierung
						Date date = new Date();
						for(String code : codes){
							sendAlarmData(new AlarmData(parseAlarm(warningText, code), date));
						}
					}
				}
			} else {
				// The first tick only records a baseline of level and count.
				logger.info("Erster Durchlauf. Keine Alarmierung");
				warningLvlOld = warningLevel;
				nbrWarningsOld = nbrWarnings;
				return;
			}

			// Old values are updated after suppressed changes too, so the same change does not
			// alarm on a later tick.
			warningLvlOld = warningLevel;
			nbrWarningsOld = nbrWarnings;
		}
	}
}
