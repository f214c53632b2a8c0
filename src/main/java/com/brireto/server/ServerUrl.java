package com.brireto.server;

/**
 * The one backend address setting. When the "brireto.server" system property is set (e.g.
 * "http://127.0.0.1:8000/"), it replaces the scheme and host of a URL written in the code;
 * otherwise the URL is used as written.
 */
public class ServerUrl {
    public static String of(String url) {
        String base = System.getProperty("brireto.server");
        if (base == null) return url;
        return (base.endsWith("/") ? base : base + "/") + url.substring(url.indexOf('/', url.indexOf("//") + 2) + 1);
    }
}
