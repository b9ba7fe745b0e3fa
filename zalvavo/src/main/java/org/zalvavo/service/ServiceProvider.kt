package org.zalvavo.service

public interface ServiceProvider : Service {

    /**
     * Requests a service of the given type from the service provider
     */
    public fun <T: Service> getService(serviceType: Class<T>): T?

    public val servicesMap: Map<Class<out Service>, Service>

    /**
     * Read from servicesMap on every access, so it tracks its current contents.
     */
    public val services: Collection<Service> get() = servicesMap.values

    public fun <T: Service> addService(service: T): T

    public fun <T: Service> removeService(serviceType: Class<T>): T?

}
