package io.toro.martini.web;

import java.util.function.Function;

import org.apache.catalina.Valve;

/**
 * Callers should call supports before apply, since apply is only meaningful for supported configs.
 */
interface ValveConfigToValveConverter extends Function<ValveConfig, Valve> {
    /**
     * Test if this converter supports conversion of provided
     * <code>ValveConfig</code>.
     *
     * @param config
     *            the Valve configuration
     * @return <code>true</code> if this converter supports specified config
     */
    boolean supports(ValveConfig config);
}
