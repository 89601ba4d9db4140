/*
 * Tests TomcatWebManagerFactory.builder end to end. Each test builds a config, starts a manager
 * with a /site context through serve(), and checks raw HTTP or TLS responses. They cover the
 * Server header from serverName, rejection of TRACE, HTTPS beside HTTP with a CONFIDENTIAL
 * redirect, the APR protocol, connector options, the remote-IP valve on and off, and configs that
 * are rejected.
 */
package io.toro.martini.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.util.Collections;

import org.apache.coyote.http11.Http11AprProtocol;
import org.junit.Test;

public class TomcatWebManagerFactoryTest extends WebTestSupport {

  /**
   * An HTTP-only config built from the given connector builder.
   */
  private static DefaultTomcatConfig httpConfig(TomcatHttpConnectorConfig.Builder http) {
    return new DefaultTomcatConfig.Builder().http(http.build()).build();
  }

  private Path site() throws Exception {
    file("site/index.html", "<h1>hello</h1>");
    // request.jsp echoes the server port and remote address the request sees, which the proxyPort
    // and remote-IP tests check.
    file("site/request.jsp", "port=<%= request.getServerPort() %> remote=<%= request.getRemoteAddr() %>");
    // Returns the site folder itself, since file() returns the path of the file it wrote.
    return tmp.getRoot().toPath().resolve("site");
  }

  @Test
  public void httpServesFileWithServerName() throws Exception {
    int port = freePort();
    serve(TomcatWebManagerFactory.builder(tmp.newFolder("home").toPath(),
        httpConfig(new TomcatHttpConnectorConfig.Builder(port).serverName("Test Server/1").properties(loopback()))),
        site());

    String response = get(port, "/site/index.html");
    assertTrue(response, response.startsWith("HTTP/1.1 200"));
    // serverName becomes the Server response header.
    assertTrue(response, response.contains("Server: Test Server/1\r\n"));
    assertTrue(response, response.endsWith("<h1>hello</h1>"));
    HttpURLConnection trace = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/site/index.html").openConnection();
    trace.setRequestMethod("TRACE");
    // TRACE is refused with 405 Method Not Allowed.
    assertEquals(405, trace.getResponseCode());
  }

  @Test
  public void httpsBesideHttpAndConfidentialPathRedirects() throws Exception {
    Path keystore = keystore();
    Path site = site();
    file("site/WEB-INF/web.xml", "<web-app xmlns=\"http://xmlns.jcp.org/xml/ns/javaee\" version=\"4.0\">"
        + "<security-constraint><web-resource-collection><web-resource-name>secure</web-resource-name>"
        + "<url-pattern>/secure/*</url-pattern></web-resource-collection>"
        + "<user-data-constraint><transport-guarantee>CONFIDENTIAL</transport-guarantee></user-data-constraint>"
        + "</security-constraint></web-app>");
    file("site/secure/page.html", "secret page");
    int httpPort = freePort();
    int httpsPort = freePort();
    TomcatConfig config = new DefaultTomcatConfig.Builder()
        .http(new TomcatHttpConnectorConfig.Builder(httpPort).properties(loopback()).build())
        .https(new TomcatHttpsConnectorConfig.Builder(httpsPort).properties(loopback())
            .keystoreFile(keystore.toString()).keystorePass(KEYSTORE_PASS).sslProtocol("TLS").build())
        .build();
    serve(TomcatWebManagerFactory.builder(tmp.newFolder("home").toPath(), config), site);

    String https = getTls(keystore, httpsPort, "/site/secure/page.html");
    assertTrue(https, https.startsWith("HTTP/1.1 200"));
    // A fresh HTTPS builder without serverName gives the default name, so the expected header
    // matches a connector whose name was left unset.
    String serverName = new HttpsConnectorProvider.Builder(httpsPort).build().getServerName();
    assertTrue(https, https.contains("Server: " + serverName + "\r\n"));
    assertTrue(https, https.endsWith("secret page"));
    assertTrue(get(httpPort, "/site/index.html").startsWith("HTTP/1.1 200"));
    String redirect = get(httpPort, "/site/secure/page.html");
    // The 302 to the HTTPS port comes from the redirectPort that the factory sets when both
    // connectors exist.
    assertTrue(redirect, redirect.startsWith("HTTP/1.1 302"));
    // The host is localhost because get() sends "Host: localhost".
    assertTrue(redirect, redirect.contains("Location: https://localhost:" + httpsPort + "/site/secure/page.html"));
  }

  @Test
  public void aprConnectorServes() throws Exception {
    int port = freePort();
    serve(TomcatWebManagerFactory.builder(tmp.newFolder("home").toPath(), httpConfig(
        new TomcatHttpConnectorConfig.Builder(port).protocol(Http11AprProtocol.class.getName()).properties(loopback()))),
        site());

    String response = get(port, "/site/index.html");
    assertTrue(response, response.startsWith("HTTP/1.1 200"));
    assertTrue(response, response.endsWith("<h1>hello</h1>"));
  }

  @Test
  public void connectorOptionsReachTheConnector() throws Exception {
    int port = freePort();
    serve(TomcatWebManagerFactory.builder(tmp.newFolder("home").toPath(),
        httpConfig(new TomcatHttpConnectorConfig.Builder(port).relaxedQueryChars("|").proxyPort(8443)
            .properties(loopback("maxHttpHeaderSize", "1024")))),
        site());

    String relaxed = get(port, "/site/request.jsp?a=|b");
    assertTrue(relaxed, relaxed.startsWith("HTTP/1.1 200"));
    assertTrue(relaxed, relaxed.contains("port=8443"));
    // new char[2048] with every '\0' replaced by 'x' gives 2048 x's, past the 1024-byte header
    // limit, so the request gets 400.
    String oversized = get(port, "/site/index.html", "X-Big: " + new String(new char[2048]).replace('\0', 'x'));
    assertTrue(oversized, oversized.startsWith("HTTP/1.1 400"));
  }

  /** Asks for the remote address with X-Forwarded-For from 127.0.0.1, through a remote-IP config. */
  private String forwardedRequest(boolean remoteIpEnabled) throws Exception {
    int port = freePort();
    TomcatConfig config = new DefaultTomcatConfig.Builder()
        .http(new TomcatHttpConnectorConfig.Builder(port).properties(loopback()).build())
        .valveConfigs(Collections.singletonList(
            RemoteIpValveConfig.builder().enabled(remoteIpEnabled).requestAttributesEnabled(true).build()))
        .build();
    serve(TomcatWebManagerFactory.builder(tmp.newFolder("home").toPath(), config), site());
    return get(port, "/site/request.jsp", "X-Forwarded-For: 203.0.113.7");
  }

  @Test
  public void remoteIpValveTakesForwardedAddressWithItsDefaultHeaders() throws Exception {
    String response = forwardedRequest(true);
    assertTrue(response, response.startsWith("HTTP/1.1 200"));
    // With the valve in place, the request's remote address is the X-Forwarded-For value.
    assertTrue(response, response.contains("remote=203.0.113.7"));
  }

  @Test
  public void disabledRemoteIpConfigAddsNoValve() throws Exception {
    String response = forwardedRequest(false);
    // The factory skips the disabled config, so the remote address stays the real connection
    // address.
    assertTrue(response, response.contains("remote=127.0.0.1"));
  }

  @Test
  public void invalidConfigsAreRejected() throws Exception {
    Path home = tmp.newFolder("home").toPath();
    IllegalArgumentException noConnector =
        assertThrows(IllegalArgumentException.class, () -> new DefaultTomcatConfig.Builder().build());
    assertEquals("http and https are null. One of the either two must not be null", noConnector.getMessage());

    IllegalArgumentException lowPort = assertThrows(IllegalArgumentException.class,
        () -> TomcatWebManagerFactory.builder(home, httpConfig(new TomcatHttpConnectorConfig.Builder(79))));
    assertTrue(lowPort.getMessage(), lowPort.getMessage().startsWith("Connector Port [79] is not valid"));

    TomcatConfig negativeEngine = new DefaultTomcatConfig.Builder()
        .http(new TomcatHttpConnectorConfig.Builder(8080).build()).engineConfig(new EngineConfig(-1)).build();
    // Negative start-stop thread counts pass builder() and fail only at build().
    assertThrows(IllegalArgumentException.class, () -> TomcatWebManagerFactory.builder(home, negativeEngine).build());
    TomcatConfig negativeHost = new DefaultTomcatConfig.Builder()
        .http(new TomcatHttpConnectorConfig.Builder(8080).build()).hostConfig(new HostConfig(-1)).build();
    assertThrows(IllegalArgumentException.class, () -> TomcatWebManagerFactory.builder(home, negativeHost).build());

    // A home folder on a zip file system, not the default one, is rejected as the Tomcat base
    // directory.
    URI zip = URI.create("jar:" + home.resolve("home.zip").toUri());
    try (FileSystem zipFileSystem = FileSystems.newFileSystem(zip, Collections.singletonMap("create", "true"))) {
      IllegalArgumentException notFile = assertThrows(IllegalArgumentException.class, () -> TomcatWebManagerFactory
          .builder(zipFileSystem.getPath("/home"), httpConfig(new TomcatHttpConnectorConfig.Builder(8080))).build());
      assertTrue(notFile.getMessage(), notFile.getMessage().startsWith("Tomcat base directory invalid"));
    }
  }
}
