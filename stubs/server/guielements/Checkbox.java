/*
 * Stand-in für die API des Alarmservers (nicht der Alarmserver selbst): ein Kontrollkästchen (Boolean).
 */
package server.guielements;

public class Checkbox extends GUIElement {

	public Checkbox(String label, String description, int position) {
		super(label, description, position);
	}
}
