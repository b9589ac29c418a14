/*
 * Turns a common context literal into the tool's own enum constant by asking the options held by
 * BootSettings. One method wraps the answer in an Optional; the other throws
 * IllegalArgumentException with the literal's name when no mapping exists.
 */
package oracle.commons.boot;

import java.util.Optional;

/**
 * Maps the tool-specific context enum literals to the common ones,
 * resolved through the current utility options.
 */
public class ContextMapper {

  public enum CommonContext {

    container_stage,
    dupg_pdbs_succeeded,
    fix_ups_list,
    successful_fixups,
    steady_data,
    tde_details_source,

    beforePlSqlValue,
    wait_signal

  }

  @SuppressWarnings("unchecked")
  public static <CONTEXT extends Enum<CONTEXT>>
  java.util.Optional<CONTEXT> getCommonContextO(CommonContext context) {

    UtilityOptions<?, ?, CONTEXT> options = BootSettings.getOptions();
    return Optional.ofNullable(options.getCommonContext(context));
  }

  public static <CONTEXT extends Enum<CONTEXT>>
  CONTEXT getCommonContext(CommonContext context) {

    // The explicit type witness binds this call's CONTEXT to the caller's type argument.
    return ContextMapper.<CONTEXT>getCommonContextO(context).orElseThrow(() -> new IllegalArgumentException(context.name()));
  }

}
