/*
 * Bridges the suite's service context to the template framework's own context type. Each get call
 * reads the current suite context and builds a new ServiceContextImpl carrying only its locale and
 * time zone, so no context object is shared between calls.
 */
package com.torneno.connectedsystems.utils;

import com.torneno.connectedsystems.templateframework.functions.ServiceContext;
import com.torneno.connectedsystems.templateframework.functions.ServiceContextImpl;
import com.torneno.connectedsystems.templateframework.functions.ServiceContextProvider;

public class ServiceContextProviderImplAdapter implements ServiceContextProvider
{
    private com.torneno.services.spring.ServiceContextProvider serviceContextProvider;

    public ServiceContextProviderImplAdapter(com.torneno.services.spring.ServiceContextProvider serviceContextProvider)
    {
        this.serviceContextProvider = serviceContextProvider;
    }

    @Override
    public ServiceContext get()
    {
        com.torneno.services.ServiceContext serviceContext = serviceContextProvider.get();
        ServiceContext connectedSystemsServiceContext = new ServiceContextImpl(serviceContext.getLocale(), serviceContext.getTimeZone());
        return connectedSystemsServiceContext;
    }
}
