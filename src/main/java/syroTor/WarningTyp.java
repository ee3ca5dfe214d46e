/*
 * Weather warning types, each holding a German display label that getName and toString both
 * return, so printing a list of them shows labels rather than constant names.
 */
package syroTor;

public enum WarningTyp {
	WIND("Wind/Sturm/Orkan"), RAIN("Stark- und Dauerregen"), ICE("Glätte und Glatteis"),
	SNOW("Schnefall/Schneeverwehungen"), FOG("Nebel"), THUNDERSTORM("Gewitter"), FREEZE("Frost"),
	HEAT("Hitze");

	private final String name;

	private WarningTyp(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		return name;
	}
}
