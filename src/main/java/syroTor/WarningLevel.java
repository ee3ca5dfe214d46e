/*
 * Lists the warning levels, each carrying the German label that the tests compare against through
 * getName.
 */
package syroTor;

public enum WarningLevel {
	BLUE("Keine Warnung"), VOR("Vorwarnung"), YELLOW("Wetterwarnung"), ORANGE("Markante Wetterwarnung"),
	RED("Unwetterwarnung"), PURPLE("Extremes Unwetter"), PINK("Hitzewarnung");

	private final String name;

	private WarningLevel(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
