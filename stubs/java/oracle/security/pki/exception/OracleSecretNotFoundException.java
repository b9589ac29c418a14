/*
 * STAND-IN: this file stands in for the maker's wallet library (oracle.security.pki), which can't be
 * had here. It holds only the members the utilities call.
 */
package oracle.security.pki.exception;

import oracle.security.pki.OracleSecretStoreException;

/**
 * Raised when the secret or credential asked for is not in the store.
 */
public class OracleSecretNotFoundException extends OracleSecretStoreException
{
    private static final long serialVersionUID = -4186906357213530187L;

    public OracleSecretNotFoundException(String message)
    {
        super(message);
    }
}
