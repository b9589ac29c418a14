/*
 * Checks that one file can be edited in place on an instance. The file must exist and be writable,
 * both checked through VerifyUtils for the instance. It must also read as UTF-8 through a local
 * Files.readAllLines. The checks run in that order, and the first failure returns false. Only the
 * read step records an exception, keyed by instance name. Source and target paths are the same
 * file.
 */
package oracle.upgrade.autoupgrade.postupgrade.fsfactory.validation;

import java.nio.charset.MalformedInputException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import oracle.commons.pojo.CommonConfig;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.utils.pojos.Instance;

public class ClusterFileEditValidator implements FsVerifiable {

    private final Language lang;
    private final UpgLogger logger;
    private final Path fileName;
    private final Instance instance;
    private final CommonConfig config;
    private final Map<String, Exception> exceptionMap;

    public ClusterFileEditValidator(String fileName, UpgLogger logger, Instance instance, CommonConfig config) {
        this.lang = Language.getInstance();
        this.exceptionMap = new HashMap<>();
        // Paths.get turns the name into a path as given, relative or absolute; no directory is
        // joined.
        this.fileName = Paths.get(fileName);
        this.logger = logger;
        this.instance = instance;
        this.config = config;
    }

    @Override
    public boolean continueExecution() {
        this.logger.info(this.lang.entxt("START"));
        this.logger.info(this.lang.entxt("NETWORK_M18", this.fileName, this.instance.getHostName()));

        boolean sourceFileIsPresent = VerifyUtils.fileExists(this.fileName, this.instance, this.logger, this.config);
        if (!sourceFileIsPresent) {
            this.logger.info(this.lang.entxt("NETWORK_M3", this.fileName, this.instance.getHostName()));
            return false;
        }

        this.logger.info(this.lang.entxt("NETWORK_M22", this.fileName, this.instance.getHostName()));
        boolean fileWriteable = VerifyUtils.fileIsWriteable(this.fileName, this.instance, this.logger, this.config);
        if (!fileWriteable) {
            this.logger.warnBoth("NETWORK_M23", this.fileName, this.instance.getHostName());
            return false;
        }

        try {
            // The lines are discarded; the read only proves every byte decodes as UTF-8 before an
            // editor later relies on it.
            Files.readAllLines(this.fileName, StandardCharsets.UTF_8);
        } catch (MalformedInputException mie) {
            this.logger.errorBoth("NETWORKFILES_MALFORMED_INPUT", this.fileName.toString());
            this.exceptionMap.put(this.instance.getInstanceName(), mie);
            return false;
        } catch (Exception e) {
            this.logger.error(e.getMessage(), e);
            this.exceptionMap.put(this.instance.getInstanceName(), e);
            return false;
        }

        this.logger.info(this.lang.entxt("END"));
        return true;
    }

    @Override
    public Path getSourcePath() {
        return this.fileName;
    }

    @Override
    public Path getTargetPath() {
        return this.fileName;
    }

    @Override
    public Map<String, Exception> exceptions() {
        return this.exceptionMap;
    }
}
