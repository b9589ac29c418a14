/*
 * STAND-IN: this file stands in for the maker's wallet library (oracle.security.pki), which can't be
 * had here. It holds only the members the utilities call.
 */
package oracle.security.pki;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import oracle.security.pki.exception.OracleSecretNotFoundException;

/**
 * The secrets of a wallet: named secrets (alias -> characters) and credentials
 * (map + key -> user name and password). The store lives in memory; {@link OracleWallet}
 * writes it to and reads it from the wallet files.
 */
public class OracleSecretStore
{
    /** Prefix of the internal aliases holding the user of a credential. */
    static final String CREDENTIAL_USER = "@CRED_USER@";
    /** Prefix of the internal aliases holding the password of a credential. */
    static final String CREDENTIAL_PASSWORD = "@CRED_PW@";

    private final Map<String, char[]> secrets = new TreeMap<>();

    OracleSecretStore()
    {
    }

    /**
     * @return the aliases of the named secrets (credentials not included), sorted
     */
    public synchronized Enumeration<String> internalAliases() throws OracleSecretStoreException
    {
        final List<String> aliases = new ArrayList<>();
        for (String alias : secrets.keySet())
        {
            if (!alias.startsWith(CREDENTIAL_USER) && !alias.startsWith(CREDENTIAL_PASSWORD))
            {
                aliases.add(alias);
            }
        }
        return Collections.enumeration(aliases);
    }

    public synchronized boolean containsAlias(String alias) throws OracleSecretStoreException
    {
        return secrets.containsKey(checkAlias(alias));
    }

    /**
     * @return a copy of the secret of the alias, which the caller may clear
     */
    public synchronized char[] getSecret(String alias) throws OracleSecretStoreException
    {
        final char[] secret = secrets.get(checkAlias(alias));
        if (secret == null)
        {
            throw new OracleSecretNotFoundException(alias);
        }
        return secret.clone();
    }

    /**
     * Creates or replaces the secret of an alias. The characters are copied.
     */
    public synchronized void setSecret(String alias, char[] secret) throws OracleSecretStoreException
    {
        if (secret == null)
        {
            throw new OracleSecretStoreException("null secret for " + alias);
        }
        final char[] old = secrets.put(checkAlias(alias), secret.clone());
        clear(old);
    }

    public synchronized void deleteSecret(String alias) throws OracleSecretStoreException
    {
        final char[] old = secrets.remove(checkAlias(alias));
        if (old == null)
        {
            throw new OracleSecretNotFoundException(alias);
        }
        clear(old);
    }

    public synchronized boolean containsCredential(String map, String key) throws OracleSecretStoreException
    {
        return secrets.containsKey(CREDENTIAL_USER + credentialId(map, key));
    }

    /**
     * Creates or replaces a credential.
     */
    public synchronized void createCredential(String map, String key, String user, char[] password)
            throws OracleSecretStoreException
    {
        if (user == null || password == null)
        {
            throw new OracleSecretStoreException("incomplete credential " + credentialId(map, key));
        }
        final String id = credentialId(map, key);
        clear(secrets.put(CREDENTIAL_USER + id, user.toCharArray()));
        clear(secrets.put(CREDENTIAL_PASSWORD + id, password.clone()));
    }

    public synchronized String getUsernameCredential(String map, String key) throws OracleSecretStoreException
    {
        final char[] user = secrets.get(CREDENTIAL_USER + credentialId(map, key));
        if (user == null)
        {
            throw new OracleSecretNotFoundException(credentialId(map, key));
        }
        return new String(user);
    }

    public synchronized char[] getPasswordCredential(String map, String key) throws OracleSecretStoreException
    {
        final char[] password = secrets.get(CREDENTIAL_PASSWORD + credentialId(map, key));
        if (password == null)
        {
            throw new OracleSecretNotFoundException(credentialId(map, key));
        }
        return password.clone();
    }

    public synchronized void deleteCredential(String map, String key) throws OracleSecretStoreException
    {
        final String id = credentialId(map, key);
        final char[] user = secrets.remove(CREDENTIAL_USER + id);
        clear(secrets.remove(CREDENTIAL_PASSWORD + id));
        if (user == null)
        {
            throw new OracleSecretNotFoundException(id);
        }
        clear(user);
    }

    /** All entries, for writing the wallet file. */
    synchronized Map<String, char[]> entries()
    {
        return new TreeMap<>(secrets);
    }

    /** Replaces all entries, after reading a wallet file. */
    synchronized void replaceEntries(Map<String, char[]> entries)
    {
        secrets.values().forEach(OracleSecretStore::clear);
        secrets.clear();
        secrets.putAll(entries);
    }

    private static String checkAlias(String alias) throws OracleSecretStoreException
    {
        if (alias == null || alias.isEmpty())
        {
            throw new OracleSecretStoreException("empty alias");
        }
        return alias;
    }

    private static String credentialId(String map, String key) throws OracleSecretStoreException
    {
        return checkAlias(map) + "/" + checkAlias(key);
    }

    private static void clear(char[] chars)
    {
        if (chars != null)
        {
            java.util.Arrays.fill(chars, '\0');
        }
    }
}
