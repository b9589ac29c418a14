/*
 * Holds the shared SQL settings strings and the marker line that run echoes to separate login
 * output from query output; the class cannot be instantiated.
 */
package oracle.commonx.sql;

public class SQLUtils {

    public static final String outputMarker = "AutoUpgrade###login.sql DONE###AutoUpgrade";

    public static final String SQL_SETTINGS_ECHO_ON = "set echo on time on timing on";

    public static final String SQL_SETTINGS_ECHO_OFF = "set wrap off echo off heading off pagesize 0 linesize 12000";

    public static final String SQL_SETTINGS_FEEDBACK_OFF = " feedback off";

    public static final String SQL_SETTINGS_FEEDBACK_ON = " feedback on";

    private SQLUtils() {

    }

}
