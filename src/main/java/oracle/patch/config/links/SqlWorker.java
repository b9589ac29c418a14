/*
 * Runs one configured query for one prefix as a Callable: once at instance level, or once per
 * container when the query is flagged per PDB. Every outcome is wrapped in a SqlResult instead of
 * being thrown. The container list is shared through the pdbs field. The first worker that needs
 * it fills it under a lock on the ExecuteSql object, and later workers sharing that list reuse it.
 */
package oracle.patch.config.links;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.sql.ExecuteSql;

class SqlWorker implements Callable<List<SqlResult>> {
	private final String      prefix;
	private final ConfigSql   configSql;
	private final ExecuteSql  sql;
	private final UpgLogger logger;

	private final Language lang = Language.getInstance();
	private final List<String> pdbs;

	public SqlWorker(String prefix, ConfigSql configSql, ExecuteSql sql, List<String> pdbs, UpgLogger logger) {
		this.prefix = prefix;
		this.configSql = configSql;
		this.sql = sql;
		this.pdbs = pdbs;
		this.logger = logger;
	}

	@Override
	public List<SqlResult> call() {
		try {
			// runOne already turns query failures into results, so this catch handles errors from
			// listing containers, such as a malformed row.
			return configSql.isEachPdb() ? runAll() : Collections.singletonList(runOne(null));
		} catch (Exception e) {
			logger.error(lang.entxt("PCQ3", configSql, prefix), e);
			return Collections.singletonList(new SqlResult(prefix, configSql, null, null, e));
		}
	}

	private SqlResult runOne(String pdb) {
		try {
			return new SqlResult(prefix, configSql, pdb,
				sql.quickSQL(pdb,
					configSql.getQuery(),
					- 1L,
					false,
					false),
				null);
		} catch (Exception e) {
			return new SqlResult(prefix, configSql, pdb, null, e);
		}
	}

	private List<SqlResult> runAll() {
		final List<SqlResult> results = new ArrayList<>();

		for (String pdb : getPdbs()) {
			results.add(runOne(pdb));
		}

		return results;
	}

	private List<String> getPdbs() {
		// Locking on sql and checking before filling means workers sharing the connection fill the
		// list only once.
		synchronized (sql) {
			if (! pdbs.isEmpty()) {
				return pdbs;
			}

			final List<String> rows;
			try {
				rows = sql
					.quickSQL(
						null,
						String.format("select con_id || '%s' || name from sys.v$containers;", ":_:"),
						- 1L,
						false,
						false
					);
			} catch (SQLException e) {
				// When listing fails, a single null entry makes runAll query once at instance
				// level. The shared list stays empty so later calls try the listing again.
				logger.error(lang.entxt("PCQ3", configSql, prefix), e);
				return Collections.singletonList(null);
			}
			for (String row : rows) {
				final String[] parts = row.split(":_:", - 1);
				// Con ids 0 and 1 are stored as null, meaning instance level. For example, "1:_:X"
				// adds null and "3:_:PDB1" adds "PDB1".
				boolean ispdb = Integer.parseInt(parts[0]) > 1;
				pdbs.add(ispdb ? parts[1] : null);
			}
			logger.info(lang.entxt("LOG_ONE_VALUE", pdbs));
			return pdbs;
		}
	}
}
