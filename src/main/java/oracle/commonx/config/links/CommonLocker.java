package oracle.commonx.config.links;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

import oracle.commons.boot.BootSettings;
import oracle.commons.config.CommonGear;
import oracle.commonx.config.CLILink;
import oracle.commonx.lang.Language;
import oracle.commonx.utils.errors.ConfigurationError;

/**
 * Locks the logs folder of the configuration, so that two runs of the utility can't work on the same jobs at
 * once. The lock is kept in the gear and released when the utility ends.
 */
public final class CommonLocker<GEAR extends CommonGear<?, ?, ?, ?>> extends CLILink<GEAR> {

    private final Language lang = Language.getInstance();

    @Override
    public void process(GEAR gear) {
        if (gear.getLockFile() == null) {
            // nothing is run on the jobs (e.g. packing the logs): no lock needed
            nextLink(gear);
            return;
        }
        FileChannel channel = null;
        try {
            channel = FileChannel.open(Paths.get(gear.getLockFile()), StandardOpenOption.CREATE,
                    StandardOpenOption.WRITE);
            FileLock lock = channel.tryLock();
            if (lock == null) {
                channel.close();
                throw new ConfigurationError(lang.txt("CL_LOCKED", BootSettings.utilityName.get(),
                        gear.getLogsBase(), gear.getLockFile()));
            }
            gear.setFileLock(lock);
        } catch (OverlappingFileLockException e) {
            closeQuietly(channel);
            throw new ConfigurationError(lang.txt("CL_LOCKED", BootSettings.utilityName.get(), gear.getLogsBase(),
                    gear.getLockFile()), e);
        } catch (IOException e) {
            closeQuietly(channel);
            throw new ConfigurationError(lang.txt("CL_LOCK_FAILED", gear.getLockFile(), e.getMessage()), e);
        }
        nextLink(gear);
    }

    private static void closeQuietly(FileChannel channel) {
        if (channel != null) {
            try {
                channel.close();
            } catch (IOException ignored) {
                // the lock failed already
            }
        }
    }
}
