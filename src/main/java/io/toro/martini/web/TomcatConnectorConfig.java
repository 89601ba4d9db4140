package io.toro.martini.web;

import com.torocloud.web.ConnectorConfig;

import java.util.Map;
import java.util.Optional;

/**
 * A Connector configuration for Tomcat.
 *
 */
public interface TomcatConnectorConfig extends ConnectorConfig {

    /**
     * Protocol name or class passed to the Tomcat connector.
     */
    String protocol();

    int proxyPort();

    Optional<String> relaxedPathChars();

    Optional<String> relaxedQueryChars();

    /**
     * Empty means the provider's default server name is used.
     */
    Optional<String> serverName();

    /**
     * User defined configuration properties.
     *
     * @return the properties which aren't already in the config
     */
    Map<String, String> properties();
}
