/*
 * Wraps a Tomcat web application context that is built lazily from a WebAppConfig and exposes it
 * through the Context interface. The first start() checks that the server is started and that the
 * web folder is a file-system path, then adds the web app to the host and configures its
 * listeners, session manager, class loaders, jar scanning and resources before starting it. Almost
 * every other method forwards to that built context through getContext(), which throws until a
 * build has succeeded. When the built context is destroyed, ContextCleaner clears the field so
 * that a later start() builds a new one. start, stop, destroy and the cleaner all lock this same
 * instance.
 */
package io.toro.martini.web;

import java.beans.PropertyChangeListener;
import java.io.File;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.management.ObjectName;
import javax.servlet.ServletContainerInitializer;
import javax.servlet.ServletContext;
import javax.servlet.ServletRegistration;
import javax.servlet.ServletRequest;
import javax.servlet.ServletSecurityElement;
import javax.servlet.descriptor.JspConfigDescriptor;

import org.apache.catalina.AccessLog;
import org.apache.catalina.Authenticator;
import org.apache.catalina.Cluster;
import org.apache.catalina.Container;
import org.apache.catalina.ContainerListener;
import org.apache.catalina.Context;
import org.apache.catalina.LifecycleEvent;
import org.apache.catalina.LifecycleException;
import org.apache.catalina.LifecycleListener;
import org.apache.catalina.LifecycleState;
import org.apache.catalina.Loader;
import org.apache.catalina.Manager;
import org.apache.catalina.Pipeline;
import org.apache.catalina.Realm;
import org.apache.catalina.ThreadBindingListener;
import org.apache.catalina.WebResourceRoot;
import org.apache.catalina.Wrapper;
import org.apache.catalina.connector.Request;
import org.apache.catalina.connector.Response;
import org.apache.catalina.core.StandardContext;
import org.apache.catalina.deploy.NamingResourcesImpl;
import org.apache.catalina.loader.WebappLoader;
import org.apache.catalina.session.StandardManager;
import org.apache.catalina.startup.ContextConfig;
import org.apache.catalina.startup.Tomcat;
import org.apache.catalina.webresources.DirResourceSet;
import org.apache.catalina.webresources.StandardRoot;
import org.apache.juli.logging.Log;
import org.apache.tomcat.InstanceManager;
import org.apache.tomcat.JarScanner;
import org.apache.tomcat.util.descriptor.web.ApplicationParameter;
import org.apache.tomcat.util.descriptor.web.ErrorPage;
import org.apache.tomcat.util.descriptor.web.FilterDef;
import org.apache.tomcat.util.descriptor.web.FilterMap;
import org.apache.tomcat.util.descriptor.web.LoginConfig;
import org.apache.tomcat.util.descriptor.web.SecurityConstraint;
import org.apache.tomcat.util.http.CookieProcessor;
import org.apache.tomcat.util.scan.StandardJarScanFilter;
import org.apache.tomcat.util.scan.StandardJarScanner;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class TomcatContext implements Context {

  private static final Logger logger = LoggerFactory.getLogger(TomcatContext.class);

  /**
   * Used only to find web/META-INF/context.xml under the Tomcat base. When that file is absent,
   * start() narrows jar scanning.
   */
  private final Path tomcatBaseDir;
  // lazy loaded
  private Context context;
  /**
   * Its server must be in the STARTED state before start() builds anything. Its host holds the
   * built context: addWebapp adds it, and stop(), destroy() and a failed build remove it.
   */
  private final Tomcat tomcat;
  /**
   * Supplies the web folder, context path, package name for log lines, listener class names,
   * parent class loader, loader class and the post-processor that start() applies.
   */
  private final WebAppConfig config;
  /**
   * Stays true until a call to context.start() returns without throwing. getState() reports NEW
   * while it is true, even if a built context exists.
   */
  private boolean firstTime;

  /**
   * All three arguments must be non-null, or a NullPointerException naming the argument is thrown.
   * Nothing is built here, so the forwarding methods throw IllegalStateException until start()
   * succeeds.
   */
  public TomcatContext(
                       Path tomcatBaseDir,
                       WebAppConfig config,
                       Tomcat tomcat) {
    this.tomcatBaseDir = Objects.requireNonNull(tomcatBaseDir, "tomcatBaseDir is null");
    this.config = Objects.requireNonNull(config, "config is null");
    this.tomcat = Objects.requireNonNull(tomcat, "tomcat is null");
    firstTime = true;
  }

  /**
   * Like the plain forwarding methods below, this has no behaviour of its own. It goes through
   * getContext(), so it fails with IllegalStateException before the first successful start() and
   * after ContextCleaner has cleared the context.
   */
  @Override
  public ClassLoader bind(boolean usePrivilegedAction, ClassLoader originalClassLoader) {
    return getContext().bind(usePrivilegedAction, originalClassLoader);
  }

  @Override
  public void unbind(boolean usePrivilegedAction, ClassLoader originalClassLoader) {
    getContext().unbind(usePrivilegedAction, originalClassLoader);
  }

  @Override
  public boolean getAllowCasualMultipartParsing() {
    return getContext().getAllowCasualMultipartParsing();
  }

  @Override
  public void setAllowCasualMultipartParsing(boolean allowCasualMultipartParsing) {
    getContext().setAllowCasualMultipartParsing(allowCasualMultipartParsing);
  }

  @Override
  public Object[] getApplicationEventListeners() {
    return getContext().getApplicationEventListeners();
  }

  @Override
  public void setApplicationEventListeners(Object[] listeners) {
    getContext().setApplicationEventListeners(listeners);
  }

  @Override
  public Log getLogger() {
    return getContext().getLogger();
  }

  @Override
  public Object[] getApplicationLifecycleListeners() {
    return getContext().getApplicationLifecycleListeners();
  }

  @Override
  public String getLogName() {
    return getContext().getLogName();
  }

  @Override
  public ObjectName getObjectName() {
    return getContext().getObjectName();
  }

  @Override
  public void setApplicationLifecycleListeners(Object[] listeners) {
    getContext().setApplicationLifecycleListeners(listeners);
  }

  @Override
  public String getDomain() {
    return getContext().getDomain();
  }

  @Override
  public String getMBeanKeyProperties() {
    return getContext().getMBeanKeyProperties();
  }

  @Override
  public String getCharset(Locale locale) {
    return getContext().getCharset(locale);
  }

  @Override
  public Pipeline getPipeline() {
    return getContext().getPipeline();
  }

  @Override
  public URL getConfigFile() {
    return getContext().getConfigFile();
  }

  @Override
  public Cluster getCluster() {
    return getContext().getCluster();
  }

  @Override
  public void setConfigFile(URL configFile) {
    getContext().setConfigFile(configFile);
  }

  @Override
  public void setCluster(Cluster cluster) {
    getContext().setCluster(cluster);
  }

  @Override
  public boolean getConfigured() {
    return getContext().getConfigured();
  }

  @Override
  public void addLifecycleListener(LifecycleListener listener) {
    // Listeners are attached to the built context only. When that context is destroyed and
    // cleared, they are not copied to the next context that start() builds.
    getContext().addLifecycleListener(listener);
  }

  @Override
  public int getBackgroundProcessorDelay() {
    return getContext().getBackgroundProcessorDelay();
  }

  @Override
  public void setConfigured(boolean configured) {
    getContext().setConfigured(configured);
  }

  /**
   * Returns a copy of the delegate's array, so a caller that edits the result leaves the
   * delegate's array unchanged. start() reads the listeners of the new context directly rather
   * than through this method.
   */
  @Override
  public LifecycleListener[] findLifecycleListeners() {
    return getContext().findLifecycleListeners().clone();
  }

  @Override
  public boolean getCookies() {
    return getContext().getCookies();
  }

  @Override
  public void removeLifecycleListener(LifecycleListener listener) {
    getContext().removeLifecycleListener(listener);
  }

  @Override
  public void setCookies(boolean cookies) {
    getContext().setCookies(cookies);
  }

  /**
   * Before start() has built a context this throws IllegalStateException, so init() cannot be used
   * to prepare the context ahead of start().
   */
  @Override
  public void init() throws LifecycleException {
    getContext().init();
  }

  @Override
  public void setBackgroundProcessorDelay(int delay) {
    getContext().setBackgroundProcessorDelay(delay);
  }

  @Override
  public String getSessionCookieName() {
    return getContext().getSessionCookieName();
  }

  @Override
  public String getName() {
    return getContext().getName();
  }

  @Override
  public void setSessionCookieName(String sessionCookieName) {
    getContext().setSessionCookieName(sessionCookieName);
  }

  /**
   * Synchronized, so two threads cannot both find context null and each add a web app under the
   * same path. The sequence is: check the server and folder, add the web app, configure it inside
   * a try, publish it to the field, then attach a cleaner and start it.
   */
  @Override
  public synchronized void start() throws LifecycleException {

    // The build runs only while no context is held. When a context already exists, such as after
    // stop() kept it, the existing instance is started again and nothing is reconfigured.
    if (context == null) {

      // This check runs before anything is added to the host, so a start() that fails here leaves
      // no state behind and can simply be called again.
      if (tomcat.getServer().getState() != LifecycleState.STARTED) {
        throw new IllegalStateException("Tomcat web container not ready for creating Context");
      }

      // The web folder must convert to a file: URI. A Path from a FileSystem provider with another
      // URI scheme is rejected, because its string form is later passed to Tomcat as a plain
      // directory name.
      final URI webUri = config.getWebDirectoryFolder().toUri();
      if (!webUri.getScheme().equals("file")) {
        throw new IllegalArgumentException(
            "Web directory folder invalid. URI scheme should be of type [file] but found ["
                + webUri.toString() + "]");
      }

      // The presence of WEB-INF/web.xml selects the branch. Both branches call addWebapp with the
      // same path and folder. The default branch also requires the folder to exist and clears the
      // default web.xml setting.
      final Path webXmlFile =
          config.getWebDirectoryFolder().resolve("WEB-INF").resolve("web.xml");

      final String webDirectoryFolderString = config.getWebDirectoryFolder().toString();
      final Context tempContext;
      // Files.isRegularFile is false for a missing path and for a directory named web.xml, so
      // either of those goes to the default branch.
      if (Files.isRegularFile(webXmlFile)) {
        logger.info("Loading custom Web app for Martini Package '{}' using web descriptor file at '{}'",
            config.getPackageName(), webXmlFile.toString());
        tempContext = tomcat.addWebapp(config.getContextPath(), webDirectoryFolderString);
      } else {
        // Reached only when web.xml is missing. The folder itself must still be a directory; if it
        // is not, this throws before any context is added to the host, so there is nothing to
        // remove.
        if (!Files.isDirectory(config.getWebDirectoryFolder())) {
          throw new RuntimeException(
              "Tomcat web directory [" + config.getWebDirectoryFolder() + "] no longer exist");
        }
        logger.info(
            "Creating default Web app for Martini Package '{}', since '{}' is not found, but has a web directory",
            config.getPackageName(), webXmlFile);
        tempContext = tomcat.addWebapp(config.getContextPath(), webDirectoryFolderString);

        // clear the default web.xml on the context and on its ContextConfig listeners
        if (tempContext instanceof StandardContext) {
          ((StandardContext) tempContext).setDefaultWebXml(null);
        }
        // The ContextConfig listeners on the new context hold their own default web.xml setting
        // apart from the context's, so each one is cleared too. Listeners of other types are left
        // as they are.
        for (final LifecycleListener lifecycleListener : tempContext.findLifecycleListeners()) {
          if (lifecycleListener instanceof ContextConfig) {
            ((ContextConfig) lifecycleListener).setDefaultWebXml(null);
          }
        }

      }

      // Every step after addWebapp runs inside this try. A RuntimeException from any of them
      // removes the half-built context from the host before the exception propagates.
      try {
        // Only class names are registered here, in the config's iteration order. An empty
        // collection adds no listeners.
        for (final String applicationListenerClassName : config.getApplicationListenerClassNames()) {
          tempContext.addApplicationListener(applicationListenerClassName);
        }
        // Each build gets its own new StandardManager, so a rebuilt context does not reuse the
        // session manager of the previous one.
        tempContext.setManager(new StandardManager());
        tempContext.setParentClassLoader(config.getClassloader());
        // With both redirects on, a request for a directory or for the bare context root is
        // redirected to the same path with a trailing slash, for example /app to /app/.
        tempContext.setMapperDirectoryRedirectEnabled(true);
        tempContext.setMapperContextRootRedirectEnabled(true);

        // The loader's parent is the config class loader, the same one set as the context's parent
        // class loader. The loader class is given by name and is only instantiated when the
        // context starts.
        final WebappLoader webappLoader = new WebappLoader(config.getClassloader());
        webappLoader.setLoaderClass(config.getWebappClassloaderClass().getName());
        tempContext.setLoader(webappLoader);

        // limit jar scanning when no context.xml is present
        final Path contextXmlPath =
            tomcatBaseDir.resolve("web").resolve("META-INF").resolve("context.xml");
        // The context.xml path is resolved under the Tomcat base, not under the package's web
        // folder. For a base of /opt/t it is /opt/t/web/META-INF/context.xml. Scanning is narrowed
        // only when that file is absent and the context has a jar scanner.
        final JarScanner jarScanner = tempContext.getJarScanner();
        // Files.notExists returns false when existence cannot be determined, so in that case the
        // scanner settings are left at their defaults.
        if (Files.notExists(contextXmlPath) && jarScanner != null) {
          // The filter and the scanner are checked separately, so a standard filter inside a
          // custom scanner still has its default pluggability scan turned off.
          if (jarScanner.getJarScanFilter() instanceof StandardJarScanFilter) {
            final StandardJarScanFilter sjsf = (StandardJarScanFilter) jarScanner.getJarScanFilter();
            sjsf.setDefaultPluggabilityScan(false);
          }
          if (jarScanner instanceof StandardJarScanner) {
            final StandardJarScanner sjs = (StandardJarScanner) jarScanner;
            // Stops the scanner from treating class-path directories as jars and from following
            // Class-Path entries in jar manifests.
            sjs.setScanAllDirectories(false);
            sjs.setScanManifest(false);
          }
        }
        // A new StandardRoot bound to this context replaces whatever resource root addWebapp
        // created, before any resource set is added to it.
        final StandardRoot sr = new StandardRoot(tempContext);
        tempContext.setResources(sr);

        // add a WebResourceSet for the Martini Package Web root directory
        final DirResourceSet drs = new DirResourceSet(sr, "/", config.getWebDirectoryFolder().toString(), "/");
        // Pre-resources are looked up before the main resources, so a file in the package's web
        // folder wins. For example, a request for /index.html is served from
        // <webFolder>/index.html.
        tempContext.getResources().addPreResources(drs);

        // hook for processing the context before it gets started
        config.getContextPostProcessor().postProcess(tempContext);
      } catch (RuntimeException e) {
        // addWebapp already added the context to the host; it is removed, so that the next start()
        // can add it again under the same path.
        tomcat.getHost().removeChild(tempContext);
        // The original exception is rethrown unchanged. Because the field is still null,
        // getState() keeps reporting NEW if this was the first attempt.
        throw e;
      }

      // Assigned only after every step above succeeds; if any step throws, context stays null, so
      // the next start() builds from scratch.
      context = tempContext;
    }

    // set things up for self clean
    context.addLifecycleListener(new ContextCleaner());
    // A new ContextCleaner is attached on every call, including a restart of an existing context,
    // before the context is started. If start throws a LifecycleException, firstTime keeps its
    // previous value.
    context.start();
    // From here on, getState() reports the delegate's state, or DESTROYED once the cleaner has
    // cleared the field.
    firstTime = false;
  }

  /**
   * The single gate used by the forwarding methods. It throws IllegalStateException while no built
   * context is held, that is, before the first successful start() and after after_destroy. It
   * takes no lock itself.
   */
  private Context getContext() {
    if (context == null) {
      throw new IllegalStateException("Tomcat context not ready");
    }
    return context;
  }

  @Override
  public boolean getUseHttpOnly() {
    return getContext().getUseHttpOnly();
  }

  /**
   * Renaming goes to the built context only. The host registered the context when addWebapp ran,
   * which was before any rename through this wrapper was possible.
   */
  @Override
  public void setName(String name) {
    getContext().setName(name);
  }

  @Override
  public void setUseHttpOnly(boolean useHttpOnly) {
    getContext().setUseHttpOnly(useHttpOnly);
  }

  @Override
  public String getSessionCookieDomain() {
    return getContext().getSessionCookieDomain();
  }

  /**
   * The parent is whatever addWebapp attached the context to. This throws before start(), even
   * though the host is already known from the tomcat field.
   */
  @Override
  public Container getParent() {
    return getContext().getParent();
  }

  @Override
  public void setParent(Container container) {
    getContext().setParent(container);
  }

  @Override
  public void setSessionCookieDomain(String sessionCookieDomain) {
    getContext().setSessionCookieDomain(sessionCookieDomain);
  }

  @Override
  public String getSessionCookiePath() {
    return getContext().getSessionCookiePath();
  }

  @Override
  public ClassLoader getParentClassLoader() {
    return getContext().getParentClassLoader();
  }

  @Override
  public void setSessionCookiePath(String sessionCookiePath) {
    getContext().setSessionCookiePath(sessionCookiePath);
  }

  /**
   * Does nothing when no context is held, so calling stop() before start() or a second time is
   * harmless.
   */
  @Override
  public synchronized void stop() throws LifecycleException {
    // Holds the lock, like start() and destroy(), so ContextCleaner cannot clear context between
    // the check and its uses.
    if (context != null) {
      // The delegate is stopped first and then removed from the host. If removing it also destroys
      // it, ContextCleaner's after_destroy handler runs on this thread and, because Java monitors
      // are reentrant, takes the lock and clears the field.
      getContext().stop();
      tomcat.getHost().removeChild(context);
    }
  }

  @Override
  public void setParentClassLoader(ClassLoader parent) {
    getContext().setParentClassLoader(parent);
  }

  @Override
  public boolean getSessionCookiePathUsesTrailingSlash() {
    return getContext().getSessionCookiePathUsesTrailingSlash();
  }

  @Override
  public void setSessionCookiePathUsesTrailingSlash(boolean sessionCookiePathUsesTrailingSlash) {
    getContext().setSessionCookiePathUsesTrailingSlash(sessionCookiePathUsesTrailingSlash);
  }

  @Override
  public Realm getRealm() {
    return getContext().getRealm();
  }

  @Override
  public void setRealm(Realm realm) {
    getContext().setRealm(realm);
  }

  @Override
  public void backgroundProcess() {
    getContext().backgroundProcess();
  }

  @Override
  public boolean getCrossContext() {
    return getContext().getCrossContext();
  }

  @Override
  public String getAltDDName() {
    return getContext().getAltDDName();
  }

  /**
   * Children such as servlet wrappers are added to the built context, so they do not carry over to
   * a context rebuilt after destruction.
   */
  @Override
  public void addChild(Container child) {
    getContext().addChild(child);
  }

  @Override
  public void setAltDDName(String altDDName) {
    getContext().setAltDDName(altDDName);
  }

  @Override
  public void setCrossContext(boolean crossContext) {
    getContext().setCrossContext(crossContext);
  }

  public synchronized void destroy() throws LifecycleException {
    if (context != null) {
      if (context.getState() == LifecycleState.DESTROYED) {
        return;
      }
      tomcat.getHost().removeChild(context);
    }
  }

  @Override
  public boolean getDenyUncoveredHttpMethods() {
    return getContext().getDenyUncoveredHttpMethods();
  }

  @Override
  public void setDenyUncoveredHttpMethods(boolean denyUncoveredHttpMethods) {
    getContext().setDenyUncoveredHttpMethods(denyUncoveredHttpMethods);
  }

  /**
   * Unlike the other methods, this never throws. It gives NEW before the first successful start,
   * DESTROYED once the cleaner has cleared the field, and otherwise the delegate's own state. For
   * example: NEW, then STARTED after start(), then DESTROYED after after_destroy.
   */
  @Override
  public LifecycleState getState() {
    if (firstTime) {
      return LifecycleState.NEW;
    }
    if (context == null) {
      return LifecycleState.DESTROYED;
    }
    return getContext().getState();
  }

  @Override
  public void addContainerListener(ContainerListener listener) {
    getContext().addContainerListener(listener);
  }

  @Override
  public String getDisplayName() {
    return getContext().getDisplayName();
  }

  /**
   * This forwards and so throws before start(), unlike getState(), which reports NEW in that case.
   */
  @Override
  public String getStateName() {
    return getContext().getStateName();
  }

  @Override
  public void setDisplayName(String displayName) {
    getContext().setDisplayName(displayName);
  }

  @Override
  public void addPropertyChangeListener(PropertyChangeListener listener) {
    getContext().addPropertyChangeListener(listener);
  }

  @Override
  public boolean getDistributable() {
    return getContext().getDistributable();
  }

  @Override
  public Container findChild(String name) {
    return getContext().findChild(name);
  }

  @Override
  public void setDistributable(boolean distributable) {
    getContext().setDistributable(distributable);
  }

  @Override
  public Container[] findChildren() {
    return getContext().findChildren();
  }

  @Override
  public String getDocBase() {
    return getContext().getDocBase();
  }

  @Override
  public void setDocBase(String docBase) {
    getContext().setDocBase(docBase);
  }

  @Override
  public ContainerListener[] findContainerListeners() {
    return getContext().findContainerListeners();
  }

  @Override
  public String getEncodedPath() {
    return getContext().getEncodedPath();
  }

  @Override
  public boolean getIgnoreAnnotations() {
    return getContext().getIgnoreAnnotations();
  }

  @Override
  public void removeChild(Container child) {
    getContext().removeChild(child);
  }

  @Override
  public void setIgnoreAnnotations(boolean ignoreAnnotations) {
    getContext().setIgnoreAnnotations(ignoreAnnotations);
  }

  @Override
  public void removeContainerListener(ContainerListener listener) {
    getContext().removeContainerListener(listener);
  }

  @Override
  public void removePropertyChangeListener(PropertyChangeListener listener) {
    getContext().removePropertyChangeListener(listener);
  }

  @Override
  public LoginConfig getLoginConfig() {
    return getContext().getLoginConfig();
  }

  @Override
  public void setLoginConfig(LoginConfig config) {
    getContext().setLoginConfig(config);
  }

  @Override
  public void fireContainerEvent(String type, Object data) {
    getContext().fireContainerEvent(type, data);
  }

  @Override
  public NamingResourcesImpl getNamingResources() {
    return getContext().getNamingResources();
  }

  @Override
  public void setNamingResources(NamingResourcesImpl namingResources) {
    getContext().setNamingResources(namingResources);
  }

  @Override
  public void logAccess(Request request, Response response, long time, boolean useDefault) {
    getContext().logAccess(request, response, time, useDefault);
  }

  @Override
  public String getPath() {
    return getContext().getPath();
  }

  @Override
  public void setPath(String path) {
    getContext().setPath(path);
  }

  @Override
  public String getPublicId() {
    return getContext().getPublicId();
  }

  @Override
  public void setPublicId(String publicId) {
    getContext().setPublicId(publicId);
  }

  @Override
  public AccessLog getAccessLog() {
    return getContext().getAccessLog();
  }

  @Override
  public boolean getReloadable() {
    return getContext().getReloadable();
  }

  @Override
  public void setReloadable(boolean reloadable) {
    getContext().setReloadable(reloadable);
  }

  @Override
  public boolean getOverride() {
    return getContext().getOverride();
  }

  @Override
  public int getStartStopThreads() {
    return getContext().getStartStopThreads();
  }

  @Override
  public void setOverride(boolean override) {
    getContext().setOverride(override);
  }

  @Override
  public boolean getPrivileged() {
    return getContext().getPrivileged();
  }

  @Override
  public void setPrivileged(boolean privileged) {
    getContext().setPrivileged(privileged);
  }

  @Override
  public void setStartStopThreads(int startStopThreads) {
    getContext().setStartStopThreads(startStopThreads);
  }

  @Override
  public ServletContext getServletContext() {
    return getContext().getServletContext();
  }

  @Override
  public int getSessionTimeout() {
    return getContext().getSessionTimeout();
  }

  @Override
  public File getCatalinaBase() {
    return getContext().getCatalinaBase();
  }

  @Override
  public void setSessionTimeout(int timeout) {
    getContext().setSessionTimeout(timeout);
  }

  @Override
  public File getCatalinaHome() {
    return getContext().getCatalinaHome();
  }

  @Override
  public boolean getSwallowAbortedUploads() {
    return getContext().getSwallowAbortedUploads();
  }

  @Override
  public void setSwallowAbortedUploads(boolean swallowAbortedUploads) {
    getContext().setSwallowAbortedUploads(swallowAbortedUploads);
  }

  @Override
  public boolean getSwallowOutput() {
    return getContext().getSwallowOutput();
  }

  @Override
  public void setSwallowOutput(boolean swallowOutput) {
    getContext().setSwallowOutput(swallowOutput);
  }

  @Override
  public String getWrapperClass() {
    return getContext().getWrapperClass();
  }

  @Override
  public void setWrapperClass(String wrapperClass) {
    getContext().setWrapperClass(wrapperClass);
  }

  @Override
  public boolean getXmlNamespaceAware() {
    return getContext().getXmlNamespaceAware();
  }

  @Override
  public void setXmlNamespaceAware(boolean xmlNamespaceAware) {
    getContext().setXmlNamespaceAware(xmlNamespaceAware);
  }

  @Override
  public boolean getXmlValidation() {
    return getContext().getXmlValidation();
  }

  @Override
  public void setXmlValidation(boolean xmlValidation) {
    getContext().setXmlValidation(xmlValidation);
  }

  @Override
  public boolean getXmlBlockExternal() {
    return getContext().getXmlBlockExternal();
  }

  @Override
  public void setXmlBlockExternal(boolean xmlBlockExternal) {
    getContext().setXmlBlockExternal(xmlBlockExternal);
  }

  @Override
  public boolean getTldValidation() {
    return getContext().getTldValidation();
  }

  @Override
  public void setTldValidation(boolean tldValidation) {
    getContext().setTldValidation(tldValidation);
  }

  @Override
  public JarScanner getJarScanner() {
    return getContext().getJarScanner();
  }

  /**
   * A scanner set here takes effect only after start() has already configured the context, so
   * start() does not apply its context.xml-based narrowing to it.
   */
  @Override
  public void setJarScanner(JarScanner jarScanner) {
    getContext().setJarScanner(jarScanner);
  }

  @Override
  public Authenticator getAuthenticator() {
    return getContext().getAuthenticator();
  }

  @Override
  public void setLogEffectiveWebXml(boolean logEffectiveWebXml) {
    getContext().setLogEffectiveWebXml(logEffectiveWebXml);
  }

  @Override
  public boolean getLogEffectiveWebXml() {
    return getContext().getLogEffectiveWebXml();
  }

  @Override
  public InstanceManager getInstanceManager() {
    return getContext().getInstanceManager();
  }

  @Override
  public void setInstanceManager(InstanceManager instanceManager) {
    getContext().setInstanceManager(instanceManager);
  }

  @Override
  public void setContainerSciFilter(String containerSciFilter) {
    getContext().setContainerSciFilter(containerSciFilter);
  }

  @Override
  public String getContainerSciFilter() {
    return getContext().getContainerSciFilter();
  }

  /**
   * The config's listener names are added during start(). This adds further listeners to the built
   * context, and they are lost when that context is destroyed and rebuilt.
   */
  @Override
  public void addApplicationListener(String listener) {
    getContext().addApplicationListener(listener);
  }

  @Override
  public void addApplicationParameter(ApplicationParameter parameter) {
    getContext().addApplicationParameter(parameter);
  }

  @Override
  public void addConstraint(SecurityConstraint constraint) {
    getContext().addConstraint(constraint);
  }

  @Override
  public void addErrorPage(ErrorPage errorPage) {
    getContext().addErrorPage(errorPage);
  }

  @Override
  public void addFilterDef(FilterDef filterDef) {
    getContext().addFilterDef(filterDef);
  }

  @Override
  public void addFilterMap(FilterMap filterMap) {
    getContext().addFilterMap(filterMap);
  }

  @Override
  public void addFilterMapBefore(FilterMap filterMap) {
    getContext().addFilterMapBefore(filterMap);
  }

  @Override
  public void addLocaleEncodingMappingParameter(String locale, String encoding) {
    getContext().addLocaleEncodingMappingParameter(locale, encoding);
  }

  @Override
  public void addMimeMapping(String extension, String mimeType) {
    getContext().addMimeMapping(extension, mimeType);
  }

  @Override
  public void addParameter(String name, String value) {
    getContext().addParameter(name, value);
  }

  @Override
  public void addRoleMapping(String role, String link) {
    getContext().addRoleMapping(role, link);
  }

  @Override
  public void addSecurityRole(String role) {
    getContext().addSecurityRole(role);
  }

  @Override
  public void addServletMappingDecoded(String pattern, String name) {
    getContext().addServletMappingDecoded(pattern, name);
  }

  @Override
  public void addServletMappingDecoded(String pattern, String name, boolean jspWildcard) {
    getContext().addServletMappingDecoded(pattern, name, jspWildcard);
  }

  @Override
  public void addWatchedResource(String name) {
    getContext().addWatchedResource(name);
  }

  @Override
  public void addWelcomeFile(String name) {
    getContext().addWelcomeFile(name);
  }

  @Override
  public void addWrapperLifecycle(String listener) {
    getContext().addWrapperLifecycle(listener);
  }

  @Override
  public void addWrapperListener(String listener) {
    getContext().addWrapperListener(listener);
  }

  @Override
  public InstanceManager createInstanceManager() {
    return getContext().createInstanceManager();
  }

  @Override
  public Wrapper createWrapper() {
    return getContext().createWrapper();
  }

  @Override
  public String[] findApplicationListeners() {
    return getContext().findApplicationListeners();
  }

  @Override
  public ApplicationParameter[] findApplicationParameters() {
    return getContext().findApplicationParameters();
  }

  @Override
  public SecurityConstraint[] findConstraints() {
    return getContext().findConstraints();
  }

  @Override
  public ErrorPage findErrorPage(int errorCode) {
    return getContext().findErrorPage(errorCode);
  }

  @Override
  public ErrorPage findErrorPage(String exceptionType) {
    return getContext().findErrorPage(exceptionType);
  }

  @Override
  public ErrorPage findErrorPage(Throwable throwable) {
    return getContext().findErrorPage(throwable);
  }

  @Override
  public ErrorPage[] findErrorPages() {
    return getContext().findErrorPages();
  }

  @Override
  public FilterDef findFilterDef(String filterName) {
    return getContext().findFilterDef(filterName);
  }

  @Override
  public FilterDef[] findFilterDefs() {
    return getContext().findFilterDefs();
  }

  @Override
  public FilterMap[] findFilterMaps() {
    return getContext().findFilterMaps();
  }

  @Override
  public String findMimeMapping(String extension) {
    return getContext().findMimeMapping(extension);
  }

  @Override
  public String[] findMimeMappings() {
    return getContext().findMimeMappings();
  }

  @Override
  public String findParameter(String name) {
    return getContext().findParameter(name);
  }

  @Override
  public String[] findParameters() {
    return getContext().findParameters();
  }

  @Override
  public String findRoleMapping(String role) {
    return getContext().findRoleMapping(role);
  }

  @Override
  public boolean findSecurityRole(String role) {
    return getContext().findSecurityRole(role);
  }

  @Override
  public String[] findSecurityRoles() {
    return getContext().findSecurityRoles();
  }

  @Override
  public String findServletMapping(String pattern) {
    return getContext().findServletMapping(pattern);
  }

  @Override
  public String[] findServletMappings() {
    return getContext().findServletMappings();
  }

  @Override
  public String findStatusPage(int status) {
    return getContext().findStatusPage(status);
  }

  @Override
  public int[] findStatusPages() {
    return getContext().findStatusPages();
  }

  @Override
  public ThreadBindingListener getThreadBindingListener() {
    return getContext().getThreadBindingListener();
  }

  @Override
  public void setThreadBindingListener(ThreadBindingListener threadBindingListener) {
    getContext().setThreadBindingListener(threadBindingListener);
  }

  @Override
  public String[] findWatchedResources() {
    return getContext().findWatchedResources();
  }

  @Override
  public boolean findWelcomeFile(String name) {
    return getContext().findWelcomeFile(name);
  }

  @Override
  public String[] findWelcomeFiles() {
    return getContext().findWelcomeFiles();
  }

  @Override
  public String[] findWrapperLifecycles() {
    return getContext().findWrapperLifecycles();
  }

  @Override
  public String[] findWrapperListeners() {
    return getContext().findWrapperListeners();
  }

  @Override
  public boolean fireRequestInitEvent(ServletRequest request) {
    return getContext().fireRequestInitEvent(request);
  }

  @Override
  public boolean fireRequestDestroyEvent(ServletRequest request) {
    return getContext().fireRequestDestroyEvent(request);
  }

  /**
   * Forwards the reload to the built context. The wrapper's own field, and so getState(), change
   * only if an after_destroy event reaches ContextCleaner.
   */
  @Override
  public void reload() {
    getContext().reload();
  }

  @Override
  public void removeApplicationListener(String listener) {
    getContext().removeApplicationListener(listener);
  }

  @Override
  public void removeApplicationParameter(String name) {
    getContext().removeApplicationParameter(name);
  }

  @Override
  public void removeConstraint(SecurityConstraint constraint) {
    getContext().removeConstraint(constraint);
  }

  @Override
  public void removeErrorPage(ErrorPage errorPage) {
    getContext().removeErrorPage(errorPage);
  }

  @Override
  public void removeFilterDef(FilterDef filterDef) {
    getContext().removeFilterDef(filterDef);
  }

  @Override
  public void removeFilterMap(FilterMap filterMap) {
    getContext().removeFilterMap(filterMap);
  }

  @Override
  public void removeMimeMapping(String extension) {
    getContext().removeMimeMapping(extension);
  }

  @Override
  public void removeParameter(String name) {
    getContext().removeParameter(name);
  }

  @Override
  public void removeRoleMapping(String role) {
    getContext().removeRoleMapping(role);
  }

  @Override
  public void removeSecurityRole(String role) {
    getContext().removeSecurityRole(role);
  }

  @Override
  public void removeServletMapping(String pattern) {
    getContext().removeServletMapping(pattern);
  }

  @Override
  public void removeWatchedResource(String name) {
    getContext().removeWatchedResource(name);
  }

  @Override
  public void removeWelcomeFile(String name) {
    getContext().removeWelcomeFile(name);
  }

  @Override
  public void removeWrapperLifecycle(String listener) {
    getContext().removeWrapperLifecycle(listener);
  }

  @Override
  public void removeWrapperListener(String listener) {
    getContext().removeWrapperListener(listener);
  }

  /**
   * Paths resolve against the built context's resources, which start() set up with the package web
   * folder mounted first at "/".
   */
  @Override
  public String getRealPath(String path) {
    return getContext().getRealPath(path);
  }

  @Override
  public int getEffectiveMajorVersion() {
    return getContext().getEffectiveMajorVersion();
  }

  @Override
  public void setEffectiveMajorVersion(int major) {
    getContext().setEffectiveMajorVersion(major);
  }

  @Override
  public int getEffectiveMinorVersion() {
    return getContext().getEffectiveMinorVersion();
  }

  @Override
  public void setEffectiveMinorVersion(int minor) {
    getContext().setEffectiveMinorVersion(minor);
  }

  @Override
  public JspConfigDescriptor getJspConfigDescriptor() {
    return getContext().getJspConfigDescriptor();
  }

  @Override
  public void setJspConfigDescriptor(JspConfigDescriptor descriptor) {
    getContext().setJspConfigDescriptor(descriptor);
  }

  /**
   * Only usable after start(). By then the built context has been started, so an initializer
   * registered here is not part of that start.
   */
  @Override
  public void addServletContainerInitializer(ServletContainerInitializer sci, Set<Class<?>> classes) {
    getContext().addServletContainerInitializer(sci, classes);
  }

  @Override
  public boolean getPaused() {
    return getContext().getPaused();
  }

  @Override
  public boolean isServlet22() {
    return getContext().isServlet22();
  }

  @Override
  public Set<String> addServletSecurity(ServletRegistration.Dynamic registration,
      ServletSecurityElement servletSecurityElement) {
    return getContext().addServletSecurity(registration, servletSecurityElement);
  }

  @Override
  public void setResourceOnlyServlets(String resourceOnlyServlets) {
    getContext().setResourceOnlyServlets(resourceOnlyServlets);
  }

  @Override
  public String getResourceOnlyServlets() {
    return getContext().getResourceOnlyServlets();
  }

  @Override
  public boolean isResourceOnlyServlet(String servletName) {
    return getContext().isResourceOnlyServlet(servletName);
  }

  @Override
  public String getBaseName() {
    return getContext().getBaseName();
  }

  @Override
  public void setWebappVersion(String webappVersion) {
    getContext().setWebappVersion(webappVersion);
  }

  @Override
  public String getWebappVersion() {
    return getContext().getWebappVersion();
  }

  @Override
  public void setFireRequestListenersOnForwards(boolean enable) {
    getContext().setFireRequestListenersOnForwards(enable);
  }

  @Override
  public boolean getFireRequestListenersOnForwards() {
    return getContext().getFireRequestListenersOnForwards();
  }

  @Override
  public void setPreemptiveAuthentication(boolean enable) {
    getContext().setPreemptiveAuthentication(enable);
  }

  @Override
  public boolean getPreemptiveAuthentication() {
    return getContext().getPreemptiveAuthentication();
  }

  @Override
  public void setSendRedirectBody(boolean enable) {
    getContext().setSendRedirectBody(enable);
  }

  @Override
  public boolean getSendRedirectBody() {
    return getContext().getSendRedirectBody();
  }

  @Override
  public Loader getLoader() {
    return getContext().getLoader();
  }

  /**
   * start() installs a WebappLoader built from the config. Replacing it is only possible on an
   * already built context, and a rebuilt context gets the config's loader again.
   */
  @Override
  public void setLoader(Loader loader) {
    getContext().setLoader(loader);
  }

  @Override
  public WebResourceRoot getResources() {
    return getContext().getResources();
  }

  /**
   * Replacing the resource root here drops the StandardRoot, and the web-folder pre-resource set,
   * that start() installed.
   */
  @Override
  public void setResources(WebResourceRoot resources) {
    getContext().setResources(resources);
  }

  @Override
  public Manager getManager() {
    return getContext().getManager();
  }

  /**
   * Each build installs a new StandardManager. A manager set here applies only to the current
   * built context and is not reused after a rebuild.
   */
  @Override
  public void setManager(Manager manager) {
    getContext().setManager(manager);
  }

  @Override
  public void setAddWebinfClassesResources(boolean addWebinfClassesResources) {
    getContext().setAddWebinfClassesResources(addWebinfClassesResources);
  }

  @Override
  public boolean getAddWebinfClassesResources() {
    return getContext().getAddWebinfClassesResources();
  }

  @Override
  public void addPostConstructMethod(String clazz, String method) {
    getContext().addPostConstructMethod(clazz, method);
  }

  @Override
  public void addPreDestroyMethod(String clazz, String method) {
    getContext().addPreDestroyMethod(clazz, method);
  }

  @Override
  public void removePostConstructMethod(String clazz) {
    getContext().removePostConstructMethod(clazz);
  }

  @Override
  public void removePreDestroyMethod(String clazz) {
    getContext().removePreDestroyMethod(clazz);
  }

  @Override
  public String findPostConstructMethod(String clazz) {
    return getContext().findPostConstructMethod(clazz);
  }

  @Override
  public String findPreDestroyMethod(String clazz) {
    return getContext().findPreDestroyMethod(clazz);
  }

  @Override
  public Map<String, String> findPostConstructMethods() {
    return getContext().findPostConstructMethods();
  }

  @Override
  public Map<String, String> findPreDestroyMethods() {
    return getContext().findPreDestroyMethods();
  }

  @Override
  public Object getNamingToken() {
    return getContext().getNamingToken();
  }

  @Override
  public void setCookieProcessor(CookieProcessor cookieProcessor) {
    getContext().setCookieProcessor(cookieProcessor);
  }

  @Override
  public CookieProcessor getCookieProcessor() {
    return getContext().getCookieProcessor();
  }

  @Override
  public void setValidateClientProvidedNewSessionId(boolean validateClientProvidedNewSessionId) {
    getContext().setValidateClientProvidedNewSessionId(validateClientProvidedNewSessionId);
  }

  @Override
  public boolean getValidateClientProvidedNewSessionId() {
    return getContext().getValidateClientProvidedNewSessionId();
  }

  /**
   * start() turns this on for every build, so turning it off here lasts only until the context is
   * destroyed and rebuilt.
   */
  @Override
  public void setMapperContextRootRedirectEnabled(boolean mapperContextRootRedirectEnabled) {
    getContext().setMapperContextRootRedirectEnabled(mapperContextRootRedirectEnabled);
  }

  @Override
  public boolean getMapperContextRootRedirectEnabled() {
    return getContext().getMapperContextRootRedirectEnabled();
  }

  /**
   * Like the context-root flag, start() turns this on for every build. A value set here does not
   * survive a rebuild.
   */
  @Override
  public void setMapperDirectoryRedirectEnabled(boolean mapperDirectoryRedirectEnabled) {
    getContext().setMapperDirectoryRedirectEnabled(mapperDirectoryRedirectEnabled);
  }

  @Override
  public boolean getMapperDirectoryRedirectEnabled() {
    return getContext().getMapperDirectoryRedirectEnabled();
  }

  @Override
  public void setUseRelativeRedirects(boolean useRelativeRedirects) {
    getContext().setUseRelativeRedirects(useRelativeRedirects);
  }

  @Override
  public boolean getUseRelativeRedirects() {
    return getContext().getUseRelativeRedirects();
  }

  @Override
  public void setDispatchersUseEncodedPaths(boolean dispatchersUseEncodedPaths) {
    getContext().setDispatchersUseEncodedPaths(dispatchersUseEncodedPaths);
  }

  @Override
  public boolean getDispatchersUseEncodedPaths() {
    return getContext().getDispatchersUseEncodedPaths();
  }

  @Override
  public void setRequestCharacterEncoding(String encoding) {
    getContext().setRequestCharacterEncoding(encoding);
  }

  @Override
  public String getRequestCharacterEncoding() {
    return getContext().getRequestCharacterEncoding();
  }

  @Override
  public void setResponseCharacterEncoding(String encoding) {
    getContext().setResponseCharacterEncoding(encoding);
  }

  @Override
  public String getResponseCharacterEncoding() {
    return getContext().getResponseCharacterEncoding();
  }

  @Override
  public void setAllowMultipleLeadingForwardSlashInPath(
      boolean allowMultipleLeadingForwardSlashInPath) {
    getContext().setAllowMultipleLeadingForwardSlashInPath(allowMultipleLeadingForwardSlashInPath);
  }

  @Override
  public boolean getAllowMultipleLeadingForwardSlashInPath() {
    return getContext().getAllowMultipleLeadingForwardSlashInPath();
  }

  /**
   * Forwards to the built context and so throws IllegalStateException when none is held, the same
   * as the other counters and flags near the end of the class.
   */
  @Override
  public void incrementInProgressAsyncCount() {
    getContext().incrementInProgressAsyncCount();
  }

  @Override
  public void decrementInProgressAsyncCount() {
    getContext().decrementInProgressAsyncCount();
  }

  @Override
  public void setCreateUploadTargets(boolean createUploadTargets) {
    getContext().setCreateUploadTargets(createUploadTargets);
  }

  @Override
  public boolean getCreateUploadTargets() {
    return getContext().getCreateUploadTargets();
  }

  /**
   * An inner class, so it can reach the wrapper's context field. start() attaches one to the built
   * context on each call.
   */
  final class ContextCleaner implements LifecycleListener {

    /**
     * Reacts only to the event type string "after_destroy". Every other lifecycle event falls
     * through to the default branch and is ignored.
     */
    public void lifecycleEvent(LifecycleEvent event) {
      switch (event.getType()) {
        case "after_destroy":
          // Locks the same monitor as start(), stop() and destroy(), so clearing the field cannot
          // interleave with their null checks. On the thread that already holds the lock, the
          // reentrant monitor lets this proceed.
          synchronized (TomcatContext.this) {
            TomcatContext.this.context = null;
          }
          break;
        default:
          break;
      }
    }

  }

}
