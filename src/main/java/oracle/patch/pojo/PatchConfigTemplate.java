/*
 * Names template property files by their path, which val() returns.
 */
package oracle.patch.pojo;

public enum PatchConfigTemplate
{
    SAMPLE_USER_CONFIG_HEADER("autopatch/templates/autopatch_user_header.properties"),

    SAMPLE_USER_CONFIG("autopatch/templates/autopatch_user_config.properties");

    /**
     * Fixed at construction; each constant keeps the path given in its declaration.
     */
    private final String val;

    PatchConfigTemplate(String filePath)
    {
        val = filePath;
    }

    public String val()
    {
        return val;
    }
}
