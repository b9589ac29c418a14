package oracle.patch.config.links;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

import oracle.commons.config.CommonSettings;
import oracle.commonx.config.jvalid.MissingTemporaryTableSpace;
import oracle.commonx.config.jvalid.PendingPlugInViolationsInSourceDB;
import oracle.commonx.config.jvalid.RmanCatalogUser;
import oracle.commonx.config.jvalid.Validable;
import oracle.commonx.config.jvalid.WindowsServiceAvailability;
import oracle.commonx.config.links.JobRulesValidator;
import oracle.commonx.io.StdUtil;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.patch.config.PatchConfig;
import oracle.patch.config.PatchSettingsGear;
import oracle.patch.jvalid.PatchExecutionRestrictions;
import oracle.patch.jvalid.RequiredUtilities;
import oracle.patch.jvalid.TempExecPrivilege;
import oracle.patch.jvalid.UniqueOracleHomeValidator;

/**
 * Class which extends <code>JobRulesValidator</code> to offer additional rules validations that must pass
 * in order to proceed.
 *
 * This class validates several items for Autopatch. This class will use the Language class to
 * create all its log texts
 *
 */
public class PatchRulesValidator extends JobRulesValidator<PatchConfig, PatchSettingsGear>
{
   /**
    * Builds the validator with the given settings supplier.
    */
   public PatchRulesValidator(Supplier<CommonSettings<PatchConfig, ?, ?>> settings)
   {
      super(settings);
   }


   /**
    * {@inheritDoc}<br><br>
    *
    * No validations are returned when only a configuration test is requested.
    */
   @Override
   public final List<Validable<PatchConfig>> getValidations(final PatchSettingsGear gear)
   {
      if ( gear.isConfigTest() )
      {
         StdUtil.println(Language.getInstance().txt("APM_CONFIG_TEST"));
         return Collections.emptyList();
      }
      else
      {
         return getPatchValidations(gear);
      }
   }


   /**
    * Builds the list of patching validations.
    *
    * @return (List<Validable>) holds all validations that must pass.
    */
   List<Validable<PatchConfig>> getPatchValidations(final PatchSettingsGear gear)
   {
      UpgLogger logger = gear.getLogger();
      return Arrays.asList(PatchExecutionRestrictions.newInstance(), RequiredUtilities.newInstance(),
                           UniqueOracleHomeValidator.newInstance(),
                           // Windows DB Service validation.
                           WindowsServiceAvailability.newInstance(logger),
                           // RMAN Catalog user validation.
                           RmanCatalogUser.newInstance(logger),
                           TempExecPrivilege.newInstance(),
                           // Check to verify PDB plugged in have any violations in source DB.
                           PendingPlugInViolationsInSourceDB.newInstance(logger,
                                                                         gear.isFollower()),
                           // Check to verify the user provided temporary tablespace exists in the source DB.
                           MissingTemporaryTableSpace.newInstance(logger));
   }
}
