package com.torocloud.web;

/**
 * The host program's server settings, held here with only the members this project uses: the
 * connectors a web server listens on; either may be null, but not both.
 */
public interface ServerConfig {

  /**
   * Null when only HTTPS is configured; https() must then be set.
   */
  ConnectorConfig http();

  ConnectorConfig https();

}
