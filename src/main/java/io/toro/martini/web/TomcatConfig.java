/*
 * Tomcat-specific server configuration: engine, host, valve and property settings, with http() and
 * https() narrowed to Tomcat connector types.
 */
package io.toro.martini.web;

import com.torocloud.web.ServerConfig;

import java.util.List;
import java.util.Map;

public interface TomcatConfig extends ServerConfig {

  EngineConfig engineConfig();

  HostConfig hostConfig();

  List<ValveConfig> valveConfigs();

  @Override
  TomcatHttpConnectorConfig http();

  @Override
  TomcatHttpsConnectorConfig https();

  Map<String, String> properties();

}
