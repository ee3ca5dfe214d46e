/*
 * Stand-in für die API des Alarmservers (nicht der Alarmserver selbst): ein mehrzeiliges Textfeld.
 */
package server.guielements;

public class Textarea extends GUIElement {

	public Textarea(String label, String description, int position) {
		super(label, description, position);
	}
}
