/*
 * Exercises WetterInput the way the alarm server drives it. A local DWD HTTP server is started
 * once and reached through the JVM's HTTP proxy properties. Its page folder is refilled from the
 * sample before each test, and tests edit the Dillingen page to change what the plugin reads.
 * Alarms land in a list through the pool lambda, and log4j output goes to a StringWriter so tests
 * can assert on logged messages. Tests check one poll at a time by running a fresh WetterTimer
 * directly instead of waiting for the schedule.
 */
package syroTor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import dwd.DwdServer;
import server.AlarmData;
import server.guielements.Dropdown;

/**
 * Prüft das Plugin so, wie der Alarmserver es einbindet: gegen den DWD-Stand-in mit den Seiten aus
 * stubs/dwd/sample, die jeder Test in einem eigenen Ordner ändern kann.
 */
public class WetterInputTest {

	private static final File SAMPLE = new File("stubs/dwd/sample");
	/**
	 * Static because the appender is attached once per class; buildGUI empties the buffer so each
	 * test sees only its own messages.
	 */
	private static final StringWriter LOG = new StringWriter();
	private static File pages;

	/**
	 * JUnit creates a new instance per test, so every test starts with an empty alarm list.
	 */
	private final List<AlarmData> alarms = new ArrayList<AlarmData>();
	private WetterInput input;

	@BeforeClass
	public static void startDwdStandIn() throws Exception {
		pages = Files.createTempDirectory("dwd").toFile();
		int port;
		// Port 0 lets the OS pick a free port; the socket is closed before the DWD server binds
		// that same port.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		DwdServer.main(new String[] { "" + port, pages.getPath() });
		// Routing plain HTTP through the local server lets the plugin keep its usual DWD addresses
		// while index.txt maps each one to a file in pages.
		System.setProperty("http.proxyHost", "localhost");
		System.setProperty("http.proxyPort", "" + port);
		Logger.getRootLogger().addAppender(new WriterAppender(new SimpleLayout(), LOG));
	}

	@Before
	public void buildGUI() throws Exception {
		for (File file : SAMPLE.listFiles()) {
			// REPLACE_EXISTING restores any page a previous test edited.
			Files.copy(file.toPath(), new File(pages, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		LOG.getBuffer().setLength(0);
		// alarms::add fills IAlarmPool's single method addAlarmData, so every alarm goes straight
		// into the list.
		input = new WetterInput(alarms::add);
		input.buildGUI();
	}

	@After
	public void stop() {
		input.stopInput();
	}

	/** Ändert die Seite von Dillingen a.d. Donau im Ordner des Stand-ins. */
	private void edit(String from, String to) throws Exception {
		Path page = new File(pages, "dillingen.html").toPath();
		// Replaces every occurrence and reads and writes UTF-8 so umlauts survive; the server
		// rereads the file on each request, so the next poll sees the change.
		Files.write(page, new String(Files.readAllBytes(page), StandardCharsets.UTF_8).replace(from, to).getBytes(StandardCharsets.UTF_8));
	}

	private void start(String codes) throws Exception {
		// Sixty minutes puts the timer's next scheduled run far past the end of the test, so later
		// checks come only from poll.
		input.inputData.get("intervall").setValue("60");
		// The codes are CRLF-separated here; each code yields its own alarm.
		input.inputData.get("codes").setValue(codes);
		input.setNewParameters();
		runAndWait();
	}

	/** Startet das Plugin aktiv wie der Server und wartet auf den ersten Durchlauf des Timers. */
	private void runAndWait() throws Exception {
		input.inputData.get("activ").setValue(true);
		input.run();
		// Waits at most 500 × 10 ms = 5 s. The first timer run only records the current state as a
		// baseline and raises no alarm.
		for (int i = 0; i < 500 && !LOG.toString().contains("Erster Durchlauf"); i++) {
			Thread.sleep(10);
		}
		assertTrue(LOG.toString().contains("Erster Durchlauf. Keine Alarmierung"));
	}

	private void poll() {
		// Runs one check synchronously on the test thread, so assertions can follow at once.
		input.new WetterTimer().run();
	}

	@Test
	public void buildGuiOffersFiveSettingsWithAllCountiesSorted() {
		assertEquals(new HashSet<String>(Arrays.asList("activ", "landkreis", "intervall", "blockEqual", "codes")), input.inputData.keySet());
		// The county choices are expected in alphabetical order.
		assertEquals(Arrays.asList("Augsburg", "Breisgau-Hochschwarzwald", "Dillingen a.d. Donau", "Emmendingen", "Günzburg"),
				((Dropdown) input.inputData.get("landkreis")).getChoices());
		assertEquals(false, input.inputData.get("activ").getValue());
		assertEquals("Dillingen a.d. Donau", input.inputData.get("landkreis").getValue());
		assertEquals("10", input.inputData.get("intervall").getValue());
		assertEquals(true, input.inputData.get("blockEqual").getValue());
		// No default is set for codes, and a GUIElement value stays null until set.
		assertNull(input.inputData.get("codes").getValue());
	}

	@Test
	public void setNewParametersTakesCountyAndKeepsIntervalOnBadInput() throws Exception {
		input.inputData.get("intervall").setValue("5");
		input.setNewParameters();
		// The valid 5 from the first call must survive this unparseable value, while the county
		// still changes in the same call.
		input.inputData.get("intervall").setValue("fünf");
		input.inputData.get("landkreis").setValue("Breisgau-Hochschwarzwald");
		input.setNewParameters();
		assertTrue(LOG.toString().contains("Falsches Intervall-Format: fünf"));
		assertEquals("Breisgau-Hochschwarzwald", input.getLandkreis());

		runAndWait();
		assertTrue(LOG.toString().contains("Aktualisierungsintervall: 5 Minuten"));
	}

	@Test
	public void updateWeatherSituationReadsPageAndTypesByAlias() throws Exception {
		input.setLandkreis("Dillingen a.d. Donau");
		// An added Wetterlage headline must not change the result: the page still reads as orange
		// with two warnings.
		edit("<body>", "<body>\n<div class=\"headline\">Wetterlage</div>");
		input.updateWeatherSituation();
		assertEquals(WarningLevel.ORANGE.getName(), input.getWarningLevel());
		assertEquals(2, input.getNumberOfWarnings());
		// Each type is followed by "; ", including the last one; the alarm field at
		// weatherWarningTyps joins with ";" only.
		assertEquals("Wind/Sturm/Orkan; Gewitter; ", input.getWarnTypes());
		Hashtable<String, String> alarm = input.parseAlarm("", "FW1");
		assertEquals("Donnerstag, 17.12.2026 10:00 Uhr", alarm.get("startTime"));
		assertEquals("Donnerstag, 17.12.2026 22:00 Uhr", alarm.get("endTime"));
		assertEquals("nein", alarm.get("vorwarnung"));
	}

	@Test
	public void vorwarnungOverridesColourAndPageWithoutColourIsBlue() throws Exception {
		input.setLandkreis("Dillingen a.d. Donau");
		// The VORWARNUNG marker overrides the orange colour still on the page.
		edit("Es treten Gewitter", "VORWARNUNG vor Gewitter");
		input.updateWeatherSituation();
		assertEquals(WarningLevel.VOR.getName(), input.getWarningLevel());
		assertEquals(2, input.getNumberOfWarnings());
		assertEquals("ja", input.parseAlarm("", "FW1").get("vorwarnung"));
		assertEquals("1", input.parseAlarm("", "FW1").get("nbrVorwarnungen"));

		// With neither the colour nor the marker left, the level falls back to BLUE with 0
		// warnings and no types.
		edit("#FA9600", "");
		edit("VORWARNUNG", "");
		input.updateWeatherSituation();
		assertEquals(WarningLevel.BLUE.getName(), input.getWarningLevel());
		assertEquals(0, input.getNumberOfWarnings());
		assertEquals("", input.getWarnTypes());
	}

	@Test
	public void setLandkreisSetsCountyAndBothAddresses() {
		input.setLandkreis("Breisgau-Hochschwarzwald");
		assertEquals("Breisgau-Hochschwarzwald", input.getLandkreis());
		input.updateWeatherSituation();
		assertEquals(WarningLevel.YELLOW.getName(), input.getWarningLevel());
		assertEquals(1, input.getNumberOfWarnings());
		assertEquals("Wind/Sturm/Orkan; Stark- und Dauerregen; ", input.getWarnTypes());

		// Für Augsburg hat der Stand-in keine Seite
		input.setLandkreis("Augsburg");
		input.updateWeatherSituation();
		// The 404 is logged rather than thrown out of updateWeatherSituation.
		assertTrue(LOG.toString().contains("Fehler im WetterwarnInputPlugin"));
	}

	@Test
	public void runRecordsBaselineThenAlarmsEachCodeOnChange() throws Exception {
		start("FW1\r\nFW2");
		// Same page as the baseline, so no alarm is raised.
		poll();
		assertTrue(alarms.isEmpty());

		// Orange to red is a level change, so each code gets one alarm, in the order the codes
		// were given.
		edit("#FA9600", "#FF0000");
		poll();
		assertEquals(2, alarms.size());
		Hashtable<String, String> alarm = alarms.get(0).getData();
		assertEquals("FW1", alarm.get("address"));
		assertEquals("FW2", alarms.get(1).getData().get("address"));
		assertEquals("Dillingen a.d. Donau", alarm.get("district"));
		assertEquals(WarningLevel.RED.getName(), alarm.get("weatherWarnLevel"));
		assertEquals("2", alarm.get("weatherNbrWarnings"));
		assertEquals("Wind/Sturm/Orkan;Gewitter", alarm.get("weatherWarningTyps"));
		assertTrue(alarm.get("message").startsWith("gültig von: Donnerstag, 17.12.2026 10:00 Uhr\nbis: "));
		assertEquals("Donnerstag, 17.12.2026 10:00 Uhr", alarm.get("startTime"));
		assertEquals("Donnerstag, 17.12.2026 22:00 Uhr", alarm.get("endTime"));
		assertEquals("nein", alarm.get("vorwarnung"));
		assertEquals("0", alarm.get("nbrVorwarnungen"));
		assertEquals("/bvbw/appmanager/bvbw/dwdwwwDesktop", alarm.get("dwdURL"));

		// An unchanged page after the alarm raises nothing new.
		poll();
		assertEquals(2, alarms.size());
	}

	@Test
	public void blockEqualBlocksCountChangeAtSameLevelButNotTheFirst() throws Exception {
		start("FW1");
		edit("2 Warnungen", "3 Warnungen");
		// A count change from 2 to 3 alarms even though blockEqual is on and the level stays the
		// same.
		poll();
		assertEquals(1, alarms.size());

		edit("3 Warnungen", "4 Warnungen");
		// The second count change at the same level is blocked and logged.
		poll();
		assertEquals(1, alarms.size());
		assertTrue(LOG.toString().contains("Warnlevel hat sich nicht geändert"));

		// Set without setNewParameters; the next poll still honours it, so blockEqual is read at
		// poll time.
		input.inputData.get("blockEqual").setValue(false);
		edit("4 Warnungen", "5 Warnungen");
		poll();
		assertEquals(2, alarms.size());
	}

	@Test
	public void pinkAddsHeatType() throws Exception {
		start("FW1");
		// The pink colour also appends Hitze to the types.
		edit("#FA9600", "#CC99FF");
		poll();
		assertEquals(WarningLevel.PINK.getName(), alarms.get(0).getData().get("weatherWarnLevel"));
		assertEquals("Wind/Sturm/Orkan;Gewitter;Hitze", alarms.get(0).getData().get("weatherWarningTyps"));
	}

	@Test
	public void withoutActivNothingPolls() throws Exception {
		// With activ unset, run schedules nothing; after 300 ms no search message may appear.
		input.run();
		Thread.sleep(300);
		assertFalse(LOG.toString().contains("Nach neuen Warnungen wird gesucht"));
	}

	@Test
	public void stopInputCancelsTheTimer() throws Exception {
		start("FW1");
		input.stopInput();
		assertTrue(LOG.toString().contains("Wetterwarner-Input gestoppt"));
		// Reads the private timer by reflection, because Timer.schedule throws
		// IllegalStateException once the timer is cancelled.
		Field timer = WetterInput.class.getDeclaredField("timer");
		timer.setAccessible(true);
		try {
			((Timer) timer.get(input)).schedule(new TimerTask() {
				@Override
				public void run() {
				}
			}, 0);
			fail("Timer läuft noch");
		} catch (IllegalStateException e) {
			// abgebrochen
		}
	}

	@Test
	public void listsNameAuthorVersionDescriptionAndIcons() {
		assertEquals("Wetterwarner", input.getName());
		assertEquals("Wetterwarner", input.toString());
		assertEquals("firEmergency", input.getAuthor());
		assertEquals("1.1", input.getCurrentVersion());
		assertEquals("Benachrichtigung wenn neue Wetterwarnungen eingehen.", input.getDescription());
		// The icons are checked by size only: 16 pixels wide and 48 pixels high.
		assertEquals(16, input.getIcon16().getIconWidth());
		assertEquals(48, input.getIcon48().getIconHeight());
	}

	@Test
	public void testProgramPrintsTypesOfBreisgau() throws Exception {
		PrintStream err = System.err;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// System.err is captured as UTF-8 and restored in finally so later tests still print.
		System.setErr(new PrintStream(out, true, "UTF-8"));
		try {
			// Fully qualified because the name Test is taken by the JUnit annotation import.
			syroTor.Test.main(new String[0]);
		} finally {
			System.setErr(err);
		}
		assertEquals("[Wind/Sturm/Orkan, Stark- und Dauerregen]", out.toString("UTF-8").trim());
	}
}
