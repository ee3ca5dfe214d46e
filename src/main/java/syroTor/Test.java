package syroTor;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Test {

	private static final long serialVersionUID = 1L;

	private static URL dwdURL;

	private static Map<String, Map<String, String>> bundesländer;
	private static Map<String, String> bundesländerTypWarnings;
	private static List<String> landkreise;

	private static int nbrWarnings = 0;
	private static WarningLevel warningLevel;
	private static String landkreis = "Breisgau-Hochschwarzwald";
	private static int waitMinutes = 10;

	private static List<WarningTyp> warningTypes = new ArrayList<>();

	private static String warningText;

	private static String von;

	private static String bis = "";

	private static List<String> codes = new ArrayList<>();

	private static WarningLevel warningLvlOld;
	private static int nbrWarningsOld;
	private static boolean nbrWarningsFound = false, warningLevelFound = false;

	private static boolean firstTime = true;
	private static URL warningTypeURL;


	public static void main(String[] args) throws Exception {
		warningTypeURL = new URL(
				"http://www.dwd.de/bvbw/appmanager/bvbw/dwdwwwDesktop?_nfpb=true&_windowLabel=T14600649251144330032285&_urlType=action&T14600649251144330032285_LAND_CODE=SU&T14600649251144330032285_HEIGHT=x&T14600649251144330032285_TIME=x&T14600649251144330032285_WARNING_TYPE=0&T14600649251144330032285_TABLE_VIEW=true&T14600649251144330032285_MAP_VIEW=false&T14600649251144330032285_MOVIE_VIEW=false&T14600649251144330032285_WEEKLY_REPORT_VIEW=false&T14600649251144330032285_STATIC_CONTENT_VIEW=false&T14600649251144330032285_SHOW_TIME_SEL=true&T14600649251144330032285_SHOW_HEIGHT_SEL=true&_pageLabel=_dwdwww_wetter_warnungen_warnungen");

		
		updateTypesOfWarnings();
		System.err.println(warningTypes);
	}

	/**
	 * Die Methode ließt die Seite und sucht nach der Zeile des Landkreises. Sobald
	 * diese gefunden wurde, werden anhand der enthaltenen Bilder (pic_01 bis
	 * pic_07) die Warnungstypen neu bestimmt.
	 */
	private static void updateTypesOfWarnings() {
		try (BufferedReader in = new BufferedReader(new InputStreamReader(warningTypeURL.openStream(), "UTF-8"))) {

			String inputLine;
			// Reading stops at the end of the stream or at the first line containing "</html>".
			while (((inputLine = in.readLine()) != null) && inputLine.indexOf("</html>") == -1) {
				// The county name must appear exactly between ">" and "<". Each matching line
				// replaces the list, so the last match wins. Without any match, the previous list
				// stays.
				if (inputLine.indexOf(">" + landkreis + "<") != -1) {
					warningTypes = new ArrayList<>();

					// This keeps everything from the first occurrence of the name up to the
					// second-to-last character.
					inputLine = inputLine.substring(inputLine.indexOf(landkreis), inputLine.length() - 1);
					// If "target" is missing, indexOf gives -1 and substring throws. The catch
					// below then ends the scan with the list left empty.
					inputLine = inputLine.substring(0, inputLine.indexOf("target"));

					if (inputLine.indexOf("pic_01") != -1) {
						warningTypes.add(WarningTyp.WIND);
					}

					if (inputLine.indexOf("pic_02") != -1) {
						warningTypes.add(WarningTyp.RAIN);
					}

					if (inputLine.indexOf("pic_03") != -1) {
						warningTypes.add(WarningTyp.THUNDERSTORM);
					}

					// The order of these checks sets the list order: SNOW (pic_05) comes before
					// ICE (pic_04).
					if (inputLine.indexOf("pic_05") != -1) {
						warningTypes.add(WarningTyp.SNOW);
					}

					if (inputLine.indexOf("pic_04") != -1) {
						warningTypes.add(WarningTyp.ICE);
					}

					if (inputLine.indexOf("pic_06") != -1) {
						warningTypes.add(WarningTyp.FREEZE);
					}

					if (inputLine.indexOf("pic_07") != -1) {
						warningTypes.add(WarningTyp.FOG);
					}

				}
			}

		} catch (Exception e) {
			// Any failure, including the network, is only printed, and warningTypes keeps whatever
			// it held.
			e.printStackTrace();
		}
	}

	// Bestimmt die Warnstufe anhand der Farbcodes in der Zeile.
	private static void updateWarningLevel(String inputLine) {
		// The first matching color wins in the order yellow, orange, red, purple, pink. Without a
		// match, nothing changes.
		if (inputLine.indexOf("#FFFF00") != -1)
			warningLevel = WarningLevel.YELLOW;
		else if (inputLine.indexOf("#FA9600") != -1)
			warningLevel = WarningLevel.ORANGE;
		else if (inputLine.indexOf("#FF0000") != -1)
			warningLevel = WarningLevel.RED;
		else if (inputLine.indexOf("#AF0064") != -1)
			warningLevel = WarningLevel.PURPLE;
		else if (inputLine.indexOf("#CC99FF") != -1)
			warningLevel = WarningLevel.PINK;
		else
			return;

		System.err.println(true);

		warningLevelFound = true;
	}

	/**
	 * Diese Methode aktualisiert die Anzahl der im Bereich des Landkreises
	 * gefundenen Warnungen.
	 * 
	 * @param inputLine die zu prüfende Zeile
	 */
	private static void updateNumberOfWarnings(String inputLine) {
		if (inputLine.indexOf("headline") != -1) {
			// This reads the single character two places before "Warnung", e.g. "3 Warnungen"
			// gives "3" and "12 Warnungen" gives "2". If "Warnung" is absent, the number is 0.
			int number = inputLine.indexOf("Warnung") - 2;
			String numberText = number < 0 ? "" : inputLine.substring(number, number + 1);

			try {
				number = Integer.parseInt(numberText);
			} catch (NumberFormatException e) {
				number = 0;
			}

			// The parsed value is 0 to 9, and a non-digit becomes 0, so this branch is reached
			// only for 1.
			if (number > 1)
				nbrWarnings = number;
			else if (number == 0)
				nbrWarnings = 0;
			else {
				nbrWarnings = 1;

				nbrWarningsFound  = true;
			}
		}
	}

	/**
	 * Diese Methode liest alle .txt Dateien im Wetter-Verzeichnis ein. Pro
	 * Bundesland ist eine Datei zuständig, die Datei "Bundesländer" wird gesondert
	 * gespeichert. Die übrigen werden in eine Map eingetragen, wobei das Bundesland
	 * der Key ist. Dann werden die Landkreise alphabetisch aufsteigend sortiert und
	 * eingetragen.
	 */
	public static void updateURLLists() {
		bundesländer = new HashMap<>();
		landkreise = new ArrayList<>();

		File f = new File("E:/Projekt/firEmergency/files/weather");
		
		int count = 0;  

		System.out.println("Pfad: " + f.getAbsolutePath());
		// listFiles returns null when the path is not a readable directory, and this loop then
		// throws NullPointerException.
		for (File file : f.listFiles()) {
			if (file != null && file.getName().endsWith(".txt")) {
				String bundesland = file.getName().replace(".txt", "");
				if (bundesland.matches("Bundesländer"))
					bundesländerTypWarnings = importFile(file, true);
				else
					bundesländer.put(bundesland, importFile(file, false));
				count++;
			}
		}

		System.out.println("Dateien importiert: " + count);

		// A county name found in several states is added once per state.
		for (String bundesland : bundesländer.keySet())
			landkreise.addAll(bundesländer.get(bundesland).keySet());

		// Natural String order sorts umlauts after "z".
		Collections.sort(landkreise);
	}

	/**
	 * Diese Methode liest die Datei zeilenweise ein. Jede Zeile der Form
	 * "Key-#-Code" wird in die Map eingetragen. Beim ersten Eintrag wird das erste
	 * Zeichen des Keys entfernt, sofern es sich nicht um die Bundesländer Warnung
	 * handelt.
	 * 
	 * @param f            die zu importierende Datei
	 * @param bundesländer ob es sich um die Bundesländer Warnung handelt
	 * @return eine Map, die die Landkreise mit den dazugehörigen code ordnet
	 */
	private static Map<String, String> importFile(File f, boolean bundesländer) {
		Map<String, String> landkreise = new HashMap<>();

		try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(f), "UTF-8"))) {

			String input;
			boolean firstOne = true;

			while ((input = in.readLine()) != null) {
				// Only lines with exactly one "-#-" are used. "Key-#-" splits to one element and
				// is skipped.
				String[] arr = input.split("-#-");
				
				if (arr.length != 2)
					continue;

				// Only the first accepted line loses its key's first character.
				if (firstOne) {
					if (!bundesländer)
						arr[0] = arr[0].substring(1).trim();

					firstOne = false;
				}

				// A repeated key overwrites the earlier code.
				landkreise.put(arr[0].trim(), arr[1].trim());
			}
		} catch (Exception e) {
			// After a read error, the entries read so far are still returned.
			e.printStackTrace();
		}

		return landkreise;
	}
}
