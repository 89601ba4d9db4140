package io.toro.martini.web;

/**
 * <p>
 * A Valve-Component configuration.
 * </p>
 * <p>
 * To add Valve-Component to Web-Connector one need to implement this Interface.
 * </p>
 *
 */
public interface ValveConfig {
}
