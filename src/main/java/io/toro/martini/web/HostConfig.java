/*
 * Carries the Tomcat host's start/stop thread count; DefaultTomcatConfig defaults it to 1.
 */
package io.toro.martini.web;

public final class HostConfig {

  private final int startStopThreads;

  protected HostConfig(int startStopThreads) {
    this.startStopThreads = startStopThreads;
  }

  public int startStopThreads() {
    return startStopThreads;
  }
}
