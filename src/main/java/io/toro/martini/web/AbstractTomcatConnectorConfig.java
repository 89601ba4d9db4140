/*
 * Holds the settings shared by Tomcat connector configurations, plus a self-typed builder that
 * concrete subclasses extend. A subclass builder collects values through chained setters, and each
 * setter returns self(). Its build() then passes the builder to this constructor, which copies the
 * values into final fields and fills in defaults.
 */
package io.toro.martini.web;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

abstract class AbstractTomcatConnectorConfig implements TomcatConnectorConfig {

  /**
   * Used when the builder's protocol was never set or was set to null.
   */
  static final String DEFAULT_PROTOCOL = "HTTP/1.1";
  private final int port;
  private final String protocol;
  private final int proxyPort;
  private final String relaxedPathChars;
  private final String relaxedQueryChars;
  private final String serverName;
  private final Map<String, String> properties;

  protected AbstractTomcatConnectorConfig(Builder builder) {
    this.port = builder.port;
    this.protocol = builder.protocol == null ? DEFAULT_PROTOCOL : builder.protocol;
    this.proxyPort = builder.proxyPort;
    this.relaxedPathChars = builder.relaxedPathChars;
    this.relaxedQueryChars = builder.relaxedQueryChars;
    this.serverName = builder.serverName;
    // The map is copied, so later changes to the map given to the builder do not reach this
    // config. A null map becomes an empty one.
    this.properties = builder.properties == null ? Collections.emptyMap() : new HashMap<>(builder.properties);
  }

  @Override
  public final String protocol() {
    return protocol;
  }

  @Override
  public final int proxyPort() {
    return proxyPort;
  }

  @Override
  public final Optional<String> relaxedPathChars() {
    // A null value from the builder comes back as Optional.empty(), and the same holds for the two
    // getters below.
    return Optional.ofNullable(relaxedPathChars);
  }

  @Override
  public final Optional<String> relaxedQueryChars() {
    return Optional.ofNullable(relaxedQueryChars);
  }

  @Override
  public final Optional<String> serverName() {
    return Optional.ofNullable(serverName);
  }

  public final int port() {
    return port;
  }

  @Override
  public final Map<String, String> properties() {
    return properties;
  }


  /**
   * T is the concrete builder type, so setters inherited from here return it and callers can chain
   * subclass setters after them. Unset ints stay 0 and unset strings stay null.
   */
  public static abstract class Builder<T extends Builder<T>> {

    private final int port;
    private String protocol;
    private int proxyPort;
    private String relaxedPathChars;
    private String relaxedQueryChars;
    private String serverName;
    private Map<String, String> properties;

    public Builder(int port) {
      this.port = port;
    }

    public T protocol(String protocol) {
      this.protocol = protocol;
      return self();
    }

    public T proxyPort(int proxyPort) {
      this.proxyPort = proxyPort;
      return self();
    }

    public T relaxedPathChars(String relaxedPathChars) {
      this.relaxedPathChars = relaxedPathChars;
      return self();
    }

    public T relaxedQueryChars(String relaxedQueryChars) {
      this.relaxedQueryChars = relaxedQueryChars;
      return self();
    }

    public T serverName(String serverName) {
      this.serverName = serverName;
      return self();
    }

    public T properties(Map<String, String> map) {
      this.properties = map;
      return self();
    }

    protected abstract T self();

    public abstract AbstractTomcatConnectorConfig build();
  }

}
