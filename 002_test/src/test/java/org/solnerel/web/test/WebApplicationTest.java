/*
 * Checks three rules of the web application in process. Archetype operations need matching
 * authorities of the logged-in user. The booking REST service refuses bookings with a bad
 * schedule. Stored plugins are not deployed unless the practice enables them. login puts users
 * straight into the SecurityContextHolder, and tearDown clears them after each test.
 */
package org.solnerel.web.test;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URI;

import javax.servlet.Servlet;
import javax.servlet.ServletRegistration;
import javax.ws.rs.BadRequestException;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.WebTarget;

import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.test.DeploymentContext;
import org.glassfish.jersey.test.inmemory.InMemoryTestContainerFactory;
import org.glassfish.jersey.test.spi.TestContainer;
import org.junit.After;
import org.junit.Test;
import org.solnerel.archetype.test.ArchetypeServiceTest;
import org.solnerel.archetype.test.builder.practice.TestPracticeFactory;
import org.solnerel.archetype.test.builder.scheduling.TestSchedulingFactory;
import org.solnerel.archetype.test.builder.user.TestUserFactory;
import org.solnerel.booking.domain.Booking;
import org.solnerel.booking.service.BookingService;
import org.solnerel.component.business.dao.im.plugin.PluginDAO;
import org.solnerel.component.model.act.Act;
import org.solnerel.component.model.party.Party;
import org.solnerel.component.model.user.User;
import org.solnerel.web.plugin.PluginDeployer;
import org.solnerel.ws.util.ErrorResponseFilter;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockServletContext;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

/**
 * Tests the rules of the web application that {@link FirewallIntegrationTestCase} does not reach.
 */
public class WebApplicationTest extends ArchetypeServiceTest {

    @Autowired
    private TestPracticeFactory practiceFactory;

    @Autowired
    private TestSchedulingFactory schedulingFactory;

    @Autowired
    private TestUserFactory userFactory;

    @Autowired
    private PluginDAO pluginDAO;

    @After
    public void tearDown() {
        // The context is bound to the thread, so without clearing it a login from one test would
        // carry over to the next test on the same thread.
        SecurityContextHolder.clearContext();
    }

    /**
     * Verifies that create and save need a matching authority of the authenticated user.
     */
    @Test
    public void testCreateAndSaveNeedAuthority() {
        // The user's only authority is create on act.*. Creating the note passes, saving it is
        // refused, and creating a party falls outside the act.* pattern.
        login(userFactory.newUser().addRoles(userFactory.createRole(userFactory.createAuthority("create", "act.*")))
                      .build());
        Act note = getArchetypeService().create("act.patientClinicalNote", Act.class);
        assertThrows(AccessDeniedException.class, () -> getArchetypeService().save(note));
        assertThrows(AccessDeniedException.class, () -> getArchetypeService().create("party.patientpet", Party.class));
    }

    /**
     * Verifies that a booking whose schedule doesn't offer its appointment type, or isn't at its location,
     * is refused with 400, and that the reason reaches the client's exception.
     */
    @Test
    public void testInvalidBookingsAreRefused() throws Exception {
        Party location = practiceFactory.newLocation().onlineBooking().build();
        Booking booking = new Booking();
        booking.setLocation(location.getId());
        // The schedule is at the location, but the appointment type is never linked to it, which
        // gives the first refusal.
        booking.setSchedule(schedulingFactory.newSchedule().location(location).onlineBooking().build().getId());
        booking.setAppointmentType(schedulingFactory.newAppointmentType().onlineBooking().build().getId());
        long otherLocation = practiceFactory.newLocation().onlineBooking().build().getId();
        login(userFactory.newUser().onlineBooking().build());

        // In memory, the service runs on this thread, so it sees the user logged in above.
        TestContainer container = new InMemoryTestContainerFactory().create(URI.create("http://localhost/"),
                DeploymentContext.newInstance(new ResourceConfig().register(new BookingService(getArchetypeService()))));
        container.start();
        // ErrorResponseFilter is registered on the client, and checkRefused expects the server's
        // reason in the exception message.
        Client client = ClientBuilder.newClient(container.getClientConfig().register(new ErrorResponseFilter()));
        WebTarget target = client.target("http://localhost/booking/v2/bookings");
        checkRefused(target, booking, "does not offer appointment type " + booking.getAppointmentType());
        // The appointment type is still not offered here. The expected text therefore means that
        // the location mismatch is the one reported when both apply.
        booking.setLocation(otherLocation);
        checkRefused(target, booking, "is not at location " + otherLocation);
        client.close();
        container.stop();
    }

    /**
     * Verifies that plugins are not deployed unless the practice enables them.
     */
    @Test
    public void testPluginsNeedEnabling() throws Exception {
        // The jar path is relative to the working directory. Try-with-resources closes the jar
        // after pluginDAO.save stores it under the name that remove uses at the end.
        try (InputStream jar = new FileInputStream("target/plugins/solnerel-test-servlet-plugin.jar")) {
            pluginDAO.save("test", "test", jar);
        }
        practiceFactory.newPractice().build();
        // Any addServlet call on this context throws an AssertionError naming the servlet. The
        // test therefore fails if setting the servlet context deploys the stored plugin.
        new PluginDeployer(getArchetypeService(), pluginDAO).setServletContext(new MockServletContext() {
            @Override
            public ServletRegistration.Dynamic addServlet(String name, Servlet servlet) {
                throw new AssertionError(name + " deployed");
            }
        });
        // Removes the stored plugin for later tests; this step is skipped when the deployer
        // throws.
        pluginDAO.remove("test");
    }

    /**
     * Stores a token with the user as principal, no credentials and the user's authorities in the
     * current thread's context. The archetype service and the in-memory booking service then check
     * against that context.
     */
    private void login(User user) {
        SecurityContextHolder.getContext().setAuthentication(
                new UsernamePasswordAuthenticationToken(user, null, user.getAuthorities()));
    }

    private void checkRefused(WebTarget target, Booking booking, String reason) {
        BadRequestException exception = assertThrows(BadRequestException.class, () -> target.request()
                .post(Entity.json(booking), String.class));
        // For schedule 12 and appointment type 34, the first check expects "HTTP 400 Schedule 12
        // does not offer appointment type 34".
        assertEquals("HTTP 400 Schedule " + booking.getSchedule() + " " + reason, exception.getMessage());
    }
}
