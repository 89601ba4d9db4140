/*
 * Owns one embedded Tomcat server rooted at an application home directory and creates web contexts
 * on it. The Builder collects the main connector provider, extra providers, filter valves, a realm
 * and thread counts, and the constructor validates them. start() builds, initializes and starts
 * the server, storing it only after success. destroy() stops the server and clears it, so a later
 * start() builds a new one. Both methods are synchronized on the manager, so they don't
 * interleave.
 */
package io.toro.martini.web;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;

import org.apache.catalina.Engine;
import org.apache.catalina.LifecycleException;
import org.apache.catalina.Pipeline;
import org.apache.catalina.Realm;
import org.apache.catalina.Service;
import org.apache.catalina.Valve;
import org.apache.catalina.connector.Connector;
import org.apache.catalina.core.AprLifecycleListener;
import org.apache.catalina.core.StandardHost;
import org.apache.catalina.startup.Tomcat;
import org.apache.coyote.http11.Http11AprProtocol;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class StandardTomcatWebManager implements WebContextProvider, TomcatWebManager {

  private static final Logger logger = LoggerFactory.getLogger(StandardTomcatWebManager.class);

  /**
   * Null until start() succeeds and again after destroy(); both start() and createContext() read
   * it.
   */
  private Tomcat tomcat;
  private final Path applicationHome;
  private final Collection<Valve> filterValves;
  private final TomcatConnectorProvider mainConnectorProvider;
  private final Collection<TomcatConnectorProvider> connectorProviders;
  private final int engineStartStopThreadCount;
  private final int hostStartStopThreadCount;
  private final Realm realm;

  private StandardTomcatWebManager(Builder builder) {
    // The home path's URI must use the file scheme, so a path from another file system provider is
    // rejected.
    this.applicationHome = Objects.requireNonNull(builder.applicationHome, "tomcatBaseDir is null");
    URI tomcatBaseDirUri = applicationHome.toUri();
    if (!tomcatBaseDirUri.getScheme().equals("file")) {
      throw new IllegalArgumentException("Tomcat base directory invalid. URI scheme should be of type [file] but found ["
          + tomcatBaseDirUri.toString() + "]");
    }
    // Zero passes these checks; only negative counts are rejected, and builder counts that were
    // never set are 0.
    if (builder.engineStartStopThreadCount < 0) {
      throw new IllegalArgumentException("Engine Start Stop Thread count should not be " +
          "below 0. Value [" + builder.engineStartStopThreadCount + "]");
    }
    if (builder.hostStartStopThreadCount < 0) {
      throw new IllegalArgumentException("Host Start Stop Thread count should not be " +
          "below 0. Value [" + builder.hostStartStopThreadCount + "]");
    }
    this.filterValves = new ArrayList<>(builder.filterValves);
    this.realm = builder.realm;
    this.engineStartStopThreadCount = builder.engineStartStopThreadCount;
    this.hostStartStopThreadCount = builder.hostStartStopThreadCount;
    this.mainConnectorProvider = Objects.requireNonNull(builder.mainConnectorProvider, "mainConnectorProvider is null");
    this.connectorProviders = new ArrayList<>(builder.connectorProviders);
  }


  @Override
  public synchronized void start() throws LifecycleException {
    logger.info("Starting webapp");
    // A second call on a running manager skips setup and only logs the connectors again.
    if (tomcat == null) {
      Tomcat tempTomcat = createTomcat();
      // Tomcat's working base goes under home/tmp while the host's app base is home itself. For a
      // home of /opt/app, these are /opt/app/tmp and /opt/app.
      String baseDir = applicationHome.resolve("tmp").toString();
      logger.debug("Setting tomcat baseDir to '{}'", baseDir);
      tempTomcat.setBaseDir(baseDir);
      StandardHost host = (StandardHost) tempTomcat.getHost();
      host.setStartStopThreads(hostStartStopThreadCount);
      host.setAppBase(applicationHome.toString());
      // Child contexts are not started when the host starts.
      host.setStartChildren(false);
      host.setRealm(realm);

      Engine engine = tempTomcat.getEngine();
      Pipeline tomcatPipeline = engine.getPipeline();
      engine.setStartStopThreads(engineStartStopThreadCount);
      // Valves go on the engine pipeline in the order they were added to the builder, so they
      // apply to every request reaching the engine.
      for (Valve filterValve : filterValves) {
        logger.debug("Adding Filter Valve '{}'", filterValve.toString());
        tomcatPipeline.addValve(filterValve);
      }

      logger.debug("Initializing Tomcat connectors");
      // Connectors must be in place before init() so that they are initialized along with the
      // server.
      initializeConnectors(tempTomcat);
      logger.debug("Tomcat connectors initialized");
      try {
        tempTomcat.init();
      } catch (Exception e) {
        // The failed server's connectors are destroyed one by one, logging but not stopping on a
        // failure, before the original exception is rethrown.
        logger.error("Tomcat initialization failed due to an error. Cleaning up", e);
        Service service = tempTomcat.getService();
        if (service != null) {
          if (service.findConnectors() != null) {
            for (Connector connector : service.findConnectors()) {
              try {
                connector.destroy();
              } catch (LifecycleException e1) {
                logger.warn("Failed to clean up Connector '{}'", connector, e1);
              }
            }
          }
        }
        // Rethrowing the caught Exception compiles because the try block can throw only
        // LifecycleException as a checked exception.
        throw e;
      }
      try {
        tempTomcat.start();
      } catch (LifecycleException e) {
        // The initialized server still holds its connectors' ports; destroying it frees them for
        // the next start().
        tempTomcat.destroy();
        throw e;
      }
      // Assigned only after a successful start, so a failed start() leaves the field null and a
      // retry builds from scratch.
      tomcat = tempTomcat;
    }
    for (Connector connector : tomcat.getService().findConnectors()) {
      logger.info("**** Martini Runtime awaiting requests, console available on " + connector.getScheme() + " port " + connector.getPort() + " ****");
    }
  }

  @Override
  public TomcatContext createContext(WebAppConfig config) {
    if (!Files.isDirectory(config.getWebDirectoryFolder())) {
      return null;
    }

    return new TomcatContext(applicationHome, config, tomcat);
  }

  @Override
  public synchronized void destroy() throws LifecycleException {
    logger.info("Stopping tomcat web container");
    if (tomcat != null) {
      // stop() runs before destroy(), and the field is cleared so the next start() creates a fresh
      // server. With no server, this method only logs.
      tomcat.stop();
      tomcat.destroy();
      tomcat = null;
    }
    logger.info("Tomcat web container stopped");
  }

  private void initializeConnectors(Tomcat tomcat) {

    // Matches providers whose protocol class name is Http11AprProtocol's name. The listener is
    // added once, even if several providers match.
    Predicate<TomcatConnectorProvider> isAprProtocol = p -> p != null &&
        Http11AprProtocol.class.getName().equals(p.getConnectorProtocolClass());
    boolean instantiateApr = isAprProtocol.test(mainConnectorProvider) ||
        connectorProviders.stream().anyMatch(isAprProtocol);

    if (instantiateApr) {
      logger.debug("Detected APR Connector Protocol. Adding AprLifeCycleListener to Tomcat Server");
      tomcat.getServer().addLifecycleListener(new AprLifecycleListener());
    }

    Service tomcatService = tomcat.getService();
    Connector mainEntryConnector = mainConnectorProvider.get();
    // The main provider's connector becomes the server's primary one and sets the server's port,
    // and extra connectors follow it on the same service. With a main HTTP provider on 8080 plus
    // one HTTPS provider on 8443, start() then logs both connectors.
    tomcat.setConnector(mainEntryConnector);
    logExtraConfiguration(mainConnectorProvider);
    tomcat.setPort(mainEntryConnector.getPort());
    for (TomcatConnectorProvider connectorProvider : connectorProviders) {
      tomcatService.addConnector(connectorProvider.get());
      logExtraConfiguration(connectorProvider);
    }
  }

  private void logExtraConfiguration(TomcatConnectorProvider provider) {
    for (Map.Entry<String, Object> entry : provider.getConfigurations().entrySet()) {
      logger.debug("Setting Tomcat {} property {} to {}", provider.getConnectorName(), entry.getKey(), entry.getValue());
    }
  }

  Tomcat createTomcat() {
    return new Tomcat();
  }

  /**
   * Starts with empty valve and provider lists. Thread counts default to 0 and the realm to null
   * when not set.
   */
  public final static class Builder {

    private final Path applicationHome;
    private final Collection<Valve> filterValves;
    private final TomcatConnectorProvider mainConnectorProvider;
    private final Collection<TomcatConnectorProvider> connectorProviders;
    private int engineStartStopThreadCount;
    private int hostStartStopThreadCount;
    private Realm realm;

    public Builder(Path applicationHome, TomcatConnectorProvider mainConnectorProvider) {
      this.applicationHome = applicationHome;
      this.mainConnectorProvider = mainConnectorProvider;
      this.filterValves = new ArrayList<>();
      this.connectorProviders = new ArrayList<>();
    }

    /**
     * A null valve is ignored, and the collection overload below skips a null collection the same
     * way.
     */
    public Builder addFilterValve(Valve filterValve) {
      if (filterValve != null) {
        this.filterValves.add(filterValve);
      }
      return this;
    }

    public Builder addFilterValve(Collection<Valve> filterValves) {
      if (filterValves != null) {
        this.filterValves.addAll(filterValves);
      }
      return this;
    }

    public Builder realm(Realm realm) {
      this.realm = realm;
      return this;
    }

    public Builder engineStartStopThreadCount(int engineStartStopThreadCount) {
      this.engineStartStopThreadCount = engineStartStopThreadCount;
      return this;
    }

    public Builder hostStartStopThreadCount(int hostStartStopThreadCount) {
      this.hostStartStopThreadCount = hostStartStopThreadCount;
      return this;
    }

    /**
     * Providers added here become connectors after the main one, in insertion order.
     */
    public Builder addConnectorProviders(TomcatConnectorProvider connectorProvider) {
      if (connectorProvider != null) {
        this.connectorProviders.add(connectorProvider);
      }
      return this;
    }

    public Builder addConnectorProviders(Collection<TomcatConnectorProvider> connectorProviders) {
      if (connectorProviders != null) {
        this.connectorProviders.addAll(connectorProviders);
      }
      return this;
    }

    public StandardTomcatWebManager build() {
      return new StandardTomcatWebManager(this);
    }

  }
}
