/*
 * Defines the utility's own named levels, each reusing the numeric value of a standard Level, so
 * that the usual level checks order them.
 */
package oracle.commonx.logger;

import java.util.logging.Level;

public class LogLevel extends Level {
	private static final long serialVersionUID = 4227331667663524364L;

	public static LogLevel ALERT_ERROR = new LogLevel("ALERT_ERROR", Level.SEVERE.intValue());
	public static LogLevel FATAL = new LogLevel("FATAL", Level.WARNING.intValue());
	public static LogLevel ERROR = new LogLevel("ERROR", Level.INFO.intValue());
	public static LogLevel WARNING = new LogLevel("WARNING", Level.FINE.intValue());
	/**
	 * REPORT is one above INFO, which uses FINER's value, so a logger set to INFO passes REPORT
	 * while one set to REPORT drops INFO.
	 */
	public static LogLevel REPORT = new LogLevel("REPORT", Level.FINER.intValue() + 1);
	public static LogLevel INFO = new LogLevel("INFO", Level.FINER.intValue());
	public static LogLevel DEBUG = new LogLevel("DEBUG", Level.FINEST.intValue());

	protected LogLevel(String name, int value, String resourceBundleName) {super(name, value, resourceBundleName);}
	protected LogLevel(String name, int value) {super(name, value);}
}
