package oracle.patch.config.links;

import oracle.commonx.config.links.InternalSettingsParser;
import oracle.commonx.logger.UpgLogger;
import oracle.patch.config.PatchSettingsGear;
import oracle.patch.pojo.PatchSysParameter;

/**
 * This class externalizes throughout the system internal parameters that controls some behaviors of this product
 */
public final class PatchSettingsParser extends InternalSettingsParser<PatchSysParameter, PatchSettingsGear>
{

   @Override
   protected void customParameterValidation(final PatchSettingsGear gear,
                                            final UpgLogger logger)
   {
      // No custom parameter validation is needed.
   }
}
