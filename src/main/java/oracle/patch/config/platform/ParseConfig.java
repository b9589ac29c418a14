package oracle.patch.config.platform;

import java.nio.file.Path;
import java.util.EnumMap;
import java.util.Map;

import oracle.commons.helpers.Utilities;
import oracle.commons.utils.errors.COM103;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.patch.pojo.InstallGroup;
import oracle.patch.utils.errors.PATCH107;

/**
 * Reads the OS groups a home was installed with from the configuration file that the installer wrote
 * under the home's rdbms/lib folder. Each platform writes it in its own form ({@link ParseConfigC},
 * {@link ParseConfigS}).
 */
abstract class ParseConfig {

    /**
     * Order of the groups in the ss_dba_grp array of the configuration file.
     */
    static final InstallGroup[] ARRAY_ORDER = {InstallGroup.SS_DBA_GRP, InstallGroup.SS_OPER_GRP,
            InstallGroup.SS_ASM_GRP, InstallGroup.SS_BKP_GRP, InstallGroup.SS_DGD_GRP, InstallGroup.SS_KMT_GRP,
            InstallGroup.SS_RAC_GRP};

    private static final Language lang = Language.getInstance();

    private final Path configFile;
    private final UpgLogger logger;

    /**
     * @param sourceOH   home whose configuration file is read
     * @param fileName   name of the configuration file in rdbms/lib
     * @param logger     logger of the job
     */
    ParseConfig(final Path sourceOH, final String fileName, final UpgLogger logger) {
        this.configFile = sourceOH.resolve("rdbms").resolve("lib").resolve(fileName);
        this.logger = logger;
    }

    /**
     * @return the groups the home was installed with; a group left empty in the file is not in the map
     * @throws COM103   when the file can't be read
     * @throws PATCH107 when the file defines no DBA group
     */
    public Map<InstallGroup, String> getGroupMap() throws COM103, PATCH107 {
        final Map<InstallGroup, String> definitions = parse(Utilities.readFile(configFile.toString()));
        final Map<InstallGroup, String> groupMap = new EnumMap<>(InstallGroup.class);
        definitions.forEach((group, name) -> AruPlatformDetails.getValue(name).ifPresent(value -> {
            groupMap.put(group, value);
            logger.info(lang.entxt("LOG_TWO_VALUES", group, value));
        }));
        if (!groupMap.containsKey(InstallGroup.SS_DBA_GRP)) {
            throw new PATCH107(configFile);
        }
        return groupMap;
    }

    /**
     * @param content text of the configuration file
     * @return each group the file defines, with the name it gives (possibly empty)
     */
    abstract Map<InstallGroup, String> parse(String content);
}
