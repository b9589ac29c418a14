/*
 * Turns the proxy variable into a Proxy plus an optional user and password, and keeps one parsed
 * result in static state for the last value seen. getProxyDetails returns that cached instance
 * when the value is unchanged and parses the new value otherwise. getProxy installs a process-wide
 * default Authenticator when a user is present. reset wipes the password, drops the cache and
 * removes that Authenticator only if it is still the default.
 */
package oracle.commons.aru;

import java.net.Authenticator;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;

/**
 * The proxy the requests go through, read from the {@code https_proxy} environment variable:
 * {@code [https|http|socks5|socks]://(user_info@)site:port}, user_info ({@code user:password}) being optional.
 * When the variable holds a user, the proxy's sign-in is answered with it.
 */
public class ProxyDetails {
    private static final Pattern PROXY_PATTERN = Pattern.compile(
            "^(https?|socks5?)://(?:([^@/]*)@)?([^:/@\\s]+|\\[[0-9a-fA-F:.]+]):(\\d{1,5})/?$",
            Pattern.CASE_INSENSITIVE);

    private static ProxyDetails current = null;
    private static Authenticator installedAuthenticator = null;

    private final String proxyEnv;
    private final Proxy proxy;
    private final String host;
    private final int port;
    private final String user;
    private final char[] password;

    private ProxyDetails(String proxyEnv, Proxy proxy, String host, int port, String user, char[] password) {
        this.proxyEnv = proxyEnv;
        this.proxy = proxy;
        this.host = host;
        this.port = port;
        this.user = user;
        this.password = password;
    }

    /**
     * @param proxyEnv value of the proxy variable
     * @param logger logger
     * @return the proxy the value describes; {@link #getProxy()} is empty when the value is malformed
     */
    public static synchronized ProxyDetails getProxyDetails(String proxyEnv, UpgLogger logger) {
        // Objects.equals lets two null values count as equal, so repeated calls with an unset
        // variable reuse the earlier result.
        if (current != null && Objects.equals(current.proxyEnv, proxyEnv)) {
            return current;
        }
        current = parse(proxyEnv, logger);
        return current;
    }

    private static ProxyDetails parse(String proxyEnv, UpgLogger logger) {
        Language lang = Language.getInstance();
        // A null value is matched as an empty string, fails, and yields details whose getProxy is
        // empty.
        Matcher matcher = PROXY_PATTERN.matcher(proxyEnv == null ? "" : proxyEnv.trim());
        if (!matcher.matches()) {
            logger.warn(lang.entxt("LOG_ONE_VALUE", false));
            return new ProxyDetails(proxyEnv, null, null, -1, null, null);
        }

        String scheme = matcher.group(1).toLowerCase();
        String userInfo = matcher.group(2);
        String host = matcher.group(3);
        // The brackets are removed, so "[::1]" becomes "::1" for the socket address and for the
        // host comparison in the authenticator.
        if (host.startsWith("[")) {
            host = host.substring(1, host.length() - 1);
        }
        // The pattern allows at most five digits, so parseInt cannot overflow; values such as 0 or
        // 99999 still pass the pattern and are rejected here.
        int port = Integer.parseInt(matcher.group(4));
        if (port < 1 || port > 65535) {
            logger.warn(lang.entxt("LOG_ONE_VALUE", port));
            return new ProxyDetails(proxyEnv, null, null, -1, null, null);
        }

        Proxy.Type type = scheme.startsWith("socks") ? Proxy.Type.SOCKS : Proxy.Type.HTTP;
        Proxy proxy = new Proxy(type, InetSocketAddress.createUnresolved(host, port));

        String user = null;
        char[] password = null;
        // Without a colon the whole user info is the user and the password is empty;
        // "bob%40x:p%3A1" decodes to user "bob@x" and password "p:1", and URLDecoder also turns
        // '+' into a space.
        if (userInfo != null && !userInfo.isEmpty()) {
            int colon = userInfo.indexOf(':');
            user = decode(colon < 0 ? userInfo : userInfo.substring(0, colon));
            password = colon < 0 ? new char[0] : decode(userInfo.substring(colon + 1)).toCharArray();
        }
        logger.info(lang.entxt("LOG_TWO_VALUES", type, host + ":" + port));
        return new ProxyDetails(proxyEnv, proxy, host, port, user, password);
    }

    private static String decode(String text) {
        return URLDecoder.decode(text, StandardCharsets.UTF_8);
    }

    /**
     * The proxy to open the connections with. When the proxy has a user, its sign-in is answered from now on.
     *
     * @return the proxy, empty if the variable is malformed
     */
    public synchronized Optional<Proxy> getProxy() {
        // Each call with a user installs a new Authenticator that replaces the current default.
        if (proxy != null && user != null) {
            installAuthenticator();
        }
        return Optional.ofNullable(proxy);
    }

    private void installAuthenticator() {
        synchronized (ProxyDetails.class) {
            installedAuthenticator = new Authenticator() {
                @Override
                protected PasswordAuthentication getPasswordAuthentication() {
                    // Sign-in is answered only for proxy or SOCKS5 requests from this exact host
                    // and port; any other server asking gets null.
                    boolean fromProxy = getRequestorType() == RequestorType.PROXY
                            || "SOCKS5".equalsIgnoreCase(getRequestingProtocol());
                    if (fromProxy && host.equalsIgnoreCase(getRequestingHost()) && port == getRequestingPort()) {
                        // A clone is handed out, so the stored array stays intact for later
                        // requests until reset clears it.
                        return new PasswordAuthentication(user, password.clone());
                    }
                    return null;
                }
            };
            Authenticator.setDefault(installedAuthenticator);
        }
    }

    /**
     * Forgets the proxy read so far, and stops answering its sign-in.
     */
    public static synchronized void reset() {
        if (current != null && current.password != null) {
            Arrays.fill(current.password, '\0');
        }
        current = null;
        // The default is cleared only while it is still the one installed here, so an
        // authenticator set elsewhere afterwards is left in place.
        if (installedAuthenticator != null && Authenticator.getDefault() == installedAuthenticator) {
            Authenticator.setDefault(null);
        }
        installedAuthenticator = null;
    }

    @Override
    public String toString() {
        // The user name is shown only as set or none, and the password is never printed.
        return "ProxyDetails{" +
                "proxy=" + proxy +
                ", user=" + (user == null ? "none" : "set") +
                '}';
    }
}
