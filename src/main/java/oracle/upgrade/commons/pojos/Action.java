package oracle.upgrade.commons.pojos;

/**
 * What a check or a fixup hands back to the checks engine: either the result its Java code
 * computed, or a PL/SQL block the engine runs in the container and whose first output line is
 * the result.
 */
public final class Action {

  /**
   * Kind of an action
   */
  public enum Type {
    /**
     * The code is the result of Java code, nothing has to run
     */
    JAVA,
    /**
     * The code is a PL/SQL block to run in the container
     */
    PLSQL
  }

  private final Type type;
  private final String code;

  private Action(Type type, String code) {
    this.type = type;
    this.code = code;
  }

  /**
   * @param result result computed in Java: SUCCESS, FAILURE or the message data of the check
   * @return an action holding the result
   */
  public static Action newJavaResult(String result) {
    return new Action(Type.JAVA, result);
  }

  /**
   * @return an action telling that the fixup did its work in Java
   */
  public static Action newJavaFix() {
    return new Action(Type.JAVA, "");
  }

  /**
   * @param plsql PL/SQL block to run
   * @return an action holding the block
   */
  public static Action newPlSqlAction(String plsql) {
    return new Action(Type.PLSQL, plsql);
  }

  public Type getType() {
    return type;
  }

  /**
   * @return the result for a Java action, the PL/SQL block otherwise
   */
  public String getCode() {
    return code;
  }

  @Override
  public String toString() {
    return "Action{type=" + type + ", code=" + code + "}";
  }
}
