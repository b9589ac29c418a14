package oracle.upgrade.commons.rac;

import java.nio.file.Paths;
import java.sql.SQLException;
import java.util.List;
import java.util.stream.Collectors;

import oracle.commons.context.Constants;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.sql.ExecuteSql;
import oracle.commonx.utils.pojos.Instance;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * Where the server parameter file of a database lives (a file system or an ASM disk group, one file
 * shared by the cluster nodes or one per node) and how it is created from a parameter file.
 */
public final class SpFileUtils {

    private static final Language lang = Language.getInstance();

    private SpFileUtils() {
    }

    /**
     * @param uc configuration of the database
     * @return the instance of the database on this node
     */
    public static Instance getCurrentInstance(UpgradeConfig uc) {
        return uc.getRACInfo().getLocalNode(uc);
    }

    /**
     * @param instance an instance of the database
     * @return true if its server parameter file is in an ASM disk group
     */
    public static boolean isASM(Instance instance) {
        return fileIsUnderASM(instance.getSpfile());
    }

    /**
     * @param uc     configuration of the database
     * @param logger logger of the job
     * @return true if the server parameter file of the instance on this node is in an ASM disk group
     */
    public static boolean isASM(UpgradeConfig uc, UpgLogger logger) {
        final Instance instance = getCurrentInstance(uc);
        final boolean asm = isASM(instance);
        logger.info(lang.entxt("LOG_TWO_VALUES", instance.getSpfile(), asm));
        return asm;
    }

    /**
     * @param file path of a file
     * @return true if the path names a file of an ASM disk group (it starts with +)
     */
    public static boolean fileIsUnderASM(String file) {
        return file != null && file.trim().startsWith("+");
    }

    /**
     * @param uc configuration of the database
     * @return true if all the instances of the database use the same server parameter file
     */
    public static boolean allNodesShareFilesystemSPfile(UpgradeConfig uc) {
        final List<String> spfiles = uc.getRACInfo().getNodes().stream()
                .map(Instance::getSpfile)
                .filter(s -> s != null && !s.trim().isEmpty())
                .map(String::trim)
                .distinct()
                .collect(Collectors.toList());
        return spfiles.size() == 1;
    }

    /**
     * @param spfile full name of a server parameter file
     * @return its directory, or the name itself when it has none
     */
    public static String getSpfileDirLocation(String spfile) {
        final int idx = Math.max(spfile.lastIndexOf('/'), spfile.lastIndexOf('\\'));
        return idx > 0 ? spfile.substring(0, idx) : spfile;
    }

    /**
     * @param spfile server parameter file to create
     * @param pfile  parameter file to create it from
     * @return the SQL statement creating the server parameter file
     */
    public static String spfileCreation(String spfile, String pfile) {
        return "create spfile='" + spfile.replace("'", "''") + "' from pfile='" + pfile.replace("'", "''") + "';";
    }

    /**
     * Full name of the server parameter file of the database in the target home.
     *
     * @param uc     configuration of the database
     * @param logger logger of the job
     * @return the server parameter file the cluster registry knows, else the default one of the home
     */
    public static String getSpFileFullPath(UpgradeConfig uc, UpgLogger logger) {
        return getSpFileFullPath(uc, logger, false);
    }

    /**
     * Full name of the server parameter file of the database.
     *
     * @param uc       configuration of the database
     * @param logger   logger of the job
     * @param isSource true for the source home, false for the target home
     * @return the server parameter file the cluster registry knows, else the default one of the home
     */
    public static String getSpFileFullPath(UpgradeConfig uc, UpgLogger logger, boolean isSource) {
        String spfile = uc.getRACInfo().getSpfile();
        if (spfile == null || spfile.trim().isEmpty() || spfile.trim().equalsIgnoreCase("N/A")) {
            final String home = isSource ? uc.getSourceHome() : uc.getTargetHome();
            final String dbs = Constants.IS_WINDOWS ? "database" : "dbs";
            spfile = Paths.get(home, dbs, "spfile" + uc.getSid() + ".ora").toString();
        }
        logger.info(lang.entxt("LOG_ONE_VALUE", spfile));
        return spfile.trim();
    }

    /**
     * Create the server parameter file that all the instances share, once, from a parameter file.
     *
     * @param uc       configuration of the database
     * @param logger   logger of the job
     * @param pfile    parameter file to create it from
     * @param isSource true to run from the source home, false from the target home
     * @throws SQLException when the statement fails
     */
    public static void createSPfileOnce(UpgradeConfig uc, UpgLogger logger, String pfile, boolean isSource)
            throws SQLException {
        final String spfile = getCurrentInstance(uc).getSpfile();
        final ExecuteSql sql = isSource ? ExecuteSql.execFromSource(logger, uc) : ExecuteSql.execFromTarget(logger, uc);
        runCreation(sql, logger, spfile, pfile);
    }

    /**
     * Create the server parameter file kept on an NFS share from a parameter file, from the
     * target home.
     *
     * @param uc     configuration of the database
     * @param logger logger of the job
     * @param pfile  parameter file to create it from
     * @throws SQLException when the statement fails
     */
    public static void createSPfileForNFS(UpgradeConfig uc, UpgLogger logger, String pfile) throws SQLException {
        final String spfile = getCurrentInstance(uc).getSpfile();
        runCreation(ExecuteSql.execFromTarget(logger, uc), logger, spfile, pfile);
    }

    private static void runCreation(ExecuteSql sql, UpgLogger logger, String spfile, String pfile)
            throws SQLException {
        final String sqlCode = spfileCreation(spfile, pfile);
        logger.info(lang.entxt("LOG_ONE_VALUE", sqlCode));
        final List<String> out = sql.quickSQL(sqlCode);
        logger.info(lang.entxt("LOG_ONE_VALUE", String.join(Constants.NEW_LINE, out)));
    }
}
