/*
 * Carries the Tomcat engine's start/stop thread count; DefaultTomcatConfig defaults it to 1.
 */
package io.toro.martini.web;

public final class EngineConfig {

  private final int startStopThreads;

  public EngineConfig(int startStopThreads) {
    this.startStopThreads = startStopThreads;
  }

  public int startStopThreads() {
    return startStopThreads;
  }
}
