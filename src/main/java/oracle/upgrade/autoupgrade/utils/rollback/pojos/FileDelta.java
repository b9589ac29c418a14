package oracle.upgrade.autoupgrade.utils.rollback.pojos;

import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Block of text appended to a file between a start mark and an end mark.
 * Undoing it removes the block from the file.
 */
public class FileDelta implements UnMergable
{
  private static final long serialVersionUID = -3174520318475601322L;

  private final String startMark;
  private final String endMark;
  private final boolean remote;
  private final String path;
  private final String node;
  private final String fileId;

  /**
   * @param startMark text the block starts with
   * @param endMark   text the block ends with
   * @param remote    true when the file lives on another node
   * @param path      the file the block was appended to
   * @param node      host name of the node holding the file
   * @param fileId    name identifying the file
   */
  public FileDelta(final String startMark, final String endMark, final boolean remote, final Path path,
                   final String node, final String fileId)
  {
    this.startMark = startMark;
    this.endMark = endMark;
    this.remote = remote;
    this.path = path.toString();
    this.node = node;
    this.fileId = fileId;
  }

  @Override
  public String startMark()
  {
    return startMark;
  }

  @Override
  public String endMark()
  {
    return endMark;
  }

  @Override
  public boolean isRemote()
  {
    return remote;
  }

  @Override
  public String node()
  {
    return node;
  }

  @Override
  public Path path()
  {
    return Paths.get(path);
  }

  @Override
  public String fileId()
  {
    return fileId;
  }

  @Override
  public String toString()
  {
    return "FileDelta[fileId=" + fileId + ", path=" + path + ", node=" + node + ", remote=" + remote
        + ", startMark=" + startMark.trim() + ", endMark=" + endMark.trim() + "]";
  }
}
