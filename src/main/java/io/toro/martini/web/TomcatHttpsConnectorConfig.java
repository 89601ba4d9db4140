package io.toro.martini.web;

import java.util.Optional;

/**
 * All HTTPS fields are optional; absent values are reported as empty Optionals, not nulls.
 */
public final class TomcatHttpsConnectorConfig extends AbstractTomcatConnectorConfig implements TomcatHttpsConfig {

    private final String keystoreFile;
    private final String keystorePass;
    private final String sslCertificateFile;
    private final String sslCertificateKeyFile;
    private final String sslProtocol;

    /**
     * Immutable Https Configuration Initialiser with values. This is private so
     * it only uses builder.
     *
     * @param builder the mutator builder
     */
    private TomcatHttpsConnectorConfig(final Builder builder) {
        // The superclass constructor runs first, so an invalid port fails before any HTTPS field
        // is read.
        super(builder);
        this.keystoreFile = builder.keystoreFile;
        this.keystorePass = builder.keystorePass;
        this.sslCertificateFile = builder.sslCertificateFile;
        this.sslCertificateKeyFile = builder.sslCertificateKeyFile;
        this.sslProtocol = builder.sslProtocol;
    }

    @Override
    public Optional<String> keystoreFile() {
        // A null from the builder becomes Optional.empty.
        return Optional.ofNullable(keystoreFile);
    }

    @Override
    public Optional<String> keystorePass() {
        return Optional.ofNullable(keystorePass);
    }

    @Override
    public Optional<String> sslCertificateFile() {
        return Optional.ofNullable(sslCertificateFile);
    }

    @Override
    public Optional<String> sslCertificateKeyFile() {
        return Optional.ofNullable(sslCertificateKeyFile);
    }

    @Override
    public Optional<String> sslProtocol() {
        return Optional.ofNullable(sslProtocol);
    }

    /**
     * Mutable builder.
     *
     */
    public static class Builder extends AbstractTomcatConnectorConfig.Builder<Builder> {
        private String keystoreFile;
        private String keystorePass;
        private String sslCertificateFile;
        private String sslCertificateKeyFile;
        private String sslProtocol;

        /**
         * The initial port.
         *
         * @param port
         *            the connector port
         */
        public Builder(final int port) {
            super(port);
        }

        /**
         * Set the keystore file which contains the certificate.
         *
         * @param keystoreFile
         *            the path of the store file
         * @return this
         */
        public TomcatHttpsConnectorConfig.Builder keystoreFile(final String keystoreFile) {
            // These HTTPS setters return this directly rather than self(), and they may be called
            // in any order before build().
            this.keystoreFile = keystoreFile;
            return this;
        }

        /**
         * Mentions the key-store password.
         *
         * @param keystorePass
         *            the key-store password
         * @return this
         */
        public TomcatHttpsConnectorConfig.Builder keystorePass(final String keystorePass) {
            this.keystorePass = keystorePass;
            return this;
        }

        /**
         * SSL certificate file to be used.
         *
         * @param sslCertificateFile
         *            file containing certificate
         * @return this
         */
        public TomcatHttpsConnectorConfig.Builder sslCertificateFile(final String sslCertificateFile) {
            this.sslCertificateFile = sslCertificateFile;
            return this;
        }

        /**
         * SSL certificate key file.
         *
         * @param sslCertificateKeyFile
         *            The certificate file containing SSL certificate key
         * @return this
         */
        public TomcatHttpsConnectorConfig.Builder sslCertificateKeyFile(final String sslCertificateKeyFile) {
            this.sslCertificateKeyFile = sslCertificateKeyFile;
            return this;
        }

        /**
         * SSL protocol.
         *
         * @param sslProtocol
         *            The SSL protocol
         * @return this
         */
        public TomcatHttpsConnectorConfig.Builder sslProtocol(final String sslProtocol) {
            this.sslProtocol = sslProtocol;
            return this;
        }

        /**
         * Overriding self() with a covariant return keeps inherited setters chaining to this
         * Builder type.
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
        public TomcatHttpsConnectorConfig build() {
            // Each call builds a new immutable config; the builder can be reused afterwards.
            return new TomcatHttpsConnectorConfig(this);
        }
    }

}
