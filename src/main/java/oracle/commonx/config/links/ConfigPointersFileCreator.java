package oracle.commonx.config.links;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Collections;

import oracle.commons.config.CommonGear;
import oracle.commonx.config.CLILink;
import oracle.commonx.lang.Language;

/**
 * Adds to the configuration pointers file (in the default folder of the utility) a line telling which
 * configuration file was run and where its logs are, so that the logs of each configuration can be found again.
 * A line already there is not written twice.
 */
public final class ConfigPointersFileCreator<GEAR extends CommonGear<?, ?, ?, ?>> extends CLILink<GEAR> {

    private final Language lang = Language.getInstance();

    @Override
    public void process(GEAR gear) {
        gear.getLogger().debug(getClass().getName());
        if (gear.getConfigPointerFile() == null || gear.getUserConfigFile() == null) {
            nextLink(gear);
            return;
        }
        final String pointer = gear.getUserConfigFile() + " -> " + gear.getGlobalLogsBase();
        final Path pointerFile = Paths.get(gear.getConfigPointerFile());
        try {
            if (!Files.exists(pointerFile)
                    || Files.readAllLines(pointerFile, StandardCharsets.UTF_8).stream().noneMatch(l -> l.endsWith(pointer))) {
                if (pointerFile.getParent() != null) {
                    Files.createDirectories(pointerFile.getParent());
                }
                final String line = LocalDateTime.now().format(DateTimeFormatter.ISO_LOCAL_DATE_TIME) + " " + pointer;
                Files.write(pointerFile, Collections.singletonList(line), StandardCharsets.UTF_8,
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            }
        } catch (IOException e) {
            // the pointers only help to find the logs: the run goes on without them
            gear.getLogger().warn(lang.entxt("CPF_WRITE_FAILED", pointerFile), e);
        }
        nextLink(gear);
    }
}
