package oracle.upgrade.autoupgrade.utils.rollback.pojos;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Lines of a file that were changed, added or removed. The change vector maps each line as it
 * stands in the file now to the line to put back; the type tells how the undo applies it.
 */
public class LineReplace implements Editable
{
  private static final long serialVersionUID = 6032197734568412113L;

  private final LinkedHashMap<String, String> changeVector;
  private final String path;
  private final String node;
  private final String fileId;
  private final boolean remote;
  private final EditType type;

  /**
   * @param changeVector lines to restore
   * @param path         the file that was edited
   * @param node         host name of the node holding the file
   * @param fileId       name identifying the file
   * @param remote       true when the file lives on another node
   * @param type         how the undo applies the change vector
   */
  public LineReplace(final Map<String, String> changeVector, final Path path, final String node,
                     final String fileId, final boolean remote, final EditType type)
  {
    this.changeVector = new LinkedHashMap<>(changeVector);
    this.path = path.toString();
    this.node = node;
    this.fileId = fileId;
    this.remote = remote;
    this.type = type;
  }

  @Override
  public Map<String, String> changeVector()
  {
    return Collections.unmodifiableMap(changeVector);
  }

  @Override
  public EditType type()
  {
    return type;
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
    return "LineReplace[fileId=" + fileId + ", path=" + path + ", node=" + node + ", remote=" + remote
        + ", type=" + type + ", changes=" + changeVector + "]";
  }
}
