/*
 * Connector provider for plain HTTP. Its decorateConnector hook marks each connector with scheme
 * http and not secure, and its Builder fixes the self type so chained setters return this Builder.
 */
package io.toro.martini.web;

import org.apache.catalina.connector.Connector;

final class HttpConnectorProvider extends TomcatConnectorProvider {

  private HttpConnectorProvider(Builder builder) {
    super(builder);
  }

  @Override
  protected void decorateConnector(Connector httpConnector) {
    httpConnector.setScheme("http");
    httpConnector.setSecure(false);
  }


  static class Builder extends TomcatConnectorProvider.Builder<Builder> {

    public Builder(int port) {
      super(port);
    }

    @Override
    public HttpConnectorProvider build() {
      return new HttpConnectorProvider(this);
    }
  }

}
