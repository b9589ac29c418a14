/*
 * Reads every V$PARAMETER row of one container into a case-insensitive map of Parameter objects.
 * Each row is split on ":_:" into name, value, type, isdefault and ismodified. The parameter is
 * then looked up in the target-release bundle under each key prefix to set its obsolete,
 * deprecated, renamed, value-mapping and minimum fields. Along the way, the known memory
 * parameters of a non-CDB or of the CDB root are parsed as byte counts into the caller's array, at
 * the slots named in the static table.
 */
package oracle.upgrade.commons.dbinspector.tools;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.TreeMap;
import java.util.concurrent.Callable;

import oracle.commons.boot.BootSettings;
import oracle.commons.pojo.CommonConfig;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.pojos.Container;
import oracle.commonx.sql.ExecuteSql;
import oracle.upgrade.commons.pojos.Parameter;

/**
 * Reads the initialization parameters of a container from V$PARAMETER and joins them with what the
 * parameters bundle of the target release says about them. The bundle keys are:
 * <ul>
 * <li>{@code obsolete.<name>}: the parameter is obsolete in the target release</li>
 * <li>{@code deprecated.<name>}: the parameter is deprecated in the target release</li>
 * <li>{@code removed.<name>}: the parameter is removed from the parameter file</li>
 * <li>{@code renamed.<name>=<new name>}: the parameter is renamed</li>
 * <li>{@code newvalue.<name>=<old>:<new>,...}: values that change with the renaming</li>
 * <li>{@code minvalue.<name>=<number>}: lowest value the target release accepts</li>
 * </ul>
 * The memory parameters are also stored, at their positions of {@link SteadyUtils}, in the array
 * given to the task.
 *
 * @param <CONFIG> configuration of the job
 */
public class ParametersTask<CONFIG extends CommonConfig> implements Callable<ParametersUnit> {

    /**
     * String.split reads this as a regex; it has no special characters, so it matches literally.
     */
    private static final String DELIMITER = ":_:";

    /**
     * Maps each SteadyUtils memory-parameter index to the lower-case V$PARAMETER name stored at
     * that index.
     */
    private static final String[] MEM_PARAMETERS = new String[SteadyUtils.MEM_PARAMETER_MAX_SIZE];

    static {
        MEM_PARAMETERS[SteadyUtils.DB_CACHE_SIZE] = "db_cache_size";
        MEM_PARAMETERS[SteadyUtils.JAVA_POOL_SIZE] = "java_pool_size";
        MEM_PARAMETERS[SteadyUtils.SHARED_POOL_SIZE] = "shared_pool_size";
        MEM_PARAMETERS[SteadyUtils.LARGE_POOL_SIZE] = "large_pool_size";
        MEM_PARAMETERS[SteadyUtils.STREAMS_POOL_SIZE] = "streams_pool_size";
        MEM_PARAMETERS[SteadyUtils.PGA_AGGREGATE_TARGET] = "pga_aggregate_target";
        MEM_PARAMETERS[SteadyUtils.SGA_TARGET] = "sga_target";
        MEM_PARAMETERS[SteadyUtils.MEMORY_TARGET] = "memory_target";
    }

    private final String conName;
    private final ResourceBundle params;
    private final ExecuteSql sql;
    private final UpgLogger logger;
    private final CONFIG config;
    private final Map<String, String> constants;
    private final Memparameter_record_t[] memParameters;
    private final Language lang = Language.getInstance();

    public ParametersTask(Container container, ResourceBundle params, ExecuteSql sql, UpgLogger logger,
                          CONFIG config, Map<String, String> constants,
                          Memparameter_record_t[] memParameters) {
        // The container name used for the query depends on the current stage.
        this.conName = BootSettings.getOptions().getPdbNameBasedOnCurrentStage(config, container);
        this.params = params;
        this.sql = sql;
        this.logger = logger;
        this.config = config;
        this.constants = constants;
        this.memParameters = memParameters;
    }

    @Override
    public ParametersUnit call() throws Exception {
        final String query = "SELECT name || '" + DELIMITER + "' || value || '" + DELIMITER + "' || type || '"
                + DELIMITER + "' || isdefault || '" + DELIMITER + "' || ismodified FROM sys.v$parameter;";
        final List<String> rows = sql.quickSQL(conName, query);
        // Lookups ignore case, and names are lower-cased before insertion anyway, so bundle keys
        // must use lower-case names.
        final Map<String, Parameter> parameterMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

        for (String row : rows) {
            final String[] cols = row.split(DELIMITER, -1);
            // The -1 limit keeps empty fields such as a parameter with no value, so a full row
            // always has five fields; shorter rows are skipped.
            if (cols.length < 5) {
                continue;
            }
            final String name = cols[0].trim().toLowerCase(Locale.ENGLISH);
            final String value = cols[1].trim();
            final String type = cols[2].trim();
            final boolean isDefault = cols[3].trim().equalsIgnoreCase("TRUE");
            // A parameter counts as specified unless it is both default and not modified. For
            // example, isdefault FALSE gives true; isdefault TRUE with ismodified FALSE gives
            // false; isdefault TRUE with ismodified MODIFIED gives true.
            final boolean isSpecified = !isDefault || !cols[4].trim().equalsIgnoreCase("FALSE");

            final boolean obsolete = SteadyUtils.containsKey("obsolete." + name, params);
            final boolean deprecated = SteadyUtils.containsKey("deprecated." + name, params);
            final String renamedTo = SteadyUtils.containsKey("renamed." + name, params)
                    ? params.getString("renamed." + name).trim() : null;
            final Map<String, String> newValue = new HashMap<>();
            if (SteadyUtils.containsKey("newvalue." + name, params)) {
                // "a:b,c:d" maps a to b and c to d. A pair without a colon is skipped, and
                // splitting with limit 2 keeps later colons, so "x:y:z" maps x to "y:z".
                for (String pair : params.getString("newvalue." + name).split(",")) {
                    final String[] oldNew = pair.split(":", 2);
                    if (oldNew.length == 2) {
                        newValue.put(oldNew[0].trim(), oldNew[1].trim());
                    }
                }
            }
            long minValue = 0L;
            if (SteadyUtils.containsKey("minvalue." + name, params)) {
                // The bundle value must be a whole number; otherwise NumberFormatException leaves
                // call and no unit is returned.
                minValue = Long.parseLong(params.getString("minvalue." + name).trim());
            }

            parameterMap.put(name, new Parameter(name, value, type, isDefault, isSpecified, obsolete,
                    deprecated, renamedTo != null, renamedTo, newValue, minValue));
            // Runs for every parameter row; non-memory names match no table entry and store
            // nothing.
            storeMemParameter(name, value, isSpecified);
        }
        logger.info(lang.entxt("LOG_TWO_VALUES", conName, parameterMap.size()));
        return new ParametersUnit(conName, parameterMap);
    }

    private void storeMemParameter(String name, String value, boolean isSpecified) {
        // Nothing is stored without an array, or in a CDB for any container but the root, so PDB
        // values never replace the root's.
        if (memParameters == null || (config.isCdb() && !config.isContainerRoot(conName))) {
            return;
        }
        for (int i = 0; i < MEM_PARAMETERS.length; i++) {
            if (MEM_PARAMETERS[i].equals(name)) {
                long bytes;
                try {
                    // A value that is not a plain number, such as an empty string, is stored as 0
                    // bytes.
                    bytes = Long.parseLong(value);
                } catch (NumberFormatException e) {
                    bytes = 0L;
                }
                // Each write holds the array's monitor, so other code that locks the array sees a
                // complete record in the slot.
                synchronized (memParameters) {
                    memParameters[i] = new Memparameter_record_t(name, bytes, isSpecified);
                }
                return;
            }
        }
    }
}
