package oracle.upgrade.autoupgrade.utils.rollback.pojos;

import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * File created (copied into place) on a node. Undoing it removes the file.
 */
public class FileRemoval implements Removable
{
  private static final long serialVersionUID = 2208316551930425807L;

  private final boolean remote;
  private final String path;
  private final String node;
  private final String fileId;

  /**
   * @param remote true when the file lives on another node
   * @param path   the file that was created
   * @param node   host name of the node holding the file
   * @param fileId name identifying the file
   */
  public FileRemoval(final boolean remote, final Path path, final String node, final String fileId)
  {
    this.remote = remote;
    this.path = path.toString();
    this.node = node;
    this.fileId = fileId;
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
    return "FileRemoval[fileId=" + fileId + ", path=" + path + ", node=" + node + ", remote=" + remote + "]";
  }
}
