/*
 * Copies the bundled login.sql resource into the gear's SQL file directory, but only on the gear's
 * first execution; later executions log a skip and pass straight to the next link. The resource is
 * filtered line by line, dropping blank and comment lines, then written over any existing file. An
 * I/O failure is logged as a warning and raised as a ConfigurationError, which stops the chain.
 */
package oracle.commonx.config.links;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.commons.boot.BootSettings;
import oracle.commons.config.CommonGear;
import oracle.commons.context.Constants;
import oracle.commonx.config.CLILink;
import oracle.commonx.io.ResourceFinder;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.utils.errors.ConfigurationError;

/**
 * Creates a login.sql file.
 */
public class LoginFileCreator<GEAR extends CommonGear<?, ?, ?, ?>> extends CLILink<GEAR> {

  private final ResourceFinder loginFileResource = new ResourceFinder("common/sql/login.sql");
  private final Language          lang                     = Language.getInstance();
  private final String            utilityName              = BootSettings.utilityName.get();
  @Override
  public void process(GEAR gear) {
    UpgLogger logger = gear.getLogger();
    if (!gear.isFirstExecution()) {
      logger.info(lang.entxt("SKIP", getClass().getName()));
      nextLink(gear);
      return;
    }
    logger.debug(getClass().getName());

    try {
      Path sqlFileDir = Paths.get(gear.getSqlFileDir(), "login.sql");
      logger.info(lang.entxt("LFC_COPY", utilityName, sqlFileDir.toString()));
      // REPLACE_EXISTING overwrites a login.sql already in the directory instead of failing with
      // FileAlreadyExistsException.
      Files.copy(this.filterResource(), sqlFileDir, StandardCopyOption.REPLACE_EXISTING);
    } catch (IOException e) {
      logger.warn(lang.entxt("LFC_COPY_FAILED", utilityName), e);
      throw new ConfigurationError(Language.getInstance().txt("LFC_COPY_FAILED", utilityName));
    }
    nextLink(gear);
  }

  private InputStream filterResource() throws IOException {
    // Matches lines whose first non-blank text is "--" or "Rem", case-sensitively, so "  Rem set
    // echo" is dropped while "REM x" is kept.
    Pattern ignorePattern = Pattern.compile("^\\s*(--|Rem)");
    StringBuilder sb = new StringBuilder();
    try (BufferedReader br = new BufferedReader(new InputStreamReader(loginFileResource.getResourceAsStream()))) {
      String line;
      while ((line = br.readLine()) != null) {

        Matcher m = ignorePattern.matcher(line);

        // trim() makes whitespace-only lines count as empty, so they are dropped too.
        if (line.trim().length() != 0    // ignore empty lines
            && !m.find()               // ignore -- and Rem comment lines
        ) {
          sb.append(line).append(Constants.NEW_LINE);
        }
      }
    }
    // Encodes with the platform default charset, the same one the reader above decodes with, since
    // neither names a charset.
    return new ByteArrayInputStream(sb.toString().getBytes());
  }
}
