// Stand-in for the platform: the host's robotic process automation settings.
package com.torneno.rpa.config;

import java.util.function.Supplier;

/**
 * Supplies the internal address of the RPA server.
 */
@FunctionalInterface
public interface RpaInternalNameSupplier extends Supplier<String> {
}
