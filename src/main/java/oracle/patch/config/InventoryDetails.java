/*
 * Resolves the central inventory location and its owning group from the platform's oraInst.loc, or
 * from builder values when that file is absent. A present file must contain both an inventory_loc
 * line and an inst_group line, or PATCH107 is thrown. emptyInventory supplies an "N/A" placeholder
 * that InstallSettings uses on Windows. Every instance logs itself when built.
 */
package oracle.patch.config;

import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.commons.helpers.Utilities;
import oracle.commons.utils.errors.COM103;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.utils.errors.ConfigurationError;
import oracle.patch.config.validators.GroupValidation;
import oracle.patch.utils.errors.PATCH107;

public class InventoryDetails implements Serializable {
    public final String inventoryLocation;
    public final String installGroup;

    private static final Pattern inventoryPattern = Pattern.compile("^inventory_loc=(.+)$",
            Pattern.MULTILINE);
    /**
     * Group names must be word characters only, so a line such as "inst_group=my-grp" does not
     * match at all and ends in PATCH107.
     */
    private static final Pattern groupPattern = Pattern.compile("^inst_group=(\\w+)$",
            Pattern.MULTILINE);

    private static final Language lang = Language.getInstance();

    private InventoryDetails(final String inventoryLocation, final String installGroup, final UpgLogger logger) {
        this.inventoryLocation = inventoryLocation;
        this.installGroup = installGroup;
        logger.info(lang.entxt("LOG_ONE_VALUE", this));
    }

    /**
     * Example: content "inventory_loc=/u01/inv\ninst_group=oinstall" yields location "/u01/inv"
     * and group "oinstall"; MULTILINE lets ^ and $ anchor on each line, and find takes the first
     * match.
     */
    public static InventoryDetails deriveInventory(final PatchConfigBuilder builder) throws PATCH107, COM103 {
        final Path oraInst = builder.getAruPlatformDetails().getOraInstPath().
                orElseThrow(IllegalStateException::new);
        if (!Files.exists(oraInst)) {
            final boolean memberOfOInstall = GroupValidation.isAMemberOfGroup("oinstall");
            // "oinstall" replaces only an "N/A" builder group, and only when the user belongs to
            // it; any other value is kept, unchecked.
            final String invGroup = builder.invGroup.equals("N/A") && memberOfOInstall ?
                    "oinstall" : builder.invGroup;
            return new InventoryDetails(builder.invLocation, invGroup, builder.logger);
        }
        final String oraInstContent = Utilities.readFile(oraInst.toString());
        final Matcher inventoryMatcher = inventoryPattern.matcher(oraInstContent);
        if (inventoryMatcher.find()) {
            final String inventoryLocation = inventoryMatcher.group(1);
            final Matcher groupMatcher = groupPattern.matcher(oraInstContent);
            if (groupMatcher.find()) {
                final String installGroup = groupMatcher.group(1);
                // A group read from the file must pass the membership check; unlike the builder
                // fallback, there is no substitute group.
                if (!GroupValidation.isAMemberOfGroup(installGroup)) {
                    throw new ConfigurationError(lang.txt("ID_ORAINST_GROUP_FAIL", oraInst,
                            builder.prefix, installGroup));
                }
                return new InventoryDetails(inventoryLocation, installGroup, builder.logger);
            } else {
                throw new PATCH107(oraInst);
            }
        } else {
            throw new PATCH107(oraInst);
        }
    }

    public static InventoryDetails emptyInventory(final PatchConfigBuilder builder) {
        return new InventoryDetails("N/A", "N/A", builder.logger);
    }

    @Override
    public String toString() {
        return "InventoryDetails{" +
                "inventoryLocation='" + inventoryLocation + '\'' +
                ", installGroup='" + installGroup + '\'' +
                '}';
    }
}
