/*
 * Builds the Jersey resource configuration by fetching the archetype service from the Spring web
 * application context and registering a single BookingService built on it.
 */
package org.solnerel.booking.service;

import javax.servlet.ServletContext;
import javax.ws.rs.core.Context;

import org.glassfish.jersey.server.ResourceConfig;
import org.solnerel.component.business.service.archetype.ArchetypeService;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * The web services application, served at {@code /ws}.
 */
public class BookingApplication extends ResourceConfig {

    /** Constructs a {@link BookingApplication}. */
    public BookingApplication(@Context ServletContext context) {
        // Throws IllegalStateException unless the root Spring context is already loaded, so Spring
        // must start before this application.
        register(new BookingService(WebApplicationContextUtils.getRequiredWebApplicationContext(context)
                                            .getBean(ArchetypeService.class)));
    }
}
