/*
 * STAND-IN: this file stands in for the maker's wallet library (oracle.security.pki), which can't be
 * had here. It holds only the members the utilities call.
 */
package oracle.security.pki;

/**
 * Raised when a secret store operation fails (unknown alias, unreadable entry, ...).
 */
public class OracleSecretStoreException extends Exception
{
    private static final long serialVersionUID = 2650473286447018829L;

    public OracleSecretStoreException(String message)
    {
        super(message);
    }

    public OracleSecretStoreException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
