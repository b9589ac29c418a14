/*
 * Marks a type whose constants map by name onto the shared common context enum.
 */
package oracle.commons.pojo;

import oracle.commons.boot.ContextMapper;

public interface ContextMethods extends EnumMapper<ContextMapper.CommonContext> {

}
