package oracle.commons.pojo;

/**
 * Common abstraction for parameters.
 */
public interface CommonParameter {

  /**
   * @return name of the parameter
   */
  String getParameterName();
}
