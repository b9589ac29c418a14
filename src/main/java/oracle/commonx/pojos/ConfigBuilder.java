/*
 * Declares a builder that yields one CommonConfig subtype.
 */
package oracle.commonx.pojos;

import oracle.commons.pojo.CommonConfig;

public interface ConfigBuilder<CONFIG extends CommonConfig> {
	CONFIG build();
}
