package io.toro.martini.web;

import java.util.Optional;

/**
 * HTTPS configuration for Tomcat.
 *
 */
public interface TomcatHttpsConfig extends TomcatConnectorConfig {

    /**
     * Empty when no keystore was set on the builder.
     */
    Optional<String> keystoreFile();

    Optional<String> keystorePass();

    /**
     * File to be used for certificate.
     *
     * @return file path if any
     */
    Optional<String> sslCertificateFile();

    /**
     * Certificate key for SSL.
     *
     * @return file path if any
     */
    Optional<String> sslCertificateKeyFile();

    Optional<String> sslProtocol();

}
