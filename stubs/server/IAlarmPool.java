/*
 * Stand-in für die API des Alarmservers (nicht der Alarmserver selbst): der Alarm-Pool, in den ein
 * Input-Plugin seine Alarme legt.
 */
package server;

public interface IAlarmPool {

	void addAlarmData(AlarmData alarmData);
}
