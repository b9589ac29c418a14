/*
 * Enumerates releases and turns each constant name into a dotted version string, which
 * Utilities.convert_version_to_n_dots then reshapes to a chosen number of dots.
 */
package oracle.commons.context;

import java.util.List;
import java.util.stream.Collectors;

import oracle.commons.helpers.Utilities;

public enum Version {
  V101
  , V102
  , V111
  , V11107
  , V112
  , V11203
  , V11204
  , V121
  , V12101
  , V12102
  , V122
  , V12201
  , V12202
  , V18
  , V184
  , V188
  , V18_14
  , V19
  , V191
  , V192
  , V193
  , V194
  , V195
  , V19_11
  , V19_12
  , V19_13
  , V19_15
  , V19_19
  , V19_24
  , V19_25
  , V19_30
  , V21
  , V211
  , V213
  , V23
  , V231
  , V234
  , V235
  , V236
  , V237
  , V23_26
  , V26
  , V261;



  public String val() {
    List<Character> chars = name().chars().mapToObj(e -> (char) e).collect(Collectors.toList());
    if (chars.size() < 3) {
      throw new IllegalStateException(name());
    }
    //If there is no underscore build an string with the chars and add dots
    if (!chars.contains('_')) {
      StringBuilder versionStr = new StringBuilder(chars.get(1) + "" + chars.get(2));
      for (int pos = 3; pos < chars.size(); pos++) {
        versionStr.append(".").append(chars.get(pos));
      }
      return versionStr.toString();
    } else {
      // If there is an underscore use it as a dot
      return String.join(".", name().substring(1).split("_"));
    }
  }

  public String toDotVal(int points) {
    return Utilities.convert_version_to_n_dots(val(), points);
  }

  public String to0DotVal() {
    return toDotVal(0);
  }

  public String to4DotVal() {
    return toDotVal(4);
  }

}
