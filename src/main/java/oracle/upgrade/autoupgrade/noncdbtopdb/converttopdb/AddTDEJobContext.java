package oracle.upgrade.autoupgrade.noncdbtopdb.converttopdb;

import java.util.Optional;

import oracle.commons.utils.errors.CommonException;
import oracle.upgrade.autoupgrade.drain.DrainStep;
import oracle.upgrade.autoupgrade.noncdbtopdb.NonCDBToPDBProperties;
import oracle.upgrade.autoupgrade.utils.security.keystore.TdeContext;

/**
 * Works out, while the source is still open, how the TDE keys of the container travel to the
 * target CDB, and keeps it in the job for the steps that follow (and a resumed job).
 */
public class AddTDEJobContext extends AbstractNonCDBToPDB implements DrainStep {

    public AddTDEJobContext(NonCDBToPDBProperties nonCDBToPDBProperties) {
        super(nonCDBToPDBProperties);
    }

    @Override
    public void action() throws CommonException {
        upgLogger.info(lang.entxt("START"));
        final TdeContext tdeContext = loadTdeContext();
        upgLogger.info(lang.entxt("NCDB_TDE_CONTEXT", getNonCDBToPDBProperties().getConName(), tdeContext));
        upgLogger.info(lang.entxt("END"));
    }

    @Override
    public void executeStep() throws CommonException {
        this.action();
    }

    @Override
    public String getMessage() {
        return lang.txt("NCDB_TDE_CONTEXT_MSG");
    }

    @Override
    public Optional<String> getErrorMessage() {
        return Optional.empty();
    }
}
