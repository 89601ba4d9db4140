/*
 * Integration tests for the contexts a started StandardTomcatWebManager creates, each checked
 * through a real HTTP connector on a free loopback port. They cover web.xml servlets with a
 * listener, a post-processor and a JSP; a folder without web.xml through stop, restart and
 * destroy; BASIC login against a MemoryRealm; a second manager start followed by destroy; and the
 * error paths of createContext, start and WebAppConfig.Builder. Managers go through started() or
 * serve(), so WebTestSupport destroys them after each test.
 */
package io.toro.martini.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.ConnectException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.LifecycleState;
import org.apache.catalina.realm.MemoryRealm;
import org.junit.Test;

public class TomcatContextTest extends WebTestSupport {

  /** Sets the attribute that GreetingServlet prints. */
  public static class GreetingListener implements ServletContextListener {
    @Override
    public void contextInitialized(ServletContextEvent event) {
      // Set at context start, before any request, so GreetingServlet finds it on its first GET.
      event.getServletContext().setAttribute("greeting", "hello from listener");
    }
  }

  public static class GreetingServlet extends HttpServlet {
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
      // The expected body is "hello from listener, post-processed": the attribute comes from
      // GreetingListener, and the init parameter from the context post-processor.
      response.getWriter().print(getServletContext().getAttribute("greeting") + ", "
          + getServletContext().getInitParameter("origin"));
    }
  }

  /**
   * Opening tag shared by the tests; each appends its own elements and the closing tag.
   */
  private static final String WEB_XML_START = "<web-app xmlns=\"http://xmlns.jcp.org/xml/ns/javaee\" version=\"4.0\">";

  /**
   * Set by builder(), so a test must call builder() before it sends any request.
   */
  private int port;

  private StandardTomcatWebManager.Builder builder() throws Exception {
    port = freePort();
    return TomcatWebManagerFactory.builder(tmp.newFolder("home").toPath(), new DefaultTomcatConfig.Builder()
        .http(new TomcatHttpConnectorConfig.Builder(port).properties(loopback()).build()).build());
  }

  @Test
  public void webXmlServletListenerPostProcessorAndJsp() throws Exception {
    file("site/WEB-INF/web.xml", WEB_XML_START + "<servlet><servlet-name>greeting</servlet-name><servlet-class>"
        + GreetingServlet.class.getName() + "</servlet-class></servlet><servlet-mapping><servlet-name>greeting"
        + "</servlet-name><url-pattern>/greeting</url-pattern></servlet-mapping></web-app>");
    // The parent of calc.jsp is the site folder, which also holds WEB-INF/web.xml.
    Path site = file("site/calc.jsp", "answer=<%= 6 * 7 %>").getParent();
    List<LifecycleState> postProcessed = new ArrayList<>();
    StandardTomcatWebManager manager = started(builder().build());
    manager.createContext(new WebAppConfig.Builder("site", "/site", site)
        .classloader(GreetingServlet.class.getClassLoader())
        .addApplicationListenerClassNames(GreetingListener.class.getName())
        .contextPostProcessor(context -> {
          // Records the context state when the post-processor runs.
          postProcessed.add(context.getState());
          context.addParameter("origin", "post-processed");
        }).build()).start();

    assertEquals(1, postProcessed.size());
    // The post-processor ran once, before the context was available.
    assertTrue(postProcessed.toString(), !postProcessed.get(0).isAvailable());
    String greeting = get(port, "/site/greeting");
    assertTrue(greeting, greeting.startsWith("HTTP/1.1 200"));
    assertTrue(greeting, greeting.contains("hello from listener, post-processed"));
    // The JSP expression 6 * 7 is evaluated on the server, so "answer=42" shows JSP compilation
    // works in the context.
    assertTrue(get(port, "/site/calc.jsp").contains("answer=42"));
  }

  @Test
  public void folderWithoutWebXmlIsServedStoppedAndStartedAgain() throws Exception {
    Path site = file("site/index.html", "<h1>hello</h1>").getParent();
    file("site/calc.jsp", "answer=<%= 6 * 7 %>");
    StandardTomcatWebManager manager = started(builder().build());
    TomcatContext context = manager.createContext(new WebAppConfig.Builder("site", "/site", site).build());
    // createContext leaves the context NEW; start() is a separate step.
    assertEquals(LifecycleState.NEW, context.getState());
    // The path is unavailable until the context is started.
    IllegalStateException notReady = assertThrows(IllegalStateException.class, context::getPath);
    assertEquals("Tomcat context not ready", notReady.getMessage());

    context.start();
    assertTrue(get(port, "/site/index.html").endsWith("<h1>hello</h1>"));
    assertTrue(get(port, "/site/calc.jsp").contains("answer=42"));
    context.stop();
    // stop() leaves the context DESTROYED rather than STOPPED, and its path then answers 404.
    assertEquals(LifecycleState.DESTROYED, context.getState());
    assertTrue(get(port, "/site/index.html").startsWith("HTTP/1.1 404"));

    // A destroyed context can be started again and serves the same folder.
    context.start();
    assertEquals(LifecycleState.STARTED, context.getState());
    assertTrue(get(port, "/site/index.html").endsWith("<h1>hello</h1>"));
    context.destroy();
    assertEquals(LifecycleState.DESTROYED, context.getState());
    assertTrue(get(port, "/site/index.html").startsWith("HTTP/1.1 404"));
  }

  @Test
  public void realmGuardsSecurityConstraintWithBasicLogin() throws Exception {
    file("site/WEB-INF/web.xml", WEB_XML_START + "<security-constraint><web-resource-collection>"
        + "<web-resource-name>secret</web-resource-name><url-pattern>/secret/*</url-pattern>"
        + "</web-resource-collection><auth-constraint><role-name>admin</role-name></auth-constraint>"
        + "</security-constraint><login-config><auth-method>BASIC</auth-method></login-config>"
        + "<security-role><role-name>admin</role-name></security-role></web-app>");
    // Two getParent() calls climb from secret/page.html to the site root.
    Path site = file("site/secret/page.html", "secret page").getParent().getParent();
    MemoryRealm realm = new MemoryRealm();
    // The user's role, admin, matches the auth-constraint in web.xml.
    realm.setPathname(file("users.xml",
        "<tomcat-users><user username=\"alice\" password=\"wonder\" roles=\"admin\"/></tomcat-users>").toString());
    // The realm is set on the builder before build().
    serve(builder().realm(realm), site);

    String anonymous = get(port, "/site/secret/page.html");
    assertTrue(anonymous, anonymous.startsWith("HTTP/1.1 401"));
    // BASIC credentials are the Base64 of "user:password".
    String credentials = Base64.getEncoder().encodeToString("alice:wonder".getBytes());
    String authorized = get(port, "/site/secret/page.html", "Authorization: Basic " + credentials);
    assertTrue(authorized, authorized.startsWith("HTTP/1.1 200"));
    assertTrue(authorized, authorized.endsWith("secret page"));
  }

  @Test
  public void secondStartReusesServerAndDestroyClosesPorts() throws Exception {
    Path site = file("site/index.html", "<h1>hello</h1>").getParent();
    StandardTomcatWebManager manager = serve(builder(), site);
    // A second start() on a running manager does not throw, and the site is still served.
    manager.start();
    assertTrue(get(port, "/site/index.html").endsWith("<h1>hello</h1>"));

    manager.destroy();
    // After destroy() the port is closed, so the connect itself fails.
    assertThrows(ConnectException.class, () -> get(port, "/site/index.html"));
  }

  @Test
  public void errorPaths() throws Exception {
    Path site = file("site/index.html", "<h1>hello</h1>").getParent();
    StandardTomcatWebManager manager = started(builder().build());
    // A path to a file, not a directory, yields no context.
    assertNull(manager.createContext(new WebAppConfig.Builder("file", "/file", site.resolve("index.html")).build()));

    AtomicBoolean failed = new AtomicBoolean();
    TomcatContext retried = manager.createContext(new WebAppConfig.Builder("site", "/site", site)
        .contextPostProcessor(context -> {
          // getAndSet fails the first call and lets every later call through.
          if (!failed.getAndSet(true)) {
            throw new IllegalStateException("post-processor failed");
          }
        }).build());
    assertThrows(IllegalStateException.class, retried::start);
    // A start that failed in the post-processor can be retried on the same context.
    retried.start();
    assertTrue(get(port, "/site/index.html").endsWith("<h1>hello</h1>"));

    // Created while the manager runs, but started only after destroy().
    TomcatContext late = manager.createContext(new WebAppConfig.Builder("site", "/site", site).build());
    manager.destroy();
    IllegalStateException notReady = assertThrows(IllegalStateException.class, late::start);
    assertEquals("Tomcat web container not ready for creating Context", notReady.getMessage());

    // Each required WebAppConfig.Builder argument is null-checked in build() with a message naming
    // it.
    assertEquals("packageName is null", assertThrows(NullPointerException.class,
        () -> new WebAppConfig.Builder(null, "/site", site).build()).getMessage());
    assertEquals("contextPath is null", assertThrows(NullPointerException.class,
        () -> new WebAppConfig.Builder("site", null, site).build()).getMessage());
    assertEquals("webDirectoryFolder is null", assertThrows(NullPointerException.class,
        () -> new WebAppConfig.Builder("site", "/site", null).build()).getMessage());
  }
}
