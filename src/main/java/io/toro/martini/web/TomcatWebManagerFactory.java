/*
 * Maps a TomcatConfig onto a StandardTomcatWebManager.Builder. Each configured connector becomes a
 * connector provider, and the engine and host start-stop thread counts are copied. Each valve
 * config that is not a disabled remote-IP config goes through the converters and becomes a filter
 * valve. The HTTPS provider is built first: when HTTP is present too, HTTP takes the main slot and
 * HTTPS is added beside it.
 */
package io.toro.martini.web;

import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * Turns a TomcatConfig into a StandardTomcatWebManager.Builder, so a caller can still add a realm
 * or more filter valves before build().
 */
public final class TomcatWebManagerFactory {

  /**
   * Each valve config is offered to every converter in this list, so a config that no converter
   * here supports adds no valve.
   */
  private static final List<ValveConfigToValveConverter> VALVE_CONVERTERS =
      Collections.singletonList(new RemoteIpValveConverter());

  private TomcatWebManagerFactory() {
  }

  /**
   * http() is the main connector when present, else https(). With both, HTTP redirects
   * CONFIDENTIAL requests to the HTTPS port.
   */
  public static StandardTomcatWebManager.Builder builder(Path applicationHome, TomcatConfig config) {
    // Only config is checked here; applicationHome goes on to the manager builder unchecked.
    Objects.requireNonNull(config, "config is null");
    TomcatHttpConnectorConfig http = config.http();
    TomcatHttpsConnectorConfig https = config.https();
    TomcatConnectorProvider httpsProvider = null;
    if (https != null) {
      // connector() applies the shared connector settings before the TLS keys. An empty Optional
      // adds no entry for its key.
      HttpsConnectorProvider.Builder httpsBuilder = connector(new HttpsConnectorProvider.Builder(https.port()), https);
      https.keystoreFile().ifPresent(value -> httpsBuilder.addConfig("keystoreFile", value));
      https.keystorePass().ifPresent(value -> httpsBuilder.addConfig("keystorePass", value));
      https.sslCertificateFile().ifPresent(value -> httpsBuilder.addConfig("SSLCertificateFile", value));
      https.sslCertificateKeyFile().ifPresent(value -> httpsBuilder.addConfig("SSLCertificateKeyFile", value));
      https.sslProtocol().ifPresent(value -> httpsBuilder.addConfig("sslProtocol", value));
      httpsProvider = httpsBuilder.build();
    }
    // Starts as the HTTPS provider so an HTTPS-only config still has a main connector; a present
    // HTTP connector replaces it below.
    TomcatConnectorProvider mainProvider = httpsProvider;
    if (http != null) {
      HttpConnectorProvider.Builder httpBuilder = connector(new HttpConnectorProvider.Builder(http.port()), http);
      if (https != null) {
        // For example, HTTP 8080 and HTTPS 8443 make a CONFIDENTIAL request on 8080 redirect to
        // port 8443.
        httpBuilder.redirectPort(https.port());
      }
      mainProvider = httpBuilder.build();
    }
    StandardTomcatWebManager.Builder builder = new StandardTomcatWebManager.Builder(applicationHome, mainProvider)
        .engineStartStopThreadCount(config.engineConfig().startStopThreads())
        .hostStartStopThreadCount(config.hostConfig().startStopThreads());
    // Without HTTP the HTTPS provider is already the main one, so it is added as a further
    // connector only when HTTP took the main slot.
    if (http != null) {
      builder.addConnectorProviders(httpsProvider);
    }
    // A disabled remote-IP config is skipped before conversion, so it yields no valve.
    for (ValveConfig valveConfig : config.valveConfigs()) {
      if (valveConfig instanceof RemoteIpValveConfig && !((RemoteIpValveConfig) valveConfig).enabled()) {
        continue;
      }
      for (ValveConfigToValveConverter converter : VALVE_CONVERTERS) {
        // A config that several converters support gets one valve from each of them.
        if (converter.supports(valveConfig)) {
          builder.addFilterValve(converter.apply(valveConfig));
        }
      }
    }
    return builder;
  }

  /**
   * The generic T returns the concrete builder type, so the caller can chain HTTPS-only calls on
   * it. Free-form properties are added last, after the named settings.
   */
  private static <T extends TomcatConnectorProvider.Builder<T>> T connector(T builder, TomcatConnectorConfig config) {
    builder.connectorProtocolClass(config.protocol()).proxyPort(config.proxyPort());
    config.serverName().ifPresent(builder::serverName);
    config.relaxedPathChars().ifPresent(value -> builder.addConfig("relaxedPathChars", value));
    config.relaxedQueryChars().ifPresent(value -> builder.addConfig("relaxedQueryChars", value));
    config.properties().forEach(builder::addConfig);
    return builder;
  }
}
