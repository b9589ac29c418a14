/*
 * Immutable record of one query's outcome for a prefix and container. When SqlWorker records an
 * exception it always passes null rows.
 */
package oracle.patch.config.links;

import java.util.List;

/**
 * Represents a specific datapoint obtained from the source Oracle environment.
 */
public class SqlResult {
	private final String           prefix;
	private final ConfigSql        configSql;
	/**
	 * Null means an instance-level result, the only kind ProcessConfigQueries checks for query
	 * errors.
	 */
	private final String           pdb;
	private final List<String>     result;
	/**
	 * Non-null marks a failed query.
	 */
	private final Exception        exception;

	public SqlResult(String prefix, ConfigSql configSql, String pdb, List<String> result, Exception exception) {
		this.prefix    = prefix;
		this.configSql = configSql;
		this.pdb       = pdb;
		this.result    = result;
		this.exception = exception;
	}

	public String getPrefix() {
		return prefix;
	}

	public ConfigSql getConfigSql() {
		return configSql;
	}

	public String getPdb() {
		return pdb;
	}

	public List<String> getResult() {
		return result;
	}

	public Exception getException() {
		return exception;
	}

	@Override
	public String toString() {
		return "SqlResult{" +
			"prefix='" + prefix + '\'' +
			", configSql=" + configSql +
			", pdb='" + pdb + '\'' +
			", result=" + result +
			", exception=" + exception +
			'}';
	}
}
