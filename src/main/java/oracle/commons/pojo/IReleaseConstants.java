/*
 * Exposes the release constants as a map from string keys to string values.
 */
package oracle.commons.pojo;

import java.util.Map;

public interface IReleaseConstants {

  Map<String, String> getReleaseConstants();
}
