package oracle.patch.pojo;

import java.io.Serializable;

/**
 * Main purpose is to be loaded into Config.task_config section
 */
public class InstallDetails implements Serializable
{
    public final InstallAccount installAccount;
    public final String user;

    /**
     * @param installAccount
     *            How to install gold image
     * @param user
     *            If account is USER, specify the user
     */
    public InstallDetails(InstallAccount installAccount, String user)
    {
        this.installAccount = installAccount;
        this.user = user;
    }

    /**
     * @param installAccount
     *            How to install gold image (cannot be USER)
     */
    public InstallDetails(InstallAccount installAccount)
    {
        this(installAccount, null);
    }

    @Override
    public String toString()
    {
        return "InstallDetails{" +
                "installAccount=" + installAccount +
                ", user='" + user + '\'' +
                '}';
    }
}
