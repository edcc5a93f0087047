/*
 * Holds string constants for three proxy settings: type, host and port. Each setting has a key, a
 * description and a title, and only the type setting has a default value. The class is final and
 * declares no methods, so it only supplies these values to other code.
 */
package com.ixsadex.connectors.anda;

/**
 * Provides constants for configuring section proxy
 */
public final class ProxyConfig {

    public static final String PROXY_TYPE = "proxyType";
    public static final String PROXY_TYPE_DESC = "Type of proxy to use, if any. Allowed values are 'HTTP' and 'SOCKS'. " +
    		"Leave empty for no proxy.";
    public static final String PROXY_TYPE_TITLE = "Proxy type";
    public static final String PROXY_TYPE_DEFAULT = "HTTP";

    public static final String PROXY_HOST = "proxyHost";
    public static final String PROXY_HOST_DESC = "The address to use when connecting through the proxy.";
    public static final String PROXY_HOST_TITLE = "Proxy host";

    public static final String PROXY_PORT = "proxyPort";
    public static final String PROXY_PORT_DESC = "The port to use when connecting through the proxy. (HTTP or SOCKS)";
    public static final String PROXY_PORT_TITLE = "Proxy port";

}
