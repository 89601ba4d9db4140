package com.torocloud.web;

/**
 * A connector the web server listens on.
 */
public interface ConnectorConfig {

  int port();

}
