/*
 * Connector provider for HTTPS. Its decorateConnector hook marks each connector secure with scheme
 * https and sets the SSLEnabled attribute to true, and its Builder fixes the self type so chained
 * setters return this Builder.
 */
package io.toro.martini.web;

import org.apache.catalina.connector.Connector;

final class HttpsConnectorProvider extends TomcatConnectorProvider {

  private HttpsConnectorProvider(Builder builder) {
    super(builder);
  }

  @Override
  protected void decorateConnector(Connector httpsConnector) {
    httpsConnector.setSecure(true);
    httpsConnector.setScheme("https");
    httpsConnector.setAttribute("SSLEnabled", true);
  }

  static class Builder extends TomcatConnectorProvider.Builder<Builder> {

    public Builder(int port) {
      super(port);
    }

    @Override
    public HttpsConnectorProvider build() {
      return new HttpsConnectorProvider(this);
    }
  }

}
