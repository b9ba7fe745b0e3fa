/*
 * Defines a service's lifecycle: a state, flags derived from it, a readable name built from the
 * class name, and init and shutdown.
 */
package org.zalvavo.service

import org.zalvavo.strings.toSpaceSeparated

public interface Service {

    /**
     * The user readable name of this service.
     */
    public val name: String get() = javaClass.simpleName.toSpaceSeparated()

    public val status: ServiceState

    public val active: Boolean get() = status == ServiceState.ACTIVE

    public val initialized: Boolean get() = status.initialized

    public val shutdown: Boolean get() = status.shutDown

    /**
     * Initializes with no provider.
     */
    public fun init() {
        init(null)
    }

    public fun init(serviceProvider: ServiceProvider?)

    public fun shutdown()

}
