/*
 * Represents a path inside ASM and carries out every check and change by running the asmcmd
 * utility as an external process with SYSDBA privilege. Existence is decided by a successful,
 * non-empty "ls -ld". Copies and directory creation are confirmed by checking existence
 * afterwards. Failures from the process runner become false, which copyTo, copyFrom and
 * createDirectories then raise as IOException. Files made by getParent or resolve share this
 * file's execution environment and logger.
 */
package oracle.commonx.helpers;

import java.io.IOException;
import java.nio.file.CopyOption;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.attribute.FileAttribute;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import oracle.commons.utils.errors.CommonException;
import oracle.commonx.config.ProcessExecutor;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.processes.ExecuteProcess;
import oracle.commonx.processes.ExecutionEnv;

class AsmFile extends AnyFile {

  private final ExecutionEnv env;
  private final Language lang = Language.getInstance();

  AsmFile(final Path path, final ExecutionEnv env, final UpgLogger logger) {
    super(path, AnyFileType.ASM, logger);
    this.env = env;
  }

  @Override
  boolean exists(final LinkOption... options) {
    try {
      final boolean exists = fileExistsInAsm(this);
      logger.info(lang.entxt("LOG_TWO_VALUES", this, exists));
      return exists;
    } catch (final Exception e) {
      logger.warn(lang.entxt("UNEXPECTED_ERR"), e);
      // Only unchecked exceptions can reach here, and they are rethrown after logging.
      throw e;
    }
  }

  @Override
  boolean isReadable() {
    try {
      final boolean exists = exists();
      logger.info(lang.entxt("LOG_TWO_VALUES", this, exists));
      return exists;
    } catch (final Exception e) {
      logger.warn(lang.entxt("UNEXPECTED_ERR"), e);
      throw e;
    }
  }

  @Override
  boolean isWritable() {
    try {
      final boolean readable = isReadable();
      logger.info(lang.entxt("LOG_TWO_VALUES", this, readable));
      return readable;
    } catch (final Exception e) {
      logger.warn(lang.entxt("UNEXPECTED_ERR"), e);
      throw e;
    }
  }

  /**
   * Copies this file to the target file using asmcmd.
   */
  @Override
  AnyFile copyTo(final AnyFile target, final CopyOption... options) throws IOException {
    logger.info(lang.entxt("START"));
    logger.info(lang.entxt("COPY_FILE", path.toString(), target.toString()));
    // Succeeds only when asmcmd cp reports success with output and the target then exists;
    // otherwise an IOException names both paths.
    if (copyFileInAsm(this, target)) {
      logger.info(lang.entxt("END"));
      return target;
    }
    throw new IOException(lang.entxt("COPY_FILE_FAILED", path.toString(), target.path.toString()));
  }

  /**
   * Copies the source file to this file using asmcmd.
   */
  AsmFile copyFrom(final AnyFile source) throws IOException {
    logger.info(lang.entxt("START"));
    logger.info(lang.entxt("COPY_FILE", source.path.toString(), path.toString()));
    // Same checks as copyTo with the roles swapped, returning this file instead of the target.
    if (copyFileInAsm(source, this)) {
      logger.info(lang.entxt("END"));
      return this;
    }
    throw new IOException(lang.entxt("COPY_FILE_FAILED", source.path.toString(), path.toString()));
  }

  @Override
  AsmFile createDirectories(final FileAttribute<?>... attrs) throws IOException {
    logger.info(lang.entxt("START") + "#" + this + "#");
    // collect this path and all its ancestors, root first
    final List<AsmFile> pathsToCreate = new ArrayList<>();
    // For "+DATA/a/b" the walk visits "+DATA/a" and "+DATA", then getParent gives null, so the
    // list becomes [+DATA, +DATA/a, +DATA/a/b].
    AsmFile curPath = this;
    for (; curPath != null; curPath = curPath.getParent()) {
      pathsToCreate.add(0, curPath);
    }

    // create the directories
    for (final AsmFile file : pathsToCreate) {
      // Existing levels are skipped and each missing one is made with asmcmd mkdir; the first
      // failure stops the loop with an IOException and leaves the levels already made in place.
      if (!exists(file)) {
        if (!mkdirInAsm(file)) {
          throw new IOException(lang.entxt("MKDIRS_ERROR", file.toString()));
        }
      }
    }
    logger.info(lang.entxt("END"));
    return this;
  }

  @Override
  public AsmFile getParent() {
    try {
      final Path parentPath = path.getParent();
      // A path with no parent yields null, which ends the ancestor walk in createDirectories.
      final AsmFile parent = parentPath != null ? new AsmFile(parentPath, env, logger) : null;
      logger.info(lang.entxt("LOG_TWO_VALUES", this, parent));
      return parent;
    } catch (final Exception e) {
      logger.warn(lang.entxt("UNEXPECTED_ERR"), e);
      throw e;
    }
  }

  @Override
  public AsmFile resolve(final String other) {
    return new AsmFile(path.resolve(other), env, logger);
  }

  private ExecuteProcess.ProcessResult runAsmCmdUtility(
      final ExecutionEnv env, final List<String> options, final UpgLogger logger)
      throws CommonException {
    logger.info(lang.entxt("START"));
    final ExecuteProcess process = new ExecuteProcess(env, logger);
    final String utility = "asmcmd";

    // The privilege flag goes ahead of each subcommand's own arguments, giving for example asmcmd
    // --privilege sysdba ls -ld +DATA/x.
    final List<String> optionsWithPrivs = new ArrayList<String>();
    optionsWithPrivs.add("--privilege");
    optionsWithPrivs.add("sysdba");
    optionsWithPrivs.addAll(options);
    logger.info(optionsWithPrivs.toString());
    final ExecuteProcess.ProcessResult processResult =
        ProcessExecutor.runOracleUtility(env, process, utility, optionsWithPrivs, false);
    logger.info(lang.entxt("END"));
    return processResult;
  }

  private boolean fileExistsInAsm(final AsmFile asmPath) {
    logger.info(lang.entxt("START") + "#" + asmPath.toString() + "#");
    try {
      final ExecuteProcess.ProcessResult asmResult =
          runAsmCmdUtility(env, Arrays.asList("ls", "-ld", asmPath.toString()), logger);
      // A successful exit with empty output still counts as not existing, and a CommonException
      // from the runner is swallowed and gives false.
      return asmResult.wasSuccessful() && !asmResult.hadNoOutput();
    } catch (final CommonException ignored) {
    } finally {
      logger.info(lang.entxt("END"));
    }
    return false;
  }

  /**
   * Copies the source file to the target file using asmcmd.
   */
  private boolean copyFileInAsm(final AnyFile source, final AnyFile target) {
    logger.info(lang.entxt("START") + "#" + source.toString() + "#");
    try {
      final ExecuteProcess.ProcessResult asmResult =
          runAsmCmdUtility(
              env, Arrays.asList("cp", source.toString(), target.toString()), logger);
      // Target existence is checked again with a separate ls call after the copy.
      return asmResult.wasSuccessful() && !asmResult.hadNoOutput() && AsmFile.exists(target);
    } catch (final CommonException ignored) {
    } finally {
      logger.info(lang.entxt("END"));
    }
    return false;
  }

  private boolean mkdirInAsm(final AsmFile dir) {
    logger.info(lang.entxt("START") + "#" + dir.toString() + "#");
    try {
      final ExecuteProcess.ProcessResult asmResult =
          runAsmCmdUtility(env, Arrays.asList("mkdir", dir.toString()), logger);
      // Unlike the copy, empty output is accepted here; only the exit status and a later existence
      // check matter.
      return asmResult.wasSuccessful() && AsmFile.exists(dir);
    } catch (final CommonException ignored) {
    } finally {
      logger.info(lang.entxt("END"));
    }
    return false;
  }
}
