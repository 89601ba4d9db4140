/*
 * Immutable value class behind RemoteIpValveConfig, paired with a builder that checks the two
 * required flags. Callers get a Builder through RemoteIpValveConfig.builder(), set fields by
 * chained calls, and build() creates the instance. A builder can also be seeded from an existing
 * config to copy and change it. Equality and hashing cover all six fields.
 */
package io.toro.martini.web;

import java.util.Optional;

import org.checkerframework.checker.nullness.qual.Nullable;

final class AutoValue_RemoteIpValveConfig extends RemoteIpValveConfig {

  private final boolean enabled;
  private final Optional<String> internalProxies;
  private final String proxiesHeader;
  private final String remoteIpHeader;
  private final boolean requestAttributesEnabled;
  private final Optional<String> trustedProxies;

  /**
   * Private, so instances come only from the nested Builder, which starts both Optionals as
   * Optional.empty().
   */
  private AutoValue_RemoteIpValveConfig(
      boolean enabled,
      Optional<String> internalProxies,
      @Nullable String proxiesHeader,
      @Nullable String remoteIpHeader,
      boolean requestAttributesEnabled,
      Optional<String> trustedProxies) {
    this.enabled = enabled;
    this.internalProxies = internalProxies;
    this.proxiesHeader = proxiesHeader;
    this.remoteIpHeader = remoteIpHeader;
    this.requestAttributesEnabled = requestAttributesEnabled;
    this.trustedProxies = trustedProxies;
  }

  @Override
  public boolean enabled() {
    return enabled;
  }

  @Override
  public Optional<String> internalProxies() {
    return internalProxies;
  }

  @Override
  public @Nullable String proxiesHeader() {
    return proxiesHeader;
  }

  @Override
  public @Nullable String remoteIpHeader() {
    return remoteIpHeader;
  }

  @Override
  public boolean requestAttributesEnabled() {
    return requestAttributesEnabled;
  }

  @Override
  public Optional<String> trustedProxies() {
    return trustedProxies;
  }

  @Override
  public String toString() {
    return "RemoteIpValveConfig{"
        + "enabled=" + enabled + ", "
        + "internalProxies=" + internalProxies + ", "
        + "proxiesHeader=" + proxiesHeader + ", "
        + "remoteIpHeader=" + remoteIpHeader + ", "
        + "requestAttributesEnabled=" + requestAttributesEnabled + ", "
        + "trustedProxies=" + trustedProxies
        + "}";
  }

  /**
   * Accepts any RemoteIpValveConfig and reads the other side through its accessors, so it can
   * match a different implementation holding the same values. The nullable headers are compared
   * null-safely.
   */
  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof RemoteIpValveConfig) {
      RemoteIpValveConfig that = (RemoteIpValveConfig) o;
      return (this.enabled == that.enabled())
          && (this.internalProxies.equals(that.internalProxies()))
          && ((this.proxiesHeader == null) ? (that.proxiesHeader() == null) : this.proxiesHeader.equals(that.proxiesHeader()))
          && ((this.remoteIpHeader == null) ? (that.remoteIpHeader() == null) : this.remoteIpHeader.equals(that.remoteIpHeader()))
          && (this.requestAttributesEnabled == that.requestAttributesEnabled())
          && (this.trustedProxies.equals(that.trustedProxies()));
    }
    return false;
  }

  /**
   * Folds each field into h in declaration order, multiplying by 1000003 before each XOR. Booleans
   * contribute fixed distinct constants and null headers contribute 0, so equal configs hash
   * equally.
   */
  @Override
  public int hashCode() {
    int h = 1;
    h *= 1000003;
    h ^= enabled ? 1231 : 1237;
    h *= 1000003;
    h ^= internalProxies.hashCode();
    h *= 1000003;
    h ^= (proxiesHeader == null) ? 0 : proxiesHeader.hashCode();
    h *= 1000003;
    h ^= (remoteIpHeader == null) ? 0 : remoteIpHeader.hashCode();
    h *= 1000003;
    h ^= requestAttributesEnabled ? 1231 : 1237;
    h *= 1000003;
    h ^= trustedProxies.hashCode();
    return h;
  }

  static final class Builder extends RemoteIpValveConfig.Builder {
    /**
     * Boxed so build() can tell an unset flag (null) from an explicit false.
     */
    private Boolean enabled;
    private Optional<String> internalProxies = Optional.empty();
    private String proxiesHeader;
    private String remoteIpHeader;
    private Boolean requestAttributesEnabled;
    private Optional<String> trustedProxies = Optional.empty();
    Builder() {
    }
    /**
     * Starts from a copy of every field of source, so only the setters called afterwards make the
     * new config differ from it.
     */
    Builder(RemoteIpValveConfig source) {
      this.enabled = source.enabled();
      this.internalProxies = source.internalProxies();
      this.proxiesHeader = source.proxiesHeader();
      this.remoteIpHeader = source.remoteIpHeader();
      this.requestAttributesEnabled = source.requestAttributesEnabled();
      this.trustedProxies = source.trustedProxies();
    }
    @Override
    public RemoteIpValveConfig.Builder enabled(boolean enabled) {
      this.enabled = enabled;
      return this;
    }
    @Override
    public RemoteIpValveConfig.Builder internalProxies(String internalProxies) {
      // Optional.of throws NullPointerException on null; leaving this setter uncalled is how the
      // value stays absent.
      this.internalProxies = Optional.of(internalProxies);
      return this;
    }
    @Override
    public RemoteIpValveConfig.Builder proxiesHeader(@Nullable String proxiesHeader) {
      // Null is allowed and leaves the header unset, just as when the setter is never called.
      this.proxiesHeader = proxiesHeader;
      return this;
    }
    @Override
    public RemoteIpValveConfig.Builder remoteIpHeader(@Nullable String remoteIpHeader) {
      this.remoteIpHeader = remoteIpHeader;
      return this;
    }
    @Override
    public RemoteIpValveConfig.Builder requestAttributesEnabled(boolean requestAttributesEnabled) {
      this.requestAttributesEnabled = requestAttributesEnabled;
      return this;
    }
    @Override
    public RemoteIpValveConfig.Builder trustedProxies(String trustedProxies) {
      this.trustedProxies = Optional.of(trustedProxies);
      return this;
    }
    @Override
    public RemoteIpValveConfig build() {
      // Each unset required flag adds its name. With neither flag set, the message is "Missing
      // required properties: enabled requestAttributesEnabled".
      String missing = "";
      if (this.enabled == null) {
        missing += " enabled";
      }
      if (this.requestAttributesEnabled == null) {
        missing += " requestAttributesEnabled";
      }
      if (!missing.isEmpty()) {
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      // Auto-unboxing of the two flags is reached only after both were checked non-null above.
      return new AutoValue_RemoteIpValveConfig(
          this.enabled,
          this.internalProxies,
          this.proxiesHeader,
          this.remoteIpHeader,
          this.requestAttributesEnabled,
          this.trustedProxies);
    }
  }

}
