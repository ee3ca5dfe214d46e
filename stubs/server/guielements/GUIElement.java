/*
 * Stand-in für die API des Alarmservers (nicht der Alarmserver selbst): ein Element der
 * Einstellungsseite eines Plugins, mit einem Wert (null, bis er gesetzt wird).
 */
package server.guielements;

public abstract class GUIElement {

	private final String label;
	private final String description;
	private final int position;
	private Object value;

	public GUIElement(String label, String description, int position) {
		this.label = label;
		this.description = description;
		this.position = position;
	}

	public String getLabel() {
		return label;
	}

	public String getDescription() {
		return description;
	}

	public int getPosition() {
		return position;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}
}
