/*
 * Stand-in für die API des Alarmservers (nicht der Alarmserver selbst): ein einzeiliges Textfeld.
 */
package server.guielements;

public class Text extends GUIElement {

	public Text(String label, String description, int position) {
		super(label, description, position);
	}
}
