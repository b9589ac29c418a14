package oracle.commons.helpers;

import java.io.IOException;

import oracle.commons.pojo.CommonConfig;
import oracle.commons.utils.errors.COM134;
import oracle.commons.utils.errors.CommonException;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.autoupgrade.dbchecks.PFileActions;
import oracle.upgrade.autoupgrade.dbchecks.standard.fixups.FixUpsController;
import oracle.upgrade.commons.pojos.FixupResult;

/**
 * Helper class with reusable functionality for Stages.
 *
 */
public class StageUtilities  {
    
    /** The lang. */
    private static final Language lang = Language.getInstance();
    
  /**
   * Hide constructor.
   */
  private StageUtilities() {}
    
    /**
     * Generate P files.
     *
     * @param config the config
     * @param logger the logger
     * @throws CommonException the application exception
     * @throws IOException the IO exception
     */
    public static void generatePFiles(final CommonConfig config, final UpgLogger logger) throws CommonException, IOException{
	
	PFileActions pFileActions = new PFileActions(config, logger);
	pFileActions.createPFiles();
	pFileActions.removeHiddenParameters();
	pFileActions.updatePFiles();
	pFileActions.customPFiles();

    }

    /**
     * Evaluate fixups for failures.
     *
     * @param fixups the fixups
     * @param logger the logger
     * @throws CommonException if any fixup had execution errors
     */
    public static void evaluateFixupsForRuntimeFailures(
    		final FixUpsController<?, ?, ?, ?> fixups,
    		final UpgLogger logger) throws CommonException{
	
	if(!fixups.getExecErrorsFixup().isEmpty()) {
	    StringBuilder errMsg = new StringBuilder();
	    for(FixupResult result : fixups.getFixUpsResults().values()) {
		if(result.isRuntimeError()) {
		    errMsg.append(result.getErrorMessage());
		}
	    }
	    
	    if(errMsg.length() > 0) {
		logger.error(errMsg.toString());
	    }
	    
	    String message = lang.entxt("EF_MX1", fixups.getExecErrorsFixup().size());
	    throw new COM134(message);
	}
    }

}
