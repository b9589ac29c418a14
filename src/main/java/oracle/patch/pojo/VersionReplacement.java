/*
 * Substitutes version parts into a string that holds placeholders such as %V1D% or %UPDATE%, with
 * each constant replacing only its own placeholder.
 */
package oracle.patch.pojo;

import oracle.commons.context.Version;
import oracle.commons.helpers.Utilities;

public enum VersionReplacement
{
    V1D, V2D, V3D, V4D, V5D, RELEASE, UPDATE;

    public String doReplacement(final String versionStr, final String[] versions)
    {
        // Computed before the switch, so versions needs at least two entries for any constant; V3D
        // to V5D need three to five.
        final boolean is2326 = (Utilities.cmpVersions(String.format("%s.%s", versions[0], versions[1]), Version.V23_26) >= 0);
        //The %% yields a literal % around the placeholder name, e.g. %V1D%
        final String replacementStr = String.format("%%%s%%", this.name().toUpperCase());

        switch (this)
        {
        case V1D:
        case RELEASE:
            return versionStr.replace(replacementStr, versions[0]);
        case V2D:
            return versionStr.replace(replacementStr, versions[1]);
        case V3D:
            return versionStr.replace(replacementStr, versions[2]);
        case V4D:
            return versionStr.replace(replacementStr, versions[3]);
        case V5D:
            return versionStr.replace(replacementStr, versions[4]);
        case UPDATE:
            // Example with versions 19,21,3: %UPDATE% becomes 21 when 19.21 compares below
            // Version.V23_26, otherwise 21.3.
            return is2326 ?
                    versionStr.replace(replacementStr, String.format("%s.%s",versions[1],versions[2])) :
                    versionStr.replace(replacementStr, versions[1]);
        default:
            return versionStr;
        }
    }
}
