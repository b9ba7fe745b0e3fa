/*
 * Checks that a service reports a readable name, and that initialized, active and shutdown follow
 * its status through init, shutting down and shutdown. MyGreatService does nothing but set its
 * status.
 */
package org.zalvavo

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.zalvavo.service.Service
import org.zalvavo.service.ServiceProvider
import org.zalvavo.service.ServiceState

class MyGreatService : Service {
    override var status = ServiceState.UNINITIALIZED
    override fun init(serviceProvider: ServiceProvider?) { status = ServiceState.ACTIVE }
    override fun shutdown() { status = ServiceState.SHUTDOWN }
}

class ServiceTest {
    @Test
    fun servicesAreNamedAndReportTheirState() {
        val service = MyGreatService()
        // The expected name is the class name split into words.
        assertEquals("My Great Service", service.name)
        assertFalse(service.initialized)
        service.init()
        assertTrue(service.active && service.initialized && !service.shutdown)
        // SHUTTING_DOWN still counts as initialized, but as neither active nor shut down.
        service.status = ServiceState.SHUTTING_DOWN
        assertTrue(service.initialized && !service.active && !service.shutdown)
        service.shutdown()
        assertTrue(service.shutdown && service.initialized)
    }
}
