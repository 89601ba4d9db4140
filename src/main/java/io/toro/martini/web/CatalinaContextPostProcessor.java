/*
 * Callback handed a Catalina Context to adjust it; usable as a lambda.
 */
package io.toro.martini.web;

import org.apache.catalina.Context;

@FunctionalInterface
public interface CatalinaContextPostProcessor {

  void postProcess(Context context);

}
