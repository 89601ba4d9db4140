/*
 * Command-line entry point for a standalone web server. It reads a Java properties file and turns
 * its http., https., engine., host. and remoteIp. keys into a DefaultTomcatConfig. It builds and
 * starts the manager through TomcatWebManagerFactory, then creates and starts one context per web
 * folder. main keeps the process alive by joining its own thread, and a shutdown hook destroys the
 * manager when the JVM stops.
 */
package io.toro.martini.web;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.stream.Collectors;

import org.apache.catalina.LifecycleException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The start: {@code <applicationHome> <settings.properties> [<webFolder> ...]}. Reads the settings
 * file into a DefaultTomcatConfig, starts the web server, deploys each web folder at /folderName
 * and destroys the server when the process is stopped.
 */
public final class TomcatWebServer {

  private static final Logger logger = LoggerFactory.getLogger(TomcatWebServer.class);

  /**
   * connector() reads these keys through named builder calls, so they are kept out of the
   * free-form properties map. HTTPS_KEYS are left out of that map only for the HTTPS builder.
   */
  private static final List<String> CONNECTOR_KEYS =
      Arrays.asList("port", "protocol", "proxyPort", "relaxedPathChars", "relaxedQueryChars", "serverName");
  private static final List<String> HTTPS_KEYS =
      Arrays.asList("keystoreFile", "keystorePass", "sslCertificateFile", "sslCertificateKeyFile", "sslProtocol");

  private TomcatWebServer() {
  }

  public static void main(String[] args) throws InterruptedException {
    // Exit status 2 means bad arguments; exit status 1, below, means the server failed to start.
    if (args.length < 2) {
      System.err.println("Usage: <applicationHome> <settings.properties> [<webFolder> ...]");
      System.exit(2);
    }
    StandardTomcatWebManager manager;
    try {
      manager = start(Paths.get(args[0]), Paths.get(args[1]),
          Arrays.stream(args, 2, args.length).map(Paths::get).collect(Collectors.toList()));
    } catch (Exception e) {
      System.err.println("Web server not started: " + e);
      System.exit(1);
      // Never reached after exit, but it lets the compiler see that manager is definitely assigned
      // below.
      return;
    }
    // The hook is registered only once start succeeded, so it always has a manager to destroy.
    Runtime.getRuntime().addShutdownHook(new Thread(() -> {
      try {
        manager.destroy();
      } catch (LifecycleException e) {
        logger.error("Failed to stop the web server", e);
      }
    }));
    // A thread joining itself waits until it is interrupted, so main never returns on its own.
    Thread.currentThread().join();
  }

  /**
   * Starts the web server from the settings file and deploys the web folders; a folder that is not
   * a directory is logged and skipped.
   */
  static StandardTomcatWebManager start(Path applicationHome, Path settingsFile, List<Path> webFolders)
      throws IOException, LifecycleException {
    Properties settings = new Properties();
    try (InputStream in = Files.newInputStream(settingsFile)) {
      settings.load(in);
    }
    StandardTomcatWebManager manager =
        TomcatWebManagerFactory.builder(applicationHome.toAbsolutePath(), config(settings)).build();
    // The manager is started before any context is created from it.
    manager.start();
    for (Path webFolder : webFolders) {
      Path folder = webFolder.toAbsolutePath().normalize();
      // Name and context path come from the last path segment: /srv/apps/site/ normalizes to
      // /srv/apps/site, giving name "site" and path "/site".
      String name = folder.getFileName().toString();
      TomcatContext context = manager.createContext(new WebAppConfig.Builder(name, "/" + name, folder).build());
      // createContext returns null for a path that is not a directory, as the tests also show, and
      // the loop goes on with the next folder.
      if (context == null) {
        logger.warn("Web folder '{}' is not a directory; not deployed", webFolder);
        continue;
      }
      context.start();
    }
    return manager;
  }

  static DefaultTomcatConfig config(Properties settings) {
    DefaultTomcatConfig.Builder builder = new DefaultTomcatConfig.Builder();
    // A connector is built only when its port key is set. With neither port set,
    // DefaultTomcatConfig.Builder.build() throws IllegalArgumentException. A non-numeric port
    // throws NumberFormatException.
    String httpPort = settings.getProperty("http.port");
    if (httpPort != null) {
      builder.http(connector(new TomcatHttpConnectorConfig.Builder(Integer.parseInt(httpPort)), settings, "http.")
          .build());
    }
    String httpsPort = settings.getProperty("https.port");
    if (httpsPort != null) {
      builder.https(connector(new TomcatHttpsConnectorConfig.Builder(Integer.parseInt(httpsPort)), settings, "https.")
          .keystoreFile(settings.getProperty("https.keystoreFile"))
          .keystorePass(settings.getProperty("https.keystorePass"))
          .sslCertificateFile(settings.getProperty("https.sslCertificateFile"))
          .sslCertificateKeyFile(settings.getProperty("https.sslCertificateKeyFile"))
          .sslProtocol(settings.getProperty("https.sslProtocol"))
          .build());
    }
    // A thread count that is absent leaves the builder's own value.
    Optional.ofNullable(settings.getProperty("engine.startStopThreads"))
        .ifPresent(value -> builder.engineConfig(new EngineConfig(Integer.parseInt(value))));
    Optional.ofNullable(settings.getProperty("host.startStopThreads"))
        .ifPresent(value -> builder.hostConfig(new HostConfig(Integer.parseInt(value))));
    String remoteIpEnabled = settings.getProperty("remoteIp.enabled");
    // The remote-IP config exists only when remoteIp.enabled is set. Boolean.parseBoolean gives
    // false for anything but "true" in any case, and also for a missing requestAttributesEnabled.
    if (remoteIpEnabled != null) {
      RemoteIpValveConfig.Builder remoteIp = RemoteIpValveConfig.builder()
          .enabled(Boolean.parseBoolean(remoteIpEnabled))
          .requestAttributesEnabled(Boolean.parseBoolean(settings.getProperty("remoteIp.requestAttributesEnabled")))
          .proxiesHeader(settings.getProperty("remoteIp.proxiesHeader"))
          .remoteIpHeader(settings.getProperty("remoteIp.remoteIpHeader"));
      // The proxy lists are set only when present, while the two header names are passed even when
      // null.
      Optional.ofNullable(settings.getProperty("remoteIp.internalProxies")).ifPresent(remoteIp::internalProxies);
      Optional.ofNullable(settings.getProperty("remoteIp.trustedProxies")).ifPresent(remoteIp::trustedProxies);
      builder.valveConfigs(Collections.singletonList(remoteIp.build()));
    }
    return builder.build();
  }

  /**
   * Sets the keys every connector has; any other key under the prefix goes, without the prefix,
   * into the connector's properties.
   */
  private static <T extends AbstractTomcatConnectorConfig.Builder<T>> T connector(T builder, Properties settings,
      String prefix) {
    Map<String, String> properties = new HashMap<>();
    // With prefix "https.", "https.address" enters the map as "address" and "https.keystoreFile"
    // stays out. Under "http.", "http.keystoreFile" would enter the map as "keystoreFile".
    for (String key : settings.stringPropertyNames()) {
      if (!key.startsWith(prefix)) {
        continue;
      }
      String name = key.substring(prefix.length());
      if (!CONNECTOR_KEYS.contains(name)
          && !(builder instanceof TomcatHttpsConnectorConfig.Builder && HTTPS_KEYS.contains(name))) {
        properties.put(name, settings.getProperty(key));
      }
    }
    return builder.protocol(settings.getProperty(prefix + "protocol"))
        .proxyPort(Integer.parseInt(settings.getProperty(prefix + "proxyPort", "0")))
        .relaxedPathChars(settings.getProperty(prefix + "relaxedPathChars"))
        .relaxedQueryChars(settings.getProperty(prefix + "relaxedQueryChars"))
        .serverName(settings.getProperty(prefix + "serverName"))
        .properties(properties);
  }
}
