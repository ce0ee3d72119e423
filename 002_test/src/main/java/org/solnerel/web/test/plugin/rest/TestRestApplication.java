package org.solnerel.web.test.plugin.rest;

import java.util.Set;

import javax.ws.rs.ApplicationPath;
import javax.ws.rs.core.Application;

/**
 * The REST test plugin, served at {@code /rest/test-rest}.
 */
@ApplicationPath("test-rest")
public class TestRestApplication extends Application {

    /** Returns the resource classes. */
    @Override
    public Set<Class<?>> getClasses() {
        return Set.of(TestRestService.class);
    }
}
