package com.torocloud.web;

/**
 * The host program's connector settings, held here with only the members this project uses.
 */
public interface ConnectorConfig {

  /**
   * The port this connector listens on.
   */
  int port();

}
