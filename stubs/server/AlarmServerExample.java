/*
 * Stand-in für den Alarmserver: ein kurzes Beispiel, das nur den Teil des Servers übernimmt. Es legt
 * einen Alarm-Pool an, der jeden Alarm ausgibt, listet das Wetterwarner-Plugin und seine
 * Einstellungen, setzt sie aus der Kommandozeile, startet das Plugin als Thread und stoppt es am
 * Ende der Standardeingabe.
 *
 * Aufruf: java ... server.AlarmServerExample LANDKREIS MINUTEN CODE [CODE ...]
 */
package server;

import java.io.IOException;
import java.util.Arrays;

import javax.swing.ImageIcon;

import org.apache.log4j.BasicConfigurator;

import server.guielements.Dropdown;
import server.guielements.GUIElement;
import syroTor.WetterInput;

public class AlarmServerExample {

	public static void main(String[] args) throws IOException {
		BasicConfigurator.configure();
		IAlarmPool alarmPool = alarmData -> System.out.println("ALARM " + alarmData.getDate() + ": " + alarmData.getData());
		WetterInput input = new WetterInput(alarmPool);

		System.out.println("Plugin: " + input.getName() + " von " + input.getAuthor() + ", Version " + input.getCurrentVersion());
		System.out.println(input.getDescription());
		System.out.println("Icons: " + size(input.getIcon16()) + ", " + size(input.getIcon48()));

		input.buildGUI();
		for (String key : input.inputData.keySet()) {
			GUIElement element = input.inputData.get(key);
			System.out.println(element.getPosition() + " " + key + " \"" + element.getLabel() + "\" (" + element.getDescription() + "): " + element.getValue());
			if (element instanceof Dropdown) {
				System.out.println("  Auswahl: " + ((Dropdown) element).getChoices());
			}
		}

		input.inputData.get("activ").setValue(true);
		input.inputData.get("landkreis").setValue(args[0]);
		input.inputData.get("intervall").setValue(args[1]);
		input.inputData.get("codes").setValue(String.join("\n", Arrays.copyOfRange(args, 2, args.length)));
		input.setNewParameters();

		new Thread(input).start();
		while (System.in.read() != -1) {
			// bis zum Ende der Standardeingabe
		}
		input.stopInput();
	}

	private static String size(ImageIcon icon) {
		return icon.getIconWidth() + "x" + icon.getIconHeight();
	}
}
