/*
 * Stand-in für die API des Alarmservers (nicht der Alarmserver selbst): eine Auswahlliste.
 */
package server.guielements;

import java.util.List;

public class Dropdown extends GUIElement {

	private final List<String> choices;

	public Dropdown(String label, String description, List<String> choices, int position) {
		super(label, description, position);
		this.choices = choices;
	}

	public List<String> getChoices() {
		return choices;
	}
}
