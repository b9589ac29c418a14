package oracle.commons.pojo;

import java.util.Optional;

public interface CommonDbValidator {

  /**
   * This should return source or target version based on the implementation.
   *
   * @return source/target version
   */
  Optional<String> getDBVersion();
}
