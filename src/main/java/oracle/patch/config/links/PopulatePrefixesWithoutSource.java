package oracle.patch.config.links;

import java.util.Enumeration;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.commons.boot.BootSettingConstants;
import oracle.commons.config.CommonConfigParameters;
import oracle.commonx.config.CLILink;
import oracle.commonx.lang.Language;
import oracle.commonx.utils.errors.ConfigurationError;
import oracle.patch.config.PatchSettingsGear;

/**
 * <p>
 * This link's purpose is to generate automatic configuration parameters
 * for the non-global prefixes of the configuration file: a missing SID
 * gets a default value, and the gear is told which prefixes already had
 * a SID and a source home.
 * </p>
 * <p>
 * It only acts when a deploy mode is set and it does not require a database;
 * otherwise it just passes to the next link.
 * </p>
 */
public class PopulatePrefixesWithoutSource extends CLILink<PatchSettingsGear>
{

   private final Language lang = Language.getInstance();


   @Override
   public void process(final PatchSettingsGear gear)
   {
      if ( gear.getDeployMode() != null && !gear.getDeployMode().databaseRequired() )
      {
         final Properties properties = gear.getConfigFileParser().getProperties();
         final Enumeration<?> propertyNames = properties.propertyNames();
         final Set<String> rawPrefixSet = new HashSet<>();
         final Pattern prefixPattern = Pattern.compile("^(\\w*)\\.(.*)$");
         // Collecting initial set of prefixes...

         while ( propertyNames.hasMoreElements() )
         {
            final Matcher prefixMatcher = prefixPattern.matcher(
               ((String)propertyNames.nextElement()).trim());
            if ( !prefixMatcher.matches() )
            {
               continue;
            }
            final String prefix = prefixMatcher.group(1);
            // global prefix is not to be considered in further processing...
            if ( prefix.equalsIgnoreCase("global") )
            {
               continue;
            }
            rawPrefixSet.add(prefixMatcher.group(1));
         }

         if ( rawPrefixSet.isEmpty() && !gear.isLoadPassword() )
         {
            throw new ConfigurationError(lang.txt("PPWS_NO_PREFIX"));
         }
         int i = 1;
         for ( String prefix : rawPrefixSet )
         {
            final String sidPrefix = String.format("%s.%s", prefix,
                                                   CommonConfigParameters.sid.getName());

            final Object existingSid = properties.putIfAbsent(sidPrefix, String.format("%s%s",
                  BootSettingConstants.UTILITY_NAME.replace(" ", "").toLowerCase(), i++));
            final String sourceHomePrefix = String.format("%s.%s",
                  prefix, CommonConfigParameters.sourceHome.getName());

            final Object existingSourceHome = properties.get(sourceHomePrefix);
            gear.setPrefixInfo(prefix, existingSid != null, existingSourceHome != null);
         }

         nextLink(gear);
      }
      else
      {
         nextLink(gear);
      }
   }
}
