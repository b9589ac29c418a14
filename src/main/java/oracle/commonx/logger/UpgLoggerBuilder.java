/*
 * Configures java.util.logging loggers and wraps them in an UpgLogger. A builder given a base
 * directory or log file path creates that directory. Each new*Appender call then attaches an
 * AutoUpgradeFileHandler for a file under the directory and files the logger as system, local,
 * incident or custom level. The console logger starts switched off. create applies the debug,
 * verbose, console level and console filter settings to it in a fixed order, then passes all the
 * lists to UpgLogger.
 */
package oracle.commonx.logger;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.logging.ConsoleHandler;
import java.util.logging.Filter;
import java.util.logging.Handler;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

public final class UpgLoggerBuilder {

	static {
		// LogManager reads this property only when it is first initialized, so UpgLogManager is
		// installed only if logging was not initialized before this class loaded.
		System.setProperty("java.util.logging.manager", UpgLogManager.class.getName());
		// Each line holds the date, the time with milliseconds, the level name padded to at least
		// four characters, the message, and then any thrown exception, ending with a line
		// separator.
		System.setProperty("java.util.logging.SimpleFormatter.format", "%1$tY-%1$tm-%1$td %1$tH:%1$tM:%1$tS.%1$tL %4$-4s %5$s %6$s%n");
	}

	private enum Appender {
		SYSTEM,
		LOCALE,
		INCIDENT,
		CUSTOM_LEVEL
	}

	private String logsBase = null;
	private boolean verbose = false;
	private boolean debug = false;
	/**
	 * Stays DEBUG unless consoleLevel is called; create also applies it when only a console filter
	 * is set.
	 */
	private LogLevel consoleLevel = LogLevel.DEBUG;
	private Filter consoleFilter = null;
	private boolean customConsoleLevel = false;

	/**
	 * System (.log) file appenders
	 */
	private final List<Logger> sysFileAppenders = new ArrayList<>();

	private final List<Logger> incidentFileAppenders = new ArrayList<>();

	private final List<Logger> customLevelFileAppenders = new ArrayList<>();

	/**
	 * Native language appenders
	 */
	private final List<Logger> localFileAppenders = new ArrayList<>();


	/**
	 * The System.nanoTime suffix gives each builder its own console logger, because
	 * Logger.getLogger returns the same logger for an equal name.
	 */
	private final Logger consoleAppender = Logger.getLogger("C" + System.nanoTime());

	public UpgLoggerBuilder(String logsBaseDir) {
		logsBase = Objects.requireNonNull(logsBaseDir);

		Path baseDir = Paths.get(logsBaseDir);
		// Covers both a missing path and one that is not a directory; if a regular file is there,
		// createDirectories throws and the builder fails with IllegalStateException.
		if (!Files.isDirectory(baseDir) || !Files.exists(baseDir)) {
			try {
				Files.createDirectories(baseDir);
			} catch (IOException e) {
				throw new IllegalStateException("Failed to create directory structure " + logsBaseDir, e);
			}
		}

		setupConsole();
	}

	public UpgLoggerBuilder(Path logfile) {
		// A bare file name has no parent, so "." is used. For logs/run.log the base is logs, and a
		// system appender for run.log is added.
		this(Objects.toString(logfile.getParent(), "."));

		Path fname = logfile.getFileName();
		newAppender(fname.toString());
	}

	/**
	 * Leaves logsBase null, so this builder has only the console and every appender method throws
	 * IllegalArgumentException.
	 */
	public UpgLoggerBuilder() {
		setupConsole();
	}

	private void setupConsole() {
		// Default console handler, disabled until create() configures it
		final Handler consoleHandler = new ConsoleHandler();
		// Handler and logger are both OFF, so nothing is printed unless create raises their
		// levels; setUseParentHandlers(false) keeps records away from the parent logger's
		// handlers.
		consoleHandler.setLevel(LogLevel.OFF);
		consoleAppender.addHandler(consoleHandler);
		consoleAppender.setLevel(LogLevel.OFF);
		consoleAppender.setUseParentHandlers(false);
	}

	/**
	 * Supports the configuration of custom level loggers.
	 * @param logName Custom logger name
	 * @param level Custom logger level
	 * @param filter Optional filter object, to filter out unwanted log content
	 * @return The builder object.
	 */
	public UpgLoggerBuilder newCustomAppender(String logName, LogLevel level, Filter filter) {
		return createCustomAppender(logName, level, Appender.CUSTOM_LEVEL, filter, true);
	}

	public UpgLoggerBuilder newAppender(String logName) {
		// System logs have an INFO level by default
		return newAppender(logName, true);
	}

	public UpgLoggerBuilder newAppender(String logName, boolean append) {
		// System logs have an INFO level by default
		return createCustomAppender(logName, LogLevel.INFO, Appender.SYSTEM, null, append);
	}

	public UpgLoggerBuilder newIncidentsAppender(String logName) {
		// Incidents appended at WARNING level
		return createCustomAppender(logName, LogLevel.WARNING, Appender.INCIDENT, null, true);
	}

	public UpgLoggerBuilder newLocalAppender(String logName) {
		// Local logs have an INFO level by default
		return createCustomAppender(logName, LogLevel.INFO, Appender.LOCALE, null, true);
	}

	/**
	 * Allows to create a local logs equal to the originalLogger
	 *
	 * @param originalLogger Logger to replicate on this newly created Logger
	 * @return Builder object
	 */
	public UpgLoggerBuilder shareLocalLoggers(UpgLogger originalLogger) {
		// Adds the same Logger objects, so both UpgLogger instances write to the same files.
		localFileAppenders.addAll(originalLogger.getLocalLoggers());
		return this;
	}

	public UpgLoggerBuilder shareIncidentLoggers(UpgLogger originalLogger) {
		incidentFileAppenders.addAll(originalLogger.getIncidentLoggers());
		return this;
	}

	private UpgLoggerBuilder createCustomAppender(String logName, LogLevel level, Appender type, Filter filter, boolean append) {
		if (logsBase == null) {
			throw new IllegalArgumentException("createCustomAppender - Log directory has not been defined");
		}

		// The logger is named after the full file path, so adding the same file twice returns the
		// same Logger and attaches a second handler to it.
		final String loggerName = logsBase + File.separator + logName;
		final Logger logger = Logger.getLogger(loggerName);
		Handler handler;

		final SimpleFormatter simpleFormatter = new SimpleFormatter();

		try {
			handler = new AutoUpgradeFileHandler(logsBase + File.separator + logName, append);
		} catch (IOException e) {
			throw new IllegalStateException("createCustonAppender - Error occurred when allocating FileHandler " + e.getMessage());
		}

		handler.setFormatter(simpleFormatter);
		// Handler and logger get the same level, so an INFO system appender drops DEBUG but
		// accepts INFO, REPORT and every higher level.
		handler.setLevel(level);

		logger.addHandler(handler);
		logger.setLevel(level);
		logger.setUseParentHandlers(false);

		// A filter set on the logger screens records before any handler sees them.
		if (filter != null) logger.setFilter(filter);

		// Update the internal appenders list
		if (type.equals(Appender.LOCALE)) localFileAppenders.add(logger);
		else if (type.equals(Appender.SYSTEM)) sysFileAppenders.add(logger);
		else if (type.equals(Appender.INCIDENT)) incidentFileAppenders.add(logger);
		else customLevelFileAppenders.add(logger);

		return this;
	}

	public UpgLoggerBuilder verbose(boolean verbose) {
		this.verbose = verbose;
		return this;
	}

	public UpgLoggerBuilder consoleLevel(LogLevel level) {
		consoleLevel = Objects.requireNonNull(level);
		customConsoleLevel = true;
		return this;
	}

	public UpgLoggerBuilder addConsoleFilter(Filter consoleFilter) {
		this.consoleFilter = Objects.requireNonNull(consoleFilter);
		return this;
	}

	public UpgLoggerBuilder debug(boolean debug) {
		this.debug = debug;
		return this;
	}

	public UpgLogger create() {
		// Debug mode sets its own console level, so combining it with a custom console level is
		// refused.
		if (debug && customConsoleLevel)
			throw new IllegalStateException("create - Custom console level cannot be used with the debug option");

		if (debug) {
			for (Handler handler : consoleAppender.getHandlers()) {
				handler.setLevel(LogLevel.DEBUG);
				// In debug mode alone the console shows only DEBUG records; the system files also
				// drop to DEBUG, while the other lists keep their levels.
				handler.setFilter(record -> record.getLevel().equals(LogLevel.DEBUG));
			}
			consoleAppender.setLevel(LogLevel.DEBUG);

			for (Logger logger : sysFileAppenders) {
				for (Handler handler : logger.getHandlers())
					handler.setLevel(LogLevel.DEBUG);

				logger.setLevel(LogLevel.DEBUG);
			}
		}

		if(verbose) {
			Handler[] handlers = consoleAppender.getHandlers();
			// Runs after the debug block and replaces its filter with one that accepts everything,
			// so debug plus verbose prints all levels from DEBUG up.
			for (Handler handler : handlers) {
				handler.setLevel(LogLevel.DEBUG);
				handler.setFilter(record -> true);
			}
			consoleAppender.setLevel(LogLevel.DEBUG);
		}

		if (customConsoleLevel) {
			for (Handler handler : consoleAppender.getHandlers()) {
				handler.setLevel(consoleLevel);
				handler.setFilter(record -> true);
			}

			consoleAppender.setLevel(consoleLevel);
		}

		// Runs last, so this filter replaces whatever filter the earlier blocks set, on the
		// handlers and also on the logger; without consoleLevel the level here is DEBUG.
		if (consoleFilter != null) {
			for (Handler handler : consoleAppender.getHandlers()) {
				handler.setLevel(consoleLevel);
				handler.setFilter(consoleFilter);
			}
			consoleAppender.setLevel(consoleLevel);
			consoleAppender.setFilter(consoleFilter);
		}

		// The lists are passed as they are, so this builder and the UpgLogger share them.
		return new UpgLogger(consoleAppender, sysFileAppenders, localFileAppenders, incidentFileAppenders, customLevelFileAppenders, verbose, debug);
	}

}
