package io.toro.martini.web;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.After;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/**
 * Temporary folders, free loopback ports, a keystore, raw HTTP(S) requests, and managers that are
 * destroyed after each test.
 */
abstract class WebTestSupport {

  /**
   * Used as both the store and key password by keytool, and read again by getTls.
   */
  static final String KEYSTORE_PASS = "changeit";

  @Rule
  public final TemporaryFolder tmp = new TemporaryFolder();

  private final List<StandardTomcatWebManager> managers = new ArrayList<>();

  @After
  public void destroyManagers() throws Exception {
    // Runs after every test so each test's ports are released for the next one.
    for (StandardTomcatWebManager manager : managers) {
      manager.destroy();
    }
  }

  /** Remembers the manager so it is destroyed after the test. */
  StandardTomcatWebManager started(StandardTomcatWebManager manager) throws Exception {
    // The manager is added before start, so one whose start throws is still destroyed.
    managers.add(manager);
    manager.start();
    return manager;
  }

  /** Builds and starts the manager and deploys the folder at /site. */
  StandardTomcatWebManager serve(StandardTomcatWebManager.Builder builder, Path site) throws Exception {
    StandardTomcatWebManager manager = started(builder.build());
    manager.createContext(new WebAppConfig.Builder("site", "/site", site).build()).start();
    return manager;
  }

  static int freePort() throws IOException {
    // Port 0 lets the OS pick a free port. The socket is closed before return, so the server can
    // bind that port.
    try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      return socket.getLocalPort();
    }
  }

  /** Connector properties that keep a test server on 127.0.0.1, plus the given key-value pairs. */
  static Map<String, String> loopback(String... keyValues) {
    Map<String, String> properties = new HashMap<>();
    properties.put("address", "127.0.0.1");
    // Arguments are read in key, value pairs, so an odd count throws
    // ArrayIndexOutOfBoundsException.
    for (int i = 0; i < keyValues.length; i += 2) {
      properties.put(keyValues[i], keyValues[i + 1]);
    }
    return properties;
  }

  Path file(String relative, String content) throws IOException {
    Path file = tmp.getRoot().toPath().resolve(relative);
    Files.createDirectories(file.getParent());
    return Files.write(file, content.getBytes(UTF_8));
  }

  /** A PKCS12 keystore with a self-signed certificate for localhost, made by the JDK's keytool. */
  Path keystore() throws Exception {
    Path keystore = tmp.getRoot().toPath().resolve("keystore.p12");
    Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
        "-genkeypair", "-alias", "tomcat", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=localhost",
        "-validity", "2", "-storetype", "PKCS12", "-keystore", keystore.toString(),
        "-storepass", KEYSTORE_PASS, "-keypass", KEYSTORE_PASS).inheritIO().start();
    // A nonzero keytool exit code means no usable keystore was written.
    if (keytool.waitFor() != 0) {
      throw new IllegalStateException("keytool failed");
    }
    return keystore;
  }

  /** Sends one GET and returns the whole response: status line, headers and body. */
  static String get(int port, String path, String... headers) throws IOException {
    return get(new Socket("127.0.0.1", port), path, headers);
  }

  /** The same over TLS, trusting the certificate in the keystore. */
  static String getTls(Path keystore, int port, String path) throws Exception {
    KeyStore trusted = KeyStore.getInstance("PKCS12");
    try (InputStream in = Files.newInputStream(keystore)) {
      trusted.load(in, KEYSTORE_PASS.toCharArray());
    }
    TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    trust.init(trusted);
    SSLContext tls = SSLContext.getInstance("TLS");
    // No key managers are given, so the client presents no certificate. Only the keystore's
    // self-signed certificate is trusted.
    tls.init(null, trust.getTrustManagers(), null);
    return get(tls.getSocketFactory().createSocket("127.0.0.1", port), path);
  }

  private static String get(Socket socket, String path, String... headers) throws IOException {
    try (Socket open = socket) {
      // A server that hangs fails the test after 20 s instead of blocking it.
      open.setSoTimeout(20000);
      // Connection: close makes the server end the stream after one response, which lets
      // readAllBytes return.
      StringBuilder request = new StringBuilder("GET " + path + " HTTP/1.1\r\nHost: localhost\r\nConnection: close\r\n");
      for (String header : headers) {
        request.append(header).append("\r\n");
      }
      // HTTP header bytes are ISO-8859-1.
      open.getOutputStream().write(request.append("\r\n").toString().getBytes(ISO_8859_1));
      return new String(open.getInputStream().readAllBytes(), UTF_8);
    }
  }
}
