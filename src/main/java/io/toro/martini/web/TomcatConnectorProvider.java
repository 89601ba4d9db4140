package io.toro.martini.web;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import org.apache.catalina.connector.Connector;
import org.apache.catalina.core.AprLifecycleListener;
import org.apache.coyote.http11.Http11AprProtocol;

/**
 * Defines a Tomcat apache {@link Connector}.
 *
 */
public abstract class TomcatConnectorProvider implements Supplier<Connector> {

    // connector port number
    private final int port;

    // For connector stats
    private final String connectorName;

    // server configuration
    private final String serverName;

    // HTTP protocol class
    private final String connectorProtocolClass;

    // proxy port in case of reverse proxy
    private final int proxyPort;

    // redirect port for HTTPS connector
    private final int redirectPort;

    // other configurations
    private final Map<String, Object> configurations;

    /**
     * Initializes the provider from the builder.
     *
     * @param builder
     *            Provides the connector information
     */
    protected TomcatConnectorProvider(final Builder<?> builder) {
        // Blank or whitespace-only names fall back to the runtime class name, so each concrete
        // subclass gets a distinct default name.
        if (builder.connectorName == null || builder.connectorName.trim().length() == 0) {
            // use classname in case of blank or null
            this.connectorName = getClass().getName();
        } else {
            this.connectorName = builder.connectorName;
        }
        // A blank or null server name is replaced by a fixed identifier, so the Server header is
        // never empty.
        if (builder.serverName == null || builder.serverName.trim().length() == 0) {
            // use custom identifier in case of blank or null
            this.serverName = "Martini Runtime/3.2";
        } else {
            this.serverName = builder.serverName;
        }
        this.port = builder.port;
        // The range check runs after the port is stored, so a bad port fails construction and no
        // provider exists with it. Ports below 80, such as 0 or privileged ports like 22,
        // are rejected.
        if (this.port < 80 || this.port > 65535) {
            throw new IllegalArgumentException(
                    "Connector Port [" + this.port + "] is not valid. Port number must be between 80 to 65535");
        }
        this.proxyPort = builder.proxyPort;
        this.redirectPort = builder.redirectPort;
        this.connectorProtocolClass = builder.connectorProtocolClass;
        // Copying the builder's map means later addConfig calls on the same builder do not change
        // providers already built.
        this.configurations = new HashMap<>(builder.configurations);
    }

    /**
     * Gets the server name. It will be used for <code>Server</code> header
     * incase of HTTP.
     *
     * @return the server name
     */
    public final String getServerName() {
        return serverName;
    }

    /**
     * Gets the connector port.
     *
     * @return the port
     */
    public final int getPort() {
        return port;
    }

    /**
     * Return the connector reference.
     *
     * @return the connector name
     */
    public final String getConnectorName() {
        return connectorName;
    }

    /**
     * Get the proxy port. In case of reverse proxy.
     *
     * @return the port
     */
    public final int getProxyPort() {
        return proxyPort;
    }

    /**
     * Gets the redirect port. For HTTPS connector.
     *
     * @return the port mapping
     */
    public final int getRedirectPort() {
        return redirectPort;
    }

    /**
     * Gets the protocol class.
     *
     * @return the protocol class name
     */
    public final String getConnectorProtocolClass() {
        return connectorProtocolClass;
    }

    /**
     * The immutable configurations.
     *
     * @return the read-only configurations
     */
    public final Map<String, Object> getConfigurations() {
        // Callers get a read-only view; the backing map is still the private copy made at
        // construction.
        return Collections.unmodifiableMap(configurations);
    }

    /**
     * Gets the connector.
     */
    @Override
    public final Connector get() {
        // APR is checked before the Connector is created, so a missing native library fails with a
        // clear message instead of inside Tomcat.
        if (Http11AprProtocol.class.getName().equals(connectorProtocolClass) && !AprLifecycleListener.isAprAvailable()) {
            throw new IllegalStateException(
                    "Unable to create APR Connector. Apr feature not available. Ensure "
                            + "libtcnative is present in java library");
        }
        // get protocol
        final Connector httpConnector = new Connector(connectorProtocolClass);

        // set port
        httpConnector.setPort(port);

        // http trace stays off, so a TRACE request cannot echo back cookies and credentials
        httpConnector.setAllowTrace(false);

        // set server header
        httpConnector.setAttribute("server", serverName);

        // Proxy port should only be set if it's greater than zero
        if (proxyPort > 0) {
            // set proxy port
            httpConnector.setProxyPort(proxyPort);
        }
        // Redirect port should only be set if it greater than zero
        if (redirectPort > 0) {
            // set redirect port
            httpConnector.setRedirectPort(redirectPort);
        }

        // add other configurations
        for (final Map.Entry<String, Object> mapEntry : this.configurations.entrySet()) {
            // set initial configurations
            httpConnector.setAttribute(mapEntry.getKey(), mapEntry.getValue());
        }
        // Subclass decoration runs after the generic attributes, so a subclass can override any of
        // them, including entries from the configuration map.
        decorateConnector(httpConnector);
        // Set last so that a connector that fails to start or bind throws rather than only
        // logging.
        httpConnector.setThrowOnFailure(true);
        return httpConnector;
    }

    /**
     * Subclasses should factor in by themselves.
     *
     * @param con
     *            the connector
     */
    protected abstract void decorateConnector(Connector con);

    /**
     * To be used for setting connector configuration through builder.
     *
     * @param <E>
     *            denotes self-builder
     */
    abstract static class Builder<E extends Builder<E>> {

        /**
         * Only the port is fixed at construction; every other field is optional and stays zero or
         * null unless set.
         */
        private final int port;
        private final Map<String, Object> configurations;
        /**
         * Zero, the default, means no proxy port is applied to the connector.
         */
        private int proxyPort;
        private String connectorProtocolClass;
        private String connectorName;
        private String serverName;
        /**
         * Zero, the default, means no redirect port is applied to the connector.
         */
        private int redirectPort;

        /**
         * Initialise the port number.
         *
         * @param port
         *            the port number
         */
        public Builder(final int port) {
            this.port = port;
            configurations = new HashMap<>();
        }

        /**
         * Used to set protocol related configurations.
         *
         * @param name
         *            the configuration name
         * @param value
         *            the configuration value
         * @return the builder itself
         */
        public final E addConfig(final String name, final Object value) {
            // A repeated name replaces the earlier value; the last call wins.
            this.configurations.put(name, value);
            return self();
        }

        /**
         * Used to set the redirect port for SSL.
         *
         * @param redirectPort
         *            the port to set
         * @return the builder itself
         */
        public final E redirectPort(final int redirectPort) {
            this.redirectPort = redirectPort;
            return self();
        }

        /**
         * Used to set the proxy port in case of reverse proxy.
         *
         * @param proxyPort
         *            the proxy port number
         * @return the builder itself
         */
        public final E proxyPort(final int proxyPort) {
            this.proxyPort = proxyPort;
            return self();
        }

        /**
         * Used to set the connector name, by default it uses configuration
         * class name.
         *
         * @param name
         *            the connector name
         * @return the builder itself
         */
        public final E connectorName(final String name) {
            this.connectorName = name;
            return self();
        }

        /**
         * Set the connector protocol class for the connector.
         *
         * @param connectorProtocolClass
         *            the protocol value to set
         * @return the builder itself
         */
        public final E connectorProtocolClass(final String connectorProtocolClass) {
            this.connectorProtocolClass = connectorProtocolClass;
            return self();
        }

        /**
         * The server that should be seen in Server HTTP header.
         *
         * @param name
         *            the server name
         * @return the builder itself
         */
        public final E serverName(final String name) {
            this.serverName = name;
            return self();
        }

        /**
         * Extension to be used by sub-classes to chain builder.
         *
         * @return the chained builder
         */
        @SuppressWarnings("unchecked")
        protected final E self() {
            // This cast is sound only when E is the concrete builder's own type, as in Builder
            // extends Builder<Builder>.
            return (E) this;
        }

        /**
         * Builds and returns the connector configuration.
         *
         * @return the connector configuration
         */
        public abstract TomcatConnectorProvider build();
    }
}
