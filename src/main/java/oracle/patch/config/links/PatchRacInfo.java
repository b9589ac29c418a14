/*
 * Adapts a PatchSettingsGear to RacConfigInfo for one configuration prefix. Each getter asks the
 * gear for a stored query result under that prefix, passing null as the third argument, and
 * unwraps it.
 */
package oracle.patch.config.links;

import java.util.List;

import oracle.commons.pojo.RacConfigInfo;
import oracle.patch.config.PatchSettingsGear;

class PatchRacInfo implements RacConfigInfo
{
   private final PatchSettingsGear gear;
   private final String            prefix;


   public PatchRacInfo(final PatchSettingsGear gear,
                       final String prefix)
   {
      this.gear = gear;
      this.prefix = prefix;
   }


   @Override
   public String getDbUniqueName()
   {
      // Every getter here throws IllegalStateException when the gear has no result, so a result
      // must already be present for this prefix.
      return this.gear.getBasicResult(ConfigSql.DATABASE_UNIQUE_NAME, this.prefix, null)
                      .orElseThrow(IllegalStateException::new);
   }


   @Override
   public List<String> getSpfileInfo()
   {
      return this.gear.getSqlResult(ConfigSql.SPFILE_INFO, this.prefix, null)
                      .orElseThrow(IllegalStateException::new);
   }


   @Override
   public String getSpfileFromQuery()
   {
      return this.gear.getBasicResult(ConfigSql.SPFILE_INFO_QUERY, this.prefix, null)
                      .orElseThrow(IllegalStateException::new);
   }


   @Override
   public List<String> getNodeInstanceInfo()
   {
      return this.gear.getSqlResult(ConfigSql.RAC_NODE_INFO, this.prefix, null)
                      .orElseThrow(IllegalStateException::new);
   }


   @Override
   public boolean findClusterDatabaseValue()
   {
      // The boolean variant unboxes the stored answer for the cluster database query.
      return this.gear.getBasicResultBoolean(ConfigSql.RAC_CLUSTER_DB, this.prefix, null)
                      .orElseThrow(IllegalStateException::new);
   }


   @Override
   public List<String> getASMDiskGroups()
   {
      return this.gear.getSqlResult(ConfigSql.ASM_DISK_GROUPS, this.prefix, null)
                      .orElseThrow(IllegalStateException::new);
   }
}
