package io.toro.martini.web;

/**
 * Immutable basic tomcat Http configuration.
 *
 */
public final class TomcatHttpConnectorConfig extends AbstractTomcatConnectorConfig {
    /**
     * Private so instances come only from Builder.build().
     */
    private TomcatHttpConnectorConfig(Builder builder) {
        super(builder);
    }

    /**
     * Mutable Builder.
     *
     */
    public static class Builder extends AbstractTomcatConnectorConfig.Builder<Builder> {

        /**
         * Initialises the port number.
         *
         * @param port
         *            the port number
         */
        public Builder(final int port) {
            super(port);
        }

        /**
         * Returns this without a cast, so chained calls keep the concrete Builder type.
         */
        @Override
        protected Builder self() {
            return this;
        }

        /**
         * Build the configuration. In case, the specified data is incomplete
         * or incorrect, it throws exception.
         *
         * @return the tomcat configuration
         */
        @Override
        public TomcatHttpConnectorConfig build() {
            // Port validation happens in the superclass constructor, so an invalid port throws
            // here.
            return new TomcatHttpConnectorConfig(this);
        }
    }
}
