/*
 * Abstract description of a RemoteIpValve setup, used as a ValveConfig. Instances come from
 * builder(), whose build() fails unless both enabled and requestAttributesEnabled were set. Absent
 * proxy lists stay Optional.empty() and unset headers stay null.
 */
package io.toro.martini.web;

import java.util.Optional;

import org.checkerframework.checker.nullness.qual.Nullable;

public abstract class RemoteIpValveConfig implements ValveConfig {

  public abstract boolean enabled();

  public abstract Optional<String> internalProxies();

  /**
   * Null when no header was chosen, in which case RemoteIpValveConverter leaves the valve's own
   * setting.
   */
  public abstract @Nullable
  String proxiesHeader();

  public abstract @Nullable
  String remoteIpHeader();

  public abstract boolean requestAttributesEnabled();

  public abstract Optional<String> trustedProxies();

  public static Builder builder() {
    return new AutoValue_RemoteIpValveConfig.Builder();
  }

  public abstract static class Builder {

    public abstract Builder enabled(boolean enabled);

    public abstract Builder internalProxies(String internalProxies);

    public abstract Builder proxiesHeader(String proxiesHeader);

    public abstract Builder remoteIpHeader(String remoteIpHeader);

    public abstract Builder requestAttributesEnabled(boolean requestAttributesEnabled);

    public abstract Builder trustedProxies(String trustedProxies);

    public abstract RemoteIpValveConfig build();

  }
}
