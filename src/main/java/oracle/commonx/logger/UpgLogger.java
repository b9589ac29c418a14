/*
 * Fans each log call out to one console logger and four lists of file loggers supplied by
 * UpgLoggerBuilder. Every logging method ends in the four-argument logRecord. It prefixes the
 * thread id, appends the caller's class, method and line, and sends one shared LogRecord to the
 * console, system, incident and custom-level loggers. It then sends the record to the local
 * loggers with a localized message, if one is given. The *Both methods build both texts from a
 * message key through the shared Language. The stop methods close and detach handlers, and the
 * getters read the first file handler of each list.
 */
package oracle.commonx.logger;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import oracle.commons.examiner.Examiner;
import oracle.commonx.lang.Language;

public final class UpgLogger {
	/**
	 * The *Both methods resolve their keys through this object; getInstance itself loads no
	 * resources.
	 */
	private final Language lang = Language.getInstance();
	private final List<Logger> sysFileAppenders;
	private final List<Logger> localFileAppenders;
	private final List<Logger> incidentAppenders;
	private final List<Logger> customLevelFileAppenders;

	private final Logger consoleAppender;
	private final boolean verbose;
	private final boolean debug;
	/**
	 * Frames 0 to 2 are always inside this class (callerInfo, the four-argument logRecord, then an
	 * overload or a public method), so the search starts at frame 3.
	 */
	private static final int startingStackDepth = 3;

	/**
	 * Instances come from UpgLoggerBuilder.create; the lists are stored as given, not copied.
	 */
	UpgLogger(Logger consoleAppender,
		List<Logger> sysFileAppenders,
		List<Logger> localFileAppenders,
		List<Logger> incidentAppenders,
		List<Logger> customLevelFileAppenders,
		boolean verbose, boolean debug) {
		this.consoleAppender = Objects.requireNonNull(consoleAppender);
		this.sysFileAppenders = Objects.requireNonNull(sysFileAppenders);
		this.localFileAppenders = Objects.requireNonNull(localFileAppenders);
		this.incidentAppenders = Objects.requireNonNull(incidentAppenders);
		this.customLevelFileAppenders = Objects.requireNonNull(customLevelFileAppenders);
		this.verbose = verbose;
		this.debug = debug;
	}

	private String callerInfo() {
		StackTraceElement[] trace = new Throwable().getStackTrace();

		int callingClassDepth = startingStackDepth;
		// Skips any remaining frames of this class. For info(msg), frame 3 is info and its caller
		// is frame 4; debug(msg, x, localeMessage) calls logRecord directly, so frame 3 is already
		// the caller.
		while (callingClassDepth < trace.length && trace[callingClassDepth].getClassName().equals(UpgLogger.class.getName()))
			callingClassDepth++;

		StackTraceElement caller = trace[callingClassDepth];
		String fullClassName = caller.getClassName();
		String simpleClassName = fullClassName.substring(fullClassName.lastIndexOf(".") + 1);
		// Produces a suffix such as " - Worker.run#42" from the simple class name, the method name
		// and the source line.
		return " - " + simpleClassName + "." + caller.getMethodName() + "#" + caller.getLineNumber();
	}

	public void stopLogger() {

		// Close and remove the console handlers
		for (Handler handler : consoleAppender.getHandlers()) {
			handler.close();
			consoleAppender.removeHandler(handler);
		}

		this.removeAppenders(sysFileAppenders);
		this.removeAppenders(localFileAppenders);
		this.removeAppenders(incidentAppenders);
		this.removeAppenders(customLevelFileAppenders);
	}

	/**
	 * Closes the console, system and custom-level handlers but leaves the local and incident
	 * handlers attached; those lists can be shared with other loggers through
	 * UpgLoggerBuilder.shareLocalLoggers and shareIncidentLoggers.
	 */
	public void stopStageLogger() {
		// Close and remove the console handlers
		for (Handler handler : consoleAppender.getHandlers()) {
			handler.close();
			consoleAppender.removeHandler(handler);
		}
		this.removeAppenders(sysFileAppenders);
		this.removeAppenders(customLevelFileAppenders);
	}

	List<Logger> getLocalLoggers() {
		return localFileAppenders;
	}

	List<Logger> getIncidentLoggers() {
		return incidentAppenders;
	}

	private void removeAppenders(List<Logger> loggers) {
		for (Logger logger : loggers) {
			for (Handler handler : logger.getHandlers()) {
				handler.close();
				logger.removeHandler(handler);
			}
		}
	}

	public boolean isVerbose() {
		return verbose;
	}

	public boolean isDebug() {
		return debug;
	}

	private void logRecord(LogLevel level, String message, Throwable x, String localeMessage) {
		long threadId = Thread.currentThread().getId();
		// The thread id and caller suffix appear only in the text sent to non-local loggers; the
		// localized text later replaces the whole message and gets neither.
		message = "[" + threadId + "] " + message + callerInfo();
		LogRecord lr = new LogRecord(level, message);
		lr.setThrown(x);
		consoleAppender.log(lr);
		// Each logger applies its own level, so a system logger left at INFO drops DEBUG records
		// unless create switched it to debug mode.
		for (Logger logger : sysFileAppenders) {
			lr.setLoggerName(logger.getName());
			logger.log(lr);
		}
		// The examiner gets the record once per call, and only when at least one system appender
		// exists.
		if (!sysFileAppenders.isEmpty()) {
			Examiner.getExaminer().addLogRecord(lr);
		}
		for (Logger logger : incidentAppenders) {
			logger.log(lr);
		}
		for (Logger logger : customLevelFileAppenders) {
			logger.log(lr);
		}
		// The same record object is reused, so the message is swapped only after every other
		// logger has logged it; without a localized message, local loggers receive nothing.
		if (localeMessage != null) {
			lr.setMessage(localeMessage);
			for (Logger logger : localFileAppenders) {
				logger.log(lr);
			}
		}
	}

	private void logRecord(LogLevel level, String message) {
		logRecord(level, message, null, null);
	}

	private void logRecord(LogLevel level, String message, String localeMessage) {
		logRecord(level, message, null, localeMessage);
	}

	private void logRecord(LogLevel level, String message, Throwable x) {
		logRecord(level, message, x, null);
	}

	/**
	 * Forms with only a message attach no exception and skip the local loggers.
	 */
	public void debug(String message) {
		logRecord(LogLevel.DEBUG, message);
	}

	public void info(String message) {
		logRecord(LogLevel.INFO, message);
	}

	public void warn(String message) {
		logRecord(LogLevel.WARNING, message);
	}

	public void error(String message) {
		logRecord(LogLevel.ERROR, message);
	}

	public void debug(String message, String localeMessage) {
		logRecord(LogLevel.DEBUG, message, localeMessage);
	}

	public void info(String message, String localeMessage) {
		logRecord(LogLevel.INFO, message, localeMessage);
	}

	public void warn(String message, String localeMessage) {
		logRecord(LogLevel.WARNING, message, localeMessage);
	}

	public void error(String message, String localeMessage) {
		logRecord(LogLevel.ERROR, message, localeMessage);
	}

	/**
	 * Throwable forms attach x to the record for the handlers to print; local loggers are still
	 * skipped.
	 */
	public void debug(String message, Throwable x) {
		logRecord(LogLevel.DEBUG, message, x);
	}

	public void info(String message, Throwable x) {
		logRecord(LogLevel.INFO, message, x);
	}

	public void warn(String message, Throwable x) {
		logRecord(LogLevel.WARNING, message, x);
	}

	public void error(String message, Throwable x) {
		logRecord(LogLevel.ERROR, message, x);
	}

	/**
	 * These forms reach every logger list, including the local ones.
	 */
	public void debug(String message, Throwable x, String localeMessage) {
		logRecord(LogLevel.DEBUG, message, x, localeMessage);
	}

	public void info(String message, Throwable x, String localeMessage) {
		logRecord(LogLevel.INFO, message, x, localeMessage);
	}

	public void warn(String message, Throwable x, String localeMessage) {
		logRecord(LogLevel.WARNING, message, x, localeMessage);
	}

	public void error(String message, Throwable x, String localeMessage) {
		logRecord(LogLevel.ERROR, message, x, localeMessage);
	}

	public void infoBoth(String StringKey, Object... values) {
		// The entxt text goes to all non-local loggers and the txt text to the local loggers; both
		// are formatted from the same key and values.
		logRecord(LogLevel.INFO, lang.entxt(StringKey, values), lang.txt(StringKey, values));
	}

	public void infoBoth(Throwable t, String StringKey, Object... values) {
		logRecord(LogLevel.INFO, lang.entxt(StringKey, values), t, lang.txt(StringKey, values));
	}

	public void warnBoth(String StringKey, Object... values) {
		logRecord(LogLevel.WARNING, lang.entxt(StringKey, values), lang.txt(StringKey, values));
	}

	public void warnBoth(Throwable t, String StringKey, Object... values) {
		logRecord(LogLevel.WARNING, lang.entxt(StringKey, values), t, lang.txt(StringKey, values));
	}

	public void errorBoth(String StringKey, Object... values) {
		logRecord(LogLevel.ERROR, lang.entxt(StringKey, values), lang.txt(StringKey, values));
	}

	public void errorBoth(Throwable t, String StringKey, Object... values) {
		logRecord(LogLevel.ERROR, lang.entxt(StringKey, values), t, lang.txt(StringKey, values));
	}

	public Optional<Long> getSysFileNextLineNumber() {
		if (!sysFileAppenders.isEmpty()) {
			// Reads the first handler of the first logger; createCustomAppender gives each logger
			// an AutoUpgradeFileHandler, which is what the cast relies on. The result is empty
			// when no system appender was configured.
			Handler[] fileHandlers = sysFileAppenders.get(0).getHandlers();
			return Optional.of(((AutoUpgradeFileHandler) fileHandlers[0]).getNextLineNumber());
		}
		return Optional.empty();
	}

	public Optional<String> getSysFileName() {
		if (!sysFileAppenders.isEmpty()) {
			Handler[] fileHandlers = sysFileAppenders.get(0).getHandlers();
			return Optional.of(((AutoUpgradeFileHandler) fileHandlers[0]).getFileName());
		}
		return Optional.empty();
	}

	public Optional<Long> getLocalFileLNextineNumber() {
		if (!localFileAppenders.isEmpty()) {
			// Uses the same lookup as the system-file getters, applied to the first local logger.
			Handler[] fileHandlers = localFileAppenders.get(0).getHandlers();
			return Optional.of(((AutoUpgradeFileHandler) fileHandlers[0]).getNextLineNumber());
		}
		return Optional.empty();
	}

	public Optional<String> getLocalFileName() {
		if (!localFileAppenders.isEmpty()) {
			Handler[] fileHandlers = localFileAppenders.get(0).getHandlers();
			return Optional.of(((AutoUpgradeFileHandler) fileHandlers[0]).getFileName());
		}
		return Optional.empty();
	}

	public Optional<Long> getIncidentFileNextLineNumber() {
		if (!incidentAppenders.isEmpty()) {
			// Uses the same lookup, applied to the first incident logger.
			Handler[] fileHandlers = incidentAppenders.get(0).getHandlers();
			return Optional.of(((AutoUpgradeFileHandler) fileHandlers[0]).getNextLineNumber());
		}
		return Optional.empty();
	}

	public Optional<String> getIncidentFileName() {
		if (!incidentAppenders.isEmpty()) {
			Handler[] fileHandlers = incidentAppenders.get(0).getHandlers();
			return Optional.of(((AutoUpgradeFileHandler) fileHandlers[0]).getFileName());
		}
		return Optional.empty();
	}

	public Optional<Long> getCustomLevelFileNextLineNumber() {
		if (!customLevelFileAppenders.isEmpty()) {
			// Uses the same lookup, applied to the first custom-level logger.
			Handler[] fileHandlers = customLevelFileAppenders.get(0).getHandlers();
			return Optional.of(((AutoUpgradeFileHandler) fileHandlers[0]).getNextLineNumber());
		}
		return Optional.empty();
	}

	public Optional<String> getCustomLevelFileName() {
		if (!customLevelFileAppenders.isEmpty()) {
			Handler[] fileHandlers = customLevelFileAppenders.get(0).getHandlers();
			return Optional.of(((AutoUpgradeFileHandler) fileHandlers[0]).getFileName());
		}
		return Optional.empty();
	}
}
