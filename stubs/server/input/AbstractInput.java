/*
 * Stand-in für die API des Alarmservers (nicht der Alarmserver selbst): die Basis eines Input-Plugins.
 * Der Server baut das Plugin mit seinem Alarm-Pool, ruft buildGUI, setzt die Werte der Einstellungen
 * (inputData), ruft setNewParameters und startet das Plugin als Thread.
 */
package server.input;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.log4j.Logger;

import server.AlarmData;
import server.IAlarmPool;
import server.guielements.GUIElement;

public abstract class AbstractInput implements Runnable, Serializable {

	private static final long serialVersionUID = 1L;

	protected IAlarmPool alarmPool;
	//Einstellungen nach Schlüssel
	public Map<String, GUIElement> inputData = new LinkedHashMap<String, GUIElement>();
	protected transient Logger logger = Logger.getLogger(getClass());
	private String name;

	public AbstractInput(IAlarmPool alarmPool) {
		this.alarmPool = alarmPool;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public abstract Hashtable<String, String> parseAlarm(String message, String code);

	public abstract void sendAlarmData(AlarmData alarmData);

	public abstract void buildGUI();

	public abstract void setNewParameters();

	public abstract void stopInput();
}
