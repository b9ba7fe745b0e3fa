/*
 * Lists the lifecycle stages of a service, each marking whether it counts as initialized and as
 * shut down.
 */
package org.zalvavo.service

public enum class ServiceState(
    public val initialized: Boolean,
    public val shutDown: Boolean
) {
    UNINITIALIZED(false, false),
    INITIALIZING(false, false),

    ACTIVE(true, false),
    SHUTTING_DOWN(true, false),
    SHUTDOWN(true, true),

}
