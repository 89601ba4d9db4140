/*
 * Turns a RemoteIpValveConfig into a configured Tomcat RemoteIpValve. supports() tells callers
 * which configs apply, and apply() relies on that check having been made.
 */
package io.toro.martini.web;

import org.apache.catalina.Valve;
import org.apache.catalina.valves.RemoteIpValve;

final class RemoteIpValveConverter implements ValveConfigToValveConverter {

  @Override
  public Valve apply(ValveConfig valveConfig) {
    // Any other ValveConfig type fails this cast with ClassCastException, so call supports()
    // first.
    RemoteIpValveConfig remoteIpValveConfig = (RemoteIpValveConfig) valveConfig;
    RemoteIpValve valve = new RemoteIpValve();
    // Absent proxy lists and headers are skipped, leaving RemoteIpValve's own values in place.
    remoteIpValveConfig.internalProxies().ifPresent(valve::setInternalProxies);
    if (remoteIpValveConfig.proxiesHeader() != null) {
      valve.setProxiesHeader(remoteIpValveConfig.proxiesHeader());
    }
    if (remoteIpValveConfig.remoteIpHeader() != null) {
      valve.setRemoteIpHeader(remoteIpValveConfig.remoteIpHeader());
    }
    // Unlike the other settings, this one is always copied, since the config always holds a value
    // for it.
    valve.setRequestAttributesEnabled(remoteIpValveConfig.requestAttributesEnabled());
    remoteIpValveConfig.trustedProxies().ifPresent(valve::setTrustedProxies);
    return valve;
  }

  @Override
  public boolean supports(ValveConfig config) {
    return config instanceof RemoteIpValveConfig;
  }
}
