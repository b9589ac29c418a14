package oracle.upgrade.autoupgrade.utils.rollback;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import oracle.commons.context.Constants;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.utils.pojos.Instance;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.errors.UPG1712;
import oracle.upgrade.autoupgrade.utils.rollback.pojos.EditType;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * File helpers for the changes a job makes to the system and for undoing them on restore.
 */
public final class RollbackUtils
{
  private static final Language lang = Language.getInstance();

  /**
   * Folder, under the log folder of the database, holding the backups of its parameter files
   */
  private static final String BACKUP_DIR = "spfile_backup";

  private static final DateTimeFormatter BACKUP_STAMP = DateTimeFormatter.ofPattern("yyyyMMddHHmmssSSS");

  private RollbackUtils()
  {
  }

  /**
   * The parameter files (spfile and pfile) of one instance in the source home.
   *
   * @param instance the instance
   * @param uc       configuration of the job
   * @param logger   to use for logging
   * @return paths of the spfile and the pfile of the instance, whether they exist or not
   */
  public static List<Path> getFilesName(final Instance instance, final UpgradeConfig uc, final UpgLogger logger)
  {
    final String dbs = Constants.IS_WINDOWS ? "database" : "dbs";
    final Path dbsDir = Paths.get(uc.getSourceOracleBaseConfig(), dbs);
    final List<Path> files = Arrays.asList(
        dbsDir.resolve("spfile" + instance.getInstanceName() + ".ora"),
        dbsDir.resolve("init" + instance.getInstanceName() + ".ora"));
    logger.info(lang.entxt("ROLLU_M1", instance.getInstanceName(), files.toString()));
    return files;
  }

  /**
   * Copies a file into the backup folder of the instance, under the log folder of the database.
   *
   * @param file     the file to back up (a local copy of it for a remote instance)
   * @param instance the instance the file belongs to
   * @param uc       configuration of the job
   * @param logger   to use for logging
   * @return the path of the backup
   * @throws AutoUpgException when the copy fails
   */
  public static String backUpFile(final Path file, final Instance instance, final UpgradeConfig uc,
                                  final UpgLogger logger) throws AutoUpgException
  {
    final Path backupDir = Paths.get(uc.getLogDir(), BACKUP_DIR, instance.getInstanceName());
    final Path backup = backupDir.resolve(file.getFileName().toString() + "."
        + LocalDateTime.now().format(BACKUP_STAMP));
    try {
      Files.createDirectories(backupDir);
      Files.copy(file, backup, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
    }
    catch (IOException e) {
      throw new UPG1712(e).setStatusErrorMsg(lang.txt("DRAIN_FAILED_DETAILS", "backUpFile", e.getMessage()));
    }
    logger.info(lang.entxt("ROLLU_M2", file.toString(), backup.toString()));
    return backup.toString();
  }

  /**
   * Removes from a file the block that starts with the start mark and ends with the end mark
   * (both marks included).
   *
   * @param startMark text the block starts with
   * @param endMark   text the block ends with
   * @param path      the file
   * @param logger    to use for logging
   * @throws IOException when the file can not be read or written
   */
  public static void rmLines(final String startMark, final String endMark, final Path path,
                             final UpgLogger logger) throws IOException
  {
    logger.info(lang.entxt("ROLLU_M3", path.toString()));
    if (!Files.exists(path)) {
      return;
    }
    final String content = new String(Files.readAllBytes(path), StandardCharsets.UTF_8);
    final String newContent = removeBlock(content, startMark, endMark);
    if (newContent.equals(content)) {
      logger.info(lang.entxt("ROLLU_M4", startMark.trim(), path.toString()));
      return;
    }
    Files.write(path, newContent.getBytes(StandardCharsets.UTF_8));
  }

  /**
   * @param content   text of a file
   * @param startMark text the block starts with
   * @param endMark   text the block ends with
   * @return the text without the block; the text itself when it holds no such block
   */
  static String removeBlock(final String content, final String startMark, final String endMark)
  {
    int start = content.indexOf(startMark);
    int end = start < 0 ? -1 : content.indexOf(endMark, start + startMark.length());
    if (start >= 0 && end >= 0) {
      return content.substring(0, start) + content.substring(end + endMark.length());
    }
    // The marks may have lost their surrounding line breaks: match them as lines
    final String startLine = startMark.trim();
    final String endLine = endMark.trim();
    final List<String> lines = new ArrayList<>(Arrays.asList(content.split("\\R", -1)));
    start = lines.indexOf(startLine);
    if (start < 0) {
      return content;
    }
    end = lines.subList(start, lines.size()).indexOf(endLine);
    if (end < 0) {
      return content;
    }
    lines.subList(start, start + end + 1).clear();
    return String.join(Constants.NEW_LINE, lines);
  }

  /**
   * Applies the change vector of a line edit to a file. The vector maps each line now in the file
   * to the line to put back: ADD appends the keys missing from the file, REPLACE replaces each
   * key line with its value and REMOVE removes the key lines.
   *
   * @param changesVector line now in the file -> line to put back
   * @param path          the file
   * @param type          how to apply the vector
   * @param logger        to use for logging
   */
  public static void applyChangesVector(final Map<String, String> changesVector, final Path path,
                                        final EditType type, final UpgLogger logger)
  {
    logger.info(lang.entxt("ROLLU_M5", type.name(), path.toString()));
    try {
      final List<String> content = Files.exists(path) ? new ArrayList<>(Files.readAllLines(path, StandardCharsets.UTF_8))
          : new ArrayList<>();
      final List<String> newContent = applyChanges(content, changesVector, type);
      Files.write(path, newContent, StandardCharsets.UTF_8);
    }
    catch (IOException e) {
      logger.warn(e.getMessage(), e);
    }
  }

  /**
   * @param content       lines of a file
   * @param changesVector line now in the file -> line to put back
   * @param type          how to apply the vector
   * @return the new lines of the file
   */
  static List<String> applyChanges(final List<String> content, final Map<String, String> changesVector,
                                   final EditType type)
  {
    final List<String> result = new ArrayList<>();
    switch (type) {
      case REPLACE:
        for (String line : content) {
          result.add(changesVector.getOrDefault(line, line));
        }
        break;
      case REMOVE:
        for (String line : content) {
          if (!changesVector.containsKey(line)) {
            result.add(line);
          }
        }
        break;
      case ADD:
        result.addAll(content);
        for (String line : changesVector.keySet()) {
          if (!content.contains(line)) {
            result.add(line);
          }
        }
        break;
      default:
        throw new IllegalArgumentException(type.name());
    }
    return result;
  }
}
