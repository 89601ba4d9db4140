package io.toro.martini.web;

import org.apache.catalina.LifecycleException;

/**
 * The start and destroy calls are expected to be made in that order over the lifecycle.
 */
public interface TomcatWebManager {
    /**
     * Starts Tomcat connectors and web applications.
     *
     * @throws LifecycleException if Tomcat fails to start its stuff
     */
    void start() throws LifecycleException; 

    /**
     * Destroys Tomcat connectors and web applications.
     *
     * @throws LifecycleException if Tomcat fails to shutdown its stuff
     */
    void destroy() throws LifecycleException;
}
