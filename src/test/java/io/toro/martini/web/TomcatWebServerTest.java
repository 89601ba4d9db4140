/*
 * Tests TomcatWebServer.start with a properties file written into the temporary folder. The cases
 * are one web folder served at its own name, HTTP and HTTPS from one file, a file with no port
 * rejected, and a missing folder skipped while the next folder is still deployed.
 */
package io.toro.martini.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

public class TomcatWebServerTest extends WebTestSupport {

  private StandardTomcatWebManager start(String settings, Path... webFolders) throws Exception {
    // start() already starts the manager; started() registers it for destroy and calls start()
    // once more, which a started manager allows.
    return started(TomcatWebServer.start(tmp.newFolder("home").toPath(), file("web.properties", settings),
        Arrays.asList(webFolders)));
  }

  @Test
  public void servesWebFolderAtItsName() throws Exception {
    int port = freePort();
    Path site = file("site/index.html", "<h1>hello</h1>").getParent();
    // http.address is not a connector key, so it reaches the connector through its properties and
    // binds it to 127.0.0.1.
    start("http.port=" + port + "\nhttp.address=127.0.0.1\n", site);

    String page = get(port, "/site/index.html");
    assertTrue(page, page.startsWith("HTTP/1.1 200"));
    assertTrue(page, page.endsWith("<h1>hello</h1>"));
    String redirect = get(port, "/site");
    assertTrue(redirect, redirect.startsWith("HTTP/1.1 302"));
    // The context path without its trailing slash is redirected to "/site/".
    assertTrue(redirect, redirect.contains("Location: /site/\r\n"));
  }

  @Test
  public void servesHttpAndHttps() throws Exception {
    Path keystore = keystore();
    int httpPort = freePort();
    int httpsPort = freePort();
    Path site = file("site/index.html", "<h1>hello</h1>").getParent();
    // The https.keystoreFile and https.keystorePass keys reach the HTTPS connector through the
    // builder's named setters.
    start("http.port=" + httpPort + "\nhttp.address=127.0.0.1\nhttps.port=" + httpsPort
        + "\nhttps.address=127.0.0.1\nhttps.keystoreFile=" + keystore + "\nhttps.keystorePass=" + KEYSTORE_PASS + "\n",
        site);

    assertTrue(get(httpPort, "/site/index.html").endsWith("<h1>hello</h1>"));
    assertTrue(getTls(keystore, httpsPort, "/site/index.html").endsWith("<h1>hello</h1>"));
  }

  @Test
  public void missingPortEndsTheStartAndMissingFolderIsSkipped() throws Exception {
    IllegalArgumentException noPort = assertThrows(IllegalArgumentException.class,
        () -> TomcatWebServer.start(tmp.getRoot().toPath(), file("none.properties", "engine.startStopThreads=2\n"),
            Collections.emptyList()));
    assertEquals("http and https are null. One of the either two must not be null", noPort.getMessage());

    int port = freePort();
    Path site = file("site/index.html", "<h1>hello</h1>").getParent();
    // The missing folder comes first, so the site being served shows deployment went on past it.
    start("http.port=" + port + "\nhttp.address=127.0.0.1\n", tmp.getRoot().toPath().resolve("missing"), site);
    assertTrue(get(port, "/site/index.html").endsWith("<h1>hello</h1>"));
  }
}
