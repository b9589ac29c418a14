package oracle.upgrade.autoupgrade.noncdbtopdb;

import java.util.Locale;
import java.util.Objects;

import oracle.commons.context.Constants;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.pojos.Container;
import oracle.upgrade.autoupgrade.utils.pojos.UpgradeDirectory;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * What the steps that move a database (a non-CDB, or a PDB that is unplugged) into a PDB of the
 * target CDB share: the job, its configuration and logger, the container moved, the name it gets
 * in the target CDB and the files the steps write (the description XML, the exported TDE keys).
 */
public final class NonCDBToPDBProperties {

    private final int jobId;
    private final UpgLogger logger;
    private final UpgradeConfig uc;
    private final Container container;
    private final String conName;
    private final Stage stage;
    private final boolean plugin;

    private NonCDBToPDBProperties(NonCDBBuilder builder) {
        this.jobId = builder.jobId;
        this.logger = Objects.requireNonNull(builder.logger);
        this.uc = Objects.requireNonNull(builder.uc);
        this.stage = Objects.requireNonNull(builder.stage);
        this.plugin = builder.plugin;
        if (builder.container != null) {
            this.container = builder.container;
            this.conName = builder.container.getName();
        } else {
            this.conName = Objects.requireNonNull(builder.conName);
            this.container = uc.getContainer(builder.conName, stage).orElse(null);
        }
    }

    public int getJobId() {
        return jobId;
    }

    public UpgLogger getLogger() {
        return logger;
    }

    public UpgradeConfig getUc() {
        return uc;
    }

    public Stage getStage() {
        return stage;
    }

    /**
     * @return the container moved; for a builder given only a name, the container of the
     *     configuration with that name (null when the configuration has none)
     */
    public Container getContainer() {
        return container;
    }

    /**
     * @return the name the container was given to the builder with
     */
    public String getConName() {
        return conName;
    }

    /**
     * @return false when the properties only name a PDB already in its CDB (nothing is plugged)
     */
    public boolean isPlugin() {
        return plugin;
    }

    /**
     * @return the name of the PDB in the target CDB
     */
    public String getTargetPdbName() {
        if (!plugin || container == null) {
            return conName;
        }
        try {
            return uc.getPdbOptions(container).getTargetName();
        } catch (java.util.NoSuchElementException e) {
            return conName;
        }
    }

    /**
     * @return the folder of the job where the conversion files are written
     */
    public String getConversionDir() {
        return uc.path(UpgradeDirectory.NONCDB_TO_PDB_DIR.name());
    }

    /**
     * @return the description (or unplug) XML file of the container
     */
    public String getXmlDescFullPath() {
        return getConversionDir() + Constants.FILE_SEP + fileBaseName() + ".xml";
    }

    /**
     * @return the XML file of the quick compatibility check, written while the source is open
     */
    public String getQuickXmlDescFullPath() {
        return getConversionDir() + Constants.FILE_SEP + "quick_" + fileBaseName() + ".xml";
    }

    /**
     * @return the file the TDE keys of the container are exported to
     */
    public String getTdeKeysFullPath() {
        return getConversionDir() + Constants.FILE_SEP + fileBaseName() + "_tde_keys.exp";
    }

    /**
     * @return the RMAN backup export file of the container
     */
    public String getRmanExportFullPath() {
        return getConversionDir() + Constants.FILE_SEP + fileBaseName() + "_rman_backup.dmp";
    }

    private String fileBaseName() {
        return (uc.getSID() + "_" + getTargetPdbName()).toLowerCase(Locale.ENGLISH).replaceAll("[^a-z0-9_$#]", "_");
    }

    @Override
    public String toString() {
        return "NonCDBToPDBProperties{job=" + jobId + ", sid=" + uc.getSID() + ", con=" + conName
                + ", target=" + getTargetPdbName() + ", stage=" + stage + ", plugin=" + plugin + '}';
    }

    /**
     * Builder of the properties.
     */
    public static final class NonCDBBuilder {
        private int jobId;
        private UpgLogger logger;
        private UpgradeConfig uc;
        private Container container;
        private String conName;
        private Stage stage;
        private boolean plugin = true;

        public NonCDBBuilder job(int jobId) {
            this.jobId = jobId;
            return this;
        }

        public NonCDBBuilder logger(UpgLogger logger) {
            this.logger = logger;
            return this;
        }

        public NonCDBBuilder uc(UpgradeConfig uc) {
            this.uc = uc;
            return this;
        }

        public NonCDBBuilder container(Container container) {
            this.container = container;
            this.conName = null;
            return this;
        }

        /**
         * @param conName name of the container, looked up in the configuration at the stage given
         * @return this builder
         */
        public NonCDBBuilder container(String conName) {
            this.conName = conName;
            this.container = null;
            return this;
        }

        public NonCDBBuilder stage(Stage stage) {
            this.stage = stage;
            return this;
        }

        /**
         * The properties name a PDB already in its CDB, nothing is plugged in.
         *
         * @return this builder
         */
        public NonCDBBuilder noPlugin() {
            this.plugin = false;
            return this;
        }

        public NonCDBToPDBProperties build() {
            return new NonCDBToPDBProperties(this);
        }
    }
}
