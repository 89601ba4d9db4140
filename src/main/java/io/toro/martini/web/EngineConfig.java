package io.toro.martini.web;

public final class EngineConfig {

  private final int startStopThread;

  /**
   * The value is stored as given, with no range check.
   */
  public EngineConfig(int startStopThread) {
    this.startStopThread = startStopThread;
  }

  public int startStopThreads() {
    return startStopThread;
  }
}
