package io.toro.martini.web;

import org.apache.catalina.Context;

/**
 *
 * Functional interface denoting the functionality of contributing an
 * application {@link Context}. To be used while configuring servlet container.
 *
 */
public interface WebContextProvider {

    /**
     * Creates the application context. To be used during embedded container
     * startup.
     *
     * @param args
     *            the initial args to modify the context
     * @return the web context
     */
    Context createContext(WebAppConfig args);
}
