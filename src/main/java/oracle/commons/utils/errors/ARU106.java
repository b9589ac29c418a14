/*
 * Proxy parsing failure; {0} is filled with the constant Constants.HTTPS_PROXY_ENV, not the
 * variable's value, and the message states the expected URL format.
 */
package oracle.commons.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;
import oracle.commons.context.Constants;

@AutoUpgExceptionMsg(msg = "Unable to derive proxy settings from the https_proxy environment variable - [{0}]. The expected" +
        " format is [https|http|socks5|socks]://(user_info@)site:port. user_info is optional")
public class ARU106 extends CommonException {
    public ARU106() {
        super(null, new String[]{Constants.HTTPS_PROXY_ENV}, null);
    }
}
