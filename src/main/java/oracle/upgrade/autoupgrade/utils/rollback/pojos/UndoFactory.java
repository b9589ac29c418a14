/*
 * Static factories that build the Undoable records for rollback: file deltas, file removals and
 * line edits, each in a local and a remote form. Local variants fix the node to "localhost" and
 * pass false as the remote flag. Remote variants pass the given node and true.
 */
package oracle.upgrade.autoupgrade.utils.rollback.pojos;

import java.nio.file.Path;
import java.util.Map;

import oracle.commonx.utils.rollback.pojos.Undoable;

public class UndoFactory
{
  /**
   * Private so the class is only used through its static methods.
   */
  private UndoFactory()
  {
  }

  /**
   * start and end go to FileDelta unchanged, ahead of the remote flag.
   */
  public static Undoable newLocalFileDelta(final String start, final String end, final Path path, final String fileId)
  {
    return new FileDelta(start, end, false, path, "localhost", fileId);
  }

  public static Undoable newRemoteFileDelta(final String start, final String end, final Path path, final String node, final String fileId)
  {
    return new FileDelta(start, end, true, path, node, fileId);
  }

  public static Undoable newLocalRemoval(final Path path, final String fileId)
  {
    return new FileRemoval(false, path, "localhost", fileId);
  }

  public static Undoable newRemoteRemoval(final Path path, final String node, final String fileId)
  {
    return new FileRemoval(true, path, node, fileId);
  }

  /**
   * All six line methods build a LineReplace and differ only in the remote flag and the EditType:
   * REPLACE here, ADD and REMOVE below. For example, newRemoteLineAdd(map, p, "n2", id) yields
   * node n2, remote true and EditType.ADD.
   */
  public static Undoable newLocalLineReplace(Map<String, String> changeVector, final Path path, final String fileId)
  {
    return new LineReplace(changeVector, path, "localhost", fileId, false, EditType.REPLACE);
  }

  public static Undoable newRemoteLineReplace(Map<String, String> changeVector, final Path path, final String node, final String fileId)
  {
    return new LineReplace(changeVector, path, node, fileId, true, EditType.REPLACE);
  }

  public static Undoable newLocalLineAdd(Map<String, String> changeVector, final Path path, final String fileId)
  {
    return new LineReplace(changeVector, path, "localhost", fileId, false, EditType.ADD);
  }

  public static Undoable newRemoteLineAdd(Map<String, String> changeVector, final Path path, final String node, final String fileId)
  {
    return new LineReplace(changeVector, path, node, fileId, true, EditType.ADD);
  }

  public static Undoable newLocalLineRemove(Map<String, String> changeVector, final Path path, final String fileId)
  {
    return new LineReplace(changeVector, path, "localhost", fileId, false, EditType.REMOVE);
  }

  public static Undoable newRemoteLineRemove(Map<String, String> changeVector, final Path path, final String node, final String fileId)
  {
    return new LineReplace(changeVector, path, node, fileId, true, EditType.REMOVE);
  }

}
