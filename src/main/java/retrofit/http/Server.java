/*
 * Builds a Server from a Properties object. from() also stores the whole object in a static field
 * that every instance shares, so url() answers from whichever properties the last from() call
 * passed. Before any call to from(), url() reads an empty set and returns its fallback.
 */
package retrofit.http;

import java.util.Properties;

/**
 * The server that the services talk to. ServerModule builds it from the server.properties asset by
 * calling the static from(Properties) of the class named by server.class.name.
 */
public class Server {
    private static Properties settings = new Properties();

    private final String apiUrl;
    private final boolean ignoreSslWarnings;

    public Server(String apiUrl, boolean ignoreSslWarnings) {
        this.apiUrl = apiUrl;
        this.ignoreSslWarnings = ignoreSslWarnings;
    }

    /**
     * Reads server.url (the API URL, ending with "/") and server.ignore.ssl.warnings ("true" to
     * accept any certificate; false when absent).
     */
    public static Server from(Properties properties) {
        settings = properties;
        // Boolean.parseBoolean gives true only for "true", in any case, so a missing or misspelled
        // value leaves the checks on. A missing server.url gives a null apiUrl.
        return new Server(properties.getProperty("server.url"),
                Boolean.parseBoolean(properties.getProperty("server.ignore.ssl.warnings")));
    }

    /** An outside URL kept under key beside the API URL (Twitter, static maps), or fallback. */
    public static String url(String key, String fallback) {
        return settings.getProperty(key, fallback);
    }

    /** The base URL of every API call, ending with "/". */
    public String apiUrl() {
        return apiUrl;
    }

    /** True if SSL certificates and host names are not checked. */
    public boolean ignoreSslWarnings() {
        return ignoreSslWarnings;
    }
}
