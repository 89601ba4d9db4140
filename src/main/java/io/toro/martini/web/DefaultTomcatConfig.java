/*
 * Immutable Tomcat configuration assembled through its nested Builder. build() hands the builder
 * to the private constructor, which requires at least one of the HTTP and HTTPS connector configs.
 * The constructor substitutes defaults for unset parts and copies collections, so later changes to
 * the builder's inputs are not seen.
 */
package io.toro.martini.web;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class DefaultTomcatConfig implements TomcatConfig {

  private final TomcatHttpConnectorConfig http;
  private final TomcatHttpsConnectorConfig https;
  private final EngineConfig engineConfig;
  private final HostConfig hostConfig;
  private final List<ValveConfig> valveConfigs;
  private final Map<String, String> properties;

  private DefaultTomcatConfig(Builder builder) {
    // For example, new Builder().build() throws here, while new Builder().http(h).build() succeeds
    // with https() returning null.
    if (builder.https == null && builder.http == null) {
      throw new IllegalArgumentException("http and https are null. One of the either two must not be null");
    }
    this.http = builder.http;
    this.https = builder.https;
    // By default the engine and the host each get one start/stop thread.
    this.engineConfig = builder.engineConfig == null ? new EngineConfig(1) : builder.engineConfig;
    this.hostConfig = builder.hostConfig == null ? new HostConfig(1) : builder.hostConfig;
    // A null valve list or property map becomes an empty one; otherwise the contents are copied.
    this.valveConfigs = builder.valveConfigs == null ? Collections.emptyList() : new ArrayList<>(builder.valveConfigs);
    this.properties = builder.properties == null ? Collections.emptyMap() : new HashMap<>(builder.properties);
  }

  @Override
  public EngineConfig engineConfig() {
    return engineConfig;
  }

  @Override
  public HostConfig hostConfig() {
    return hostConfig;
  }

  @Override
  public List<ValveConfig> valveConfigs() {
    // Callers get a read-only view, and attempts to add or remove throw
    // UnsupportedOperationException.
    return Collections.unmodifiableList(valveConfigs);
  }

  @Override
  public TomcatHttpConnectorConfig http() {
    return http;
  }

  @Override
  public TomcatHttpsConnectorConfig https() {
    return https;
  }

  @Override
  public Map<String, String> properties() {
    return Collections.unmodifiableMap(properties);
  }

  /**
   * Setters only store references; nothing is checked or copied until build().
   */
  public static class Builder {

    private TomcatHttpConnectorConfig http;
    private TomcatHttpsConnectorConfig https;
    private EngineConfig engineConfig;
    private HostConfig hostConfig;
    private List<ValveConfig> valveConfigs;
    private Map<String, String> properties;

    public Builder engineConfig(EngineConfig engineConfig) {
      this.engineConfig = engineConfig;
      return this;
    }

    public Builder hostConfig(HostConfig hostConfig) {
      this.hostConfig = hostConfig;
      return this;
    }

    public Builder valveConfigs(List<ValveConfig> valveConfigs) {
      this.valveConfigs = valveConfigs;
      return this;
    }

    public Builder properties(Map<String, String> properties) {
      this.properties = properties;
      return this;
    }

    public Builder http(TomcatHttpConnectorConfig http) {
      this.http = http;
      return this;
    }

    public Builder https(TomcatHttpsConnectorConfig https) {
      this.https = https;
      return this;
    }

    public DefaultTomcatConfig build() {
      return new DefaultTomcatConfig(this);
    }

  }
}
