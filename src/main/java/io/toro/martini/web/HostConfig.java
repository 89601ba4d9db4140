package io.toro.martini.web;

public final class HostConfig {

  private final int startStopThread;

  /**
   * The value is stored as given, with no range check.
   */
  protected HostConfig(int startStopThread) {
    this.startStopThread = startStopThread;
  }

  public int startStopThreads() {
    return startStopThread;
  }
}
