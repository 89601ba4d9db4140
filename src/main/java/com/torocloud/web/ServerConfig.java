package com.torocloud.web;

/**
 * The connectors a web server listens on; either may be null, but not both.
 */
public interface ServerConfig {

  ConnectorConfig http();

  ConnectorConfig https();

}
