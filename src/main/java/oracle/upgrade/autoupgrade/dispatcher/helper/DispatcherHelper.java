/*
 * Immutable holder for the database, upgrade config, logger, stage name and job id that DispUtils
 * hands to DispatcherHelperEngine. Its constructor is private, so instances come only from
 * DispatcherHelperBuilder. Builder setters return the builder for chaining. Any value left unset
 * keeps its Java default: null for the object fields and 0 for the job id.
 */
package oracle.upgrade.autoupgrade.dispatcher.helper;

import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.autoupgrade.utils.schema.Database;
import oracle.upgrade.commons.pojos.UpgradeConfig;

public final class DispatcherHelper {
    private final Database db;
    private final UpgradeConfig uc;
    private final UpgLogger logger;
    /**
     * Can be null; DispUtils never calls stage() on the builder.
     */
    private final String stage;
    private final int jobId;

    /**
     * Copies the builder's values once, so later builder calls do not change this helper. The
     * builder's job value becomes jobId.
     */
    private DispatcherHelper(DispatcherHelperBuilder builder) {
        this.db = builder.db;
        this.uc = builder.uc;
        this.logger = builder.logger;
        this.stage = builder.stage;
        this.jobId = builder.job;
    }

    /**
     * Setters can be called in any order or repeated, and the last value wins. Each build call
     * returns a new helper from the current values.
     */
    public static class DispatcherHelperBuilder {
        private Database db;
        private UpgradeConfig uc;
        private UpgLogger logger;
        private String stage;
        private int job;

        public DispatcherHelperBuilder db(Database db) {
            this.db = db;
            return this;
        }

        public DispatcherHelperBuilder logger(UpgLogger logger) {
            this.logger = logger;
            return this;
        }

        public DispatcherHelperBuilder uc(UpgradeConfig uc) {
            this.uc = uc;
            return this;
        }

        public DispatcherHelperBuilder stage(String stage) {
            this.stage = stage;
            return this;
        }

        public DispatcherHelperBuilder job(int job) {
            this.job = job;
            return this;
        }

        public DispatcherHelper build() {
            return new DispatcherHelper(this);
        }
    }

    public Database getDb() {
        return db;
    }

    public UpgradeConfig getUc() {
        return uc;
    }

    public UpgLogger getLogger() {
        return logger;
    }

    public String getStage() {
        return stage;
    }

    public int getJobId() {
        return jobId;
    }
}
