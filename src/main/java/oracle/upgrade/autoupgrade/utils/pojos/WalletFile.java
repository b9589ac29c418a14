/*
 * Names the two files of a wallet and builds their paths under a base directory, joined either
 * with Constants.FILE_SEP or with a separator the caller supplies.
 */
package oracle.upgrade.autoupgrade.utils.pojos;

import java.nio.file.Path;
import java.nio.file.Paths;

import oracle.commons.context.Constants;
import oracle.commonx.helpers.AnyFile;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.processes.ExecutionEnv;

/**
 * Names of the files that make up a wallet.
 */

public enum WalletFile {
    EWALLET("ewallet.p12"), CWALLET("cwallet.sso");

    private final String fileName;

    WalletFile(String fileName) {
        this.fileName = fileName;
    }

    public Path getFileName(String baseDir){
        return getFileName(baseDir, Constants.FILE_SEP);
    }

    public AnyFile getAnyFile(String baseDir, ExecutionEnv env, UpgLogger logger){
          return AnyFile.newFile(getFileName(baseDir), env, logger);
    }

    public Path getFileName(String baseDir, String fileSep){
        // With baseDir "/w" and separator "/", CWALLET gives the path "/w/cwallet.sso".
        return Paths.get(String.join(fileSep, baseDir, this.fileName));
    }
}
