package org.solnerel.web.test;

import io.restassured.response.ValidatableResponse;
import io.restassured.specification.RequestSpecification;

import java.io.File;
import java.io.FileInputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.ws.rs.NotAuthorizedException;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.MediaType;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.codehaus.cargo.container.InstalledLocalContainer;
import org.codehaus.cargo.container.configuration.LocalConfiguration;
import org.codehaus.cargo.container.deployable.WAR;
import org.codehaus.cargo.container.jetty.Jetty9xExistingLocalConfiguration;
import org.codehaus.cargo.container.jetty.Jetty9xInstalledLocalContainer;
import org.codehaus.cargo.container.property.LoggingLevel;
import org.glassfish.jersey.client.ClientConfig;
import org.glassfish.jersey.jackson.JacksonFeature;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.solnerel.archetype.rules.security.FirewallSettings.AccessType;
import org.solnerel.archetype.rules.util.DateRules;
import org.solnerel.archetype.rules.util.DateUnits;
import org.solnerel.archetype.test.ArchetypeServiceTest;
import org.solnerel.archetype.test.builder.patient.TestPatientFactory;
import org.solnerel.archetype.test.builder.practice.TestPracticeFactory;
import org.solnerel.archetype.test.builder.scheduling.TestSchedulingFactory;
import org.solnerel.archetype.test.builder.security.TestFirewallBuilder;
import org.solnerel.archetype.test.builder.user.TestUserFactory;
import org.solnerel.booking.domain.Booking;
import org.solnerel.component.business.dao.im.plugin.PluginDAO;
import org.solnerel.component.business.domain.im.plugin.Plugin;
import org.solnerel.component.business.domain.im.security.ArchetypeAwareGrantedAuthority;
import org.solnerel.component.business.domain.im.security.SecurityRole;
import org.solnerel.component.model.act.Act;
import org.solnerel.component.model.party.Party;
import org.solnerel.component.model.user.User;
import org.solnerel.ws.util.ErrorResponseFilter;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.security.crypto.password.PasswordEncoder;

import static io.restassured.RestAssured.given;
import static org.glassfish.jersey.client.authentication.HttpAuthenticationFeature.basic;
import static org.hamcrest.Matchers.equalToCompressingWhiteSpace;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

/**
 * Integration test that runs the SolneRel WAR in a Cargo-managed Jetty and checks, for each
 * firewall AccessType, the HTTP status returned to two simulated client addresses and three users.
 */
public class FirewallIntegrationTestCase extends ArchetypeServiceTest {

    @Autowired
    private TestPracticeFactory practiceFactory;

    @Autowired
    private TestPatientFactory patientFactory;

    @Autowired
    private TestSchedulingFactory schedulingFactory;

    @Autowired
    private TestUserFactory userFactory;

    @Autowired
    private PluginDAO pluginDAO;

    private int port;

    private User user1;
    private User user2;
    private User user3;

    private InstalledLocalContainer container;
    private TestFirewallBuilder firewallBuilder;

    /**
     * Test servlet plugin endpoint. It answers "Hello Anonymous" without credentials and "Hello
     * <username>" with them.
     */
    private static final String SERVLET_HELLO = "/solnerel/plugins/servlet/test-servlet/hello";
    /**
     * Test REST plugin endpoint, with the same replies as SERVLET_HELLO.
     */
    private static final String REST_HELLO = "/solnerel/rest/test-rest/hello";

    @Before
    public void setUp() throws Exception {
        practiceFactory.newPractice()
                .enablePlugins()
                .locations(practiceFactory.createLocation())
                .build();
        firewallBuilder = new TestFirewallBuilder(getArchetypeService());

        // Plugins must be in the database before startJetty() so the test servlet and REST plugins
        // are deployed.
        installPlugins();

        // Passwords are stored BCrypt-encoded. Requests send the plain text ("password1" etc.), so
        // the literals in the checks must match these.
        PasswordEncoder encoder = new BCryptPasswordEncoder();
        ArchetypeAwareGrantedAuthority createAll = userFactory.createAuthority("create", "*.*");
        ArchetypeAwareGrantedAuthority saveAll = userFactory.createAuthority("save", "*.*");
        // Create and save on every archetype lets the users persist the appointments and clinical
        // notes the booking and note checks create.
        SecurityRole role = userFactory.createRole(createAll, saveAll);

        user1 = userFactory.newUser().connectFromAnywhere(true)
                .password(encoder.encode("password1"))
                .addEmail("foo@bar.com")
                .onlineBooking()
                .addRoles(role)
                .build();
        // user2 may not connect from anywhere. It is the user that ALLOWED_USER restricts to the
        // allowed addresses.
        user2 = userFactory.newUser().connectFromAnywhere(false)
                .password(encoder.encode("password2"))
                .addEmail("bar@foo.com")
                .onlineBooking()
                .addRoles(role)
                .build();
        // user3 must change its password. Every authenticated request it makes is expected to
        // return 401, whatever the firewall mode.
        user3 = userFactory.newUser().connectFromAnywhere(true)
                .changePassword(true)
                .password(encoder.encode("password3"))
                .addEmail("gum@ball.com")
                .onlineBooking()
                .addRoles(role)
                .build();
    }

    @After
    public void tearDown() {
        // container is still null if a test failed before startJetty().
        if (container != null) {
            container.stop();
        }
    }

    @Test
    public void testUnrestrictedAccess() {
        String address1 = "127.0.0.1";
        String address2 = "192.168.1.1";
        // No allowed addresses are needed, because UNRESTRICTED admits every address.
        firewallBuilder.accessType(AccessType.UNRESTRICTED)
                .allowedAddresses()
                .build();

        startJetty();
        checkUnrestrictedAccess(address1, address2, user1, user2, user3);
    }

    @Test
    public void testAllowedOnly() {
        String address1 = "127.0.0.1";
        String address2 = "192.168.1.1";
        // ALLOWED_ONLY admits only the listed addresses, regardless of user.
        firewallBuilder.accessType(AccessType.ALLOWED_ONLY)
                .allowedAddresses(address1)
                .build();
        startJetty();

        checkAllowedOnly(address1, address2, user1, user2, user3);
    }

    @Test
    public void testAllowedUser() {
        String address1 = "127.0.0.1";
        String address2 = "192.168.1.1";
        // ALLOWED_USER lets users who may connect from anywhere in from any address. Other users
        // are limited to the allowed addresses.
        firewallBuilder.accessType(AccessType.ALLOWED_USER)
                .allowedAddresses(address1)
                .enableMultifactorAuthentication(true)
                .build();

        startJetty();
        checkAllowedUser(address1, address2, user1, user2, user3);
    }

    @Test
    public void testOnlineBookingWithUnrestrictedAccess() {
        // Firewall settings are saved before startJetty() so the webapp sees them when it starts.
        firewallBuilder.accessType(AccessType.UNRESTRICTED).build();

        // Each booking gets its own start hour (9 to 13) and is one hour long, e.g. 9 gives
        // 09:00–10:00 tomorrow.
        Booking booking1 = createBooking(9);
        Booking booking2 = createBooking(10);
        Booking booking3 = createBooking(11);
        Booking booking4 = createBooking(12);
        Booking booking5 = createBooking(13);

        startJetty();

        String address1 = "127.0.0.1";
        String address2 = "192.168.1.1";

        // both address1 and address2 should be able to submit bookings from user1 and user2
        checkSubmitBooking(booking1, user1, "password1", address1);
        checkSubmitBooking(booking2, user1, "password1", address2);

        checkSubmitBooking(booking3, user2, "password2", address1);
        checkSubmitBooking(booking4, user2, "password2", address2);

        // user3 requires a change of password, so can't submit bookings
        checkSubmitBookingFails(booking5, user3, "password3", address1);
    }

    @Test
    public void testOnlineBookingWithAllowedOnlyFirewallAccess() {
        String address1 = "127.0.0.1";
        String address2 = "192.168.1.1";
        firewallBuilder.accessType(AccessType.ALLOWED_ONLY).allowedAddresses(address1).build();

        Booking booking1 = createBooking(9);
        Booking booking2 = createBooking(10);
        Booking booking3 = createBooking(11);
        Booking booking4 = createBooking(12);
        Booking booking5 = createBooking(13);

        startJetty();

        // only address1 should be able to submit bookings
        checkSubmitBooking(booking1, user1, "password1", address1);
        checkSubmitBooking(booking2, user2, "password2", address1);
        // user1 may connect from anywhere, but ALLOWED_ONLY still rejects address2. Compare the
        // same case succeeding under ALLOWED_USER.
        checkSubmitBookingFails(booking3, user1, "password1", address2);
        checkSubmitBookingFails(booking4, user2, "password2", address2);
        checkSubmitBookingFails(booking5, user3, "password3", address1);
    }

    @Test
    public void testOnlineBookingWithAllowedUserFirewallAccess() {
        String address1 = "127.0.0.1";
        String address2 = "192.168.1.1";
        firewallBuilder.accessType(AccessType.ALLOWED_USER)
                .allowedAddresses(address1)
                .enableMultifactorAuthentication(true)
                .build();

        Booking booking1 = createBooking(9);
        Booking booking2 = createBooking(10);
        Booking booking3 = createBooking(11);
        Booking booking4 = createBooking(12);
        Booking booking5 = createBooking(13);

        startJetty();
        checkSubmitBooking(booking1, user1, "password1", address1);
        checkSubmitBooking(booking2, user2, "password2", address1);
        // Under ALLOWED_USER a connect-from-anywhere user may submit from an address that is not
        // allowed.
        checkSubmitBooking(booking3, user1, "password1", address2);
        // user2 is not allowed to connect from anywhere, so address2 is rejected.
        checkSubmitBookingFails(booking4, user2, "password2", address2);
        checkSubmitBookingFails(booking5, user3, "password3", address1);
    }

    /**
     * Verifies the correct response codes when access to controlled services is unrestricted, for a set of remote
     * clients.
     *
     * @param address1 the first remote address
     * @param address2 the second remote address
     * @param user1    user1
     * @param user2    user2 that can't connect from anywhere
     * @param user3    user3 requires a change of password
     */
    protected void checkUnrestrictedAccess(String address1, String address2, User user1, User user2, User user3) {
        // address1 and address2 should be able to access the web application and REST web services
        checkGet("/solnerel/login", address1, 200);
        checkGet("/solnerel/login", address2, 200);

        // access password reset views
        checkGet("/solnerel/forgotpassword", address1, 200);
        checkGet("/solnerel/forgotpassword", address2, 200);
        checkGet("/solnerel/resetpassword", address1, 200);
        checkGet("/solnerel/resetpassword", address2, 200);

        // access booking services locations with user1 and user2
        checkGet("/solnerel/ws/booking/v1/locations", address1, user1.getUsername(), "password1", 200);
        checkGet("/solnerel/ws/booking/v2/locations", address1, user1.getUsername(), "password1", 200);
        checkGet("/solnerel/ws/booking/v1/locations", address2, user1.getUsername(), "password1", 200);
        checkGet("/solnerel/ws/booking/v2/locations", address2, user1.getUsername(), "password1", 200);
        // Under UNRESTRICTED, user2's connect-from-anywhere flag is ignored, so address2 succeeds.
        checkGet("/solnerel/ws/booking/v1/locations", address1, user2.getUsername(), "password2", 200);
        checkGet("/solnerel/ws/booking/v2/locations", address1, user2.getUsername(), "password2", 200);
        checkGet("/solnerel/ws/booking/v1/locations", address2, user2.getUsername(), "password2", 200);
        checkGet("/solnerel/ws/booking/v2/locations", address2, user2.getUsername(), "password2", 200);

        // try access with invalid passwords, and verify they fail
        checkGet("/solnerel/ws/booking/v1/locations", address1, user1.getUsername(), "incorrect", 401);
        checkGet("/solnerel/ws/booking/v2/locations", address1, user1.getUsername(), "incorrect", 401);
        checkGet("/solnerel/ws/booking/v1/locations", address2, user1.getUsername(), "incorrect", 401);
        checkGet("/solnerel/ws/booking/v2/locations", address2, user1.getUsername(), "incorrect", 401);

        // try logging in as user3 via booking services. This should fail
        checkGet("/solnerel/ws/booking/v1/locations", address1, user3.getUsername(), "password3", 401);
        checkGet("/solnerel/ws/booking/v2/locations", address1, user3.getUsername(), "password3", 401);
        checkGet("/solnerel/ws/booking/v1/locations", address2, user3.getUsername(), "password3", 401);
        checkGet("/solnerel/ws/booking/v2/locations", address2, user3.getUsername(), "password3", 401);
        checkGet("/solnerel/ws/booking/v1/locations", address1, user3.getUsername(), "incorrect", 401);
        checkGet("/solnerel/ws/booking/v2/locations", address2, user3.getUsername(), "incorrect", 401);

        // WebDAV requires authentication
        checkGet("/solnerel/webdav/12345/67890/foo.odt", address1, 401);
        checkGet("/solnerel/webdav/12345/67890/foo.odt", address2, 401);

        // servlet plugins should be available
        // first verify anonymous access
        checkGet(SERVLET_HELLO, address1, 200, "Hello Anonymous");
        checkGet(SERVLET_HELLO, address2, 200, "Hello Anonymous");

        // check access with credentials
        checkGet(SERVLET_HELLO, address1, user1.getUsername(), "password1", 200, "Hello " + user1.getUsername());
        checkGet(SERVLET_HELLO, address1, user1.getUsername(), "incorrect", 401);
        checkGet(SERVLET_HELLO, address2, user2.getUsername(), "password2", 200, "Hello " + user2.getUsername());
        checkGet(SERVLET_HELLO, address2, user2.getUsername(), "incorrect", 401);

        // check that user3 is prevented, as it requires a change of password
        checkGet(SERVLET_HELLO, address1, user3.getUsername(), "password3", 401);

        // servlet plugins that require SolneRel authorisation should only be available to valid users and fail
        // for incorrect users
        checkServletAddNote(null, null, address1, 401);
        checkServletAddNote(user1, "password1", address1, 201);
        checkServletAddNote(user1, "incorrect", address1, 401);

        // now rest server plugins
        checkGet(REST_HELLO, address1, 200, "Hello Anonymous");
        checkGet(REST_HELLO, address2, 200, "Hello Anonymous");

        // check authorised access with credentials
        checkGet(REST_HELLO, address1, user1.getUsername(), "password1", 200, "Hello " + user1.getUsername());
        checkGet(REST_HELLO, address1, user1.getUsername(), "incorrect", 401);
        checkGet(REST_HELLO, address2, user2.getUsername(), "password2", 200, "Hello " + user2.getUsername());
        checkGet(REST_HELLO, address2, user2.getUsername(), "incorrect", 401);

        // check that user3 is prevented, as it requires a change of password
        checkGet(REST_HELLO, address1, user3.getUsername(), "password3", 401);

        // check access to act.patientClinicalNote
        checkRestAddNote(null, null, address1, 401);
        checkRestAddNote(user1, "password1", address1, 201);
        checkRestAddNote(user1, "incorrect", address1, 401);

    }

    /**
     * Verifies the correct response codes when access to controlled services is allowed, only for a set of remote
     * clients.
     *
     * @param address1 the first remote address
     * @param address2 the second remote address
     * @param user1    user1
     * @param user2    user2 that can't connect from anywhere
     * @param user3    user3 requires a change of password
     */
    protected void checkAllowedOnly(String address1, String address2, User user1, User user2, User user3) {
        // only address1 should be able to access the web application and REST web services
        checkGet("/solnerel/login", address1, 200);
        // Under ALLOWED_ONLY even the anonymous login page is refused to a disallowed address.
        checkGet("/solnerel/login", address2, 401);

        // access password reset views. Only address1 has access
        checkGet("/solnerel/forgotpassword", address1, 200);
        checkGet("/solnerel/forgotpassword", address2, 401);
        checkGet("/solnerel/resetpassword", address1, 200);
        checkGet("/solnerel/resetpassword", address2, 401);

        // only address1 should have access with user1 and user2
        checkGet("/solnerel/ws/booking/v1/locations", address1, user1.getUsername(), "password1", 200);
        checkGet("/solnerel/ws/booking/v2/locations", address1, user1.getUsername(), "password1", 200);
        checkGet("/solnerel/ws/booking/v1/locations", address2, user1.getUsername(), "password1", 401);
        checkGet("/solnerel/ws/booking/v2/locations", address2, user1.getUsername(), "password1", 401);

        checkGet("/solnerel/ws/booking/v1/locations", address1, user2.getUsername(), "password2", 200);
        checkGet("/solnerel/ws/booking/v2/locations", address1, user2.getUsername(), "password2", 200);
        checkGet("/solnerel/ws/booking/v1/locations", address2, user2.getUsername(), "password2", 401);
        checkGet("/solnerel/ws/booking/v2/locations", address2, user2.getUsername(), "password2", 401);

        // verify invalid passwords fail
        checkGet("/solnerel/ws/booking/v1/locations", address1, user1.getUsername(), "incorrect", 401);
        checkGet("/solnerel/ws/booking/v2/locations", address1, user1.getUsername(), "incorrect", 401);
        checkGet("/solnerel/ws/booking/v1/locations", address2, user1.getUsername(), "incorrect", 401);
        checkGet("/solnerel/ws/booking/v2/locations", address2, user1.getUsername(), "incorrect", 401);

        // try logging in with user3 via booking services. This should fail, as user3 requires a change of password
        checkGet("/solnerel/ws/booking/v1/locations", address1, user3.getUsername(), "password3", 401);
        checkGet("/solnerel/ws/booking/v2/locations", address1, user3.getUsername(), "password3", 401);
        checkGet("/solnerel/ws/booking/v1/locations", address2, user3.getUsername(), "password3", 401);
        checkGet("/solnerel/ws/booking/v2/locations", address2, user3.getUsername(), "password3", 401);
        checkGet("/solnerel/ws/booking/v1/locations", address1, user3.getUsername(), "incorrect", 401);
        checkGet("/solnerel/ws/booking/v2/locations", address2, user3.getUsername(), "incorrect", 401);

        // WebDAV requires authentication
        checkGet("/solnerel/webdav/12345/67890/foo.odt", address1, 401);
        checkGet("/solnerel/webdav/12345/67890/foo.odt", address2, 401);

        // servlet plugins should be available
        // first verify anonymous access
        checkGet(SERVLET_HELLO, address1, 200, "Hello Anonymous");
        // The firewall rejects address2 even when no credentials are sent.
        checkGet(SERVLET_HELLO, address2, 401);

        // check authorised access with credentials for user1 and user2
        checkGet(SERVLET_HELLO, address1, user1.getUsername(), "password1", 200, "Hello " + user1.getUsername());
        checkGet(SERVLET_HELLO, address1, user1.getUsername(), "incorrect", 401);
        checkGet(SERVLET_HELLO, address2, user1.getUsername(), "password1", 401);

        checkGet(SERVLET_HELLO, address1, user2.getUsername(), "password2", 200, "Hello " + user2.getUsername());
        checkGet(SERVLET_HELLO, address1, user2.getUsername(), "incorrect", 401);
        checkGet(SERVLET_HELLO, address2, user2.getUsername(), "password2", 401);

        // check that user3 is prevented
        checkGet(SERVLET_HELLO, address1, user3.getUsername(), "password3", 401);
        checkGet(SERVLET_HELLO, address2, user3.getUsername(), "password3", 401);

        // servlet plugins that require SolneRel authorisation should only be available to user1 and user2 and fail
        // for incorrect users
        checkServletAddNote(null, null, address1, 401);
        checkServletAddNote(user1, "password1", address1, 201);
        checkServletAddNote(user1, "incorrect", address1, 401);
        checkServletAddNote(user2, "password2", address1, 201);
        checkServletAddNote(user2, "password2", address2, 401); // address restriction
        checkServletAddNote(user3, "password3", address1, 401); // passwd change required
        checkServletAddNote(user3, "password3", address2, 401); // address restriction

        // now rest server plugins
        checkGet(REST_HELLO, address1, 200, "Hello Anonymous");
        checkGet(REST_HELLO, address1, user1.getUsername(), "password1", 200, "Hello " + user1.getUsername());
        checkGet(REST_HELLO, address1, user1.getUsername(), "incorrect", 401);
        checkGet(REST_HELLO, address2, 401);
        checkGet(REST_HELLO, address2, user2.getUsername(), "password2", 401);
        checkGet(REST_HELLO, address2, user2.getUsername(), "incorrect", 401);

        // verify that user3 access is prevented
        checkGet(REST_HELLO, address1, user3.getUsername(), "password3", 401);
        checkGet(REST_HELLO, address2, user3.getUsername(), "password3", 401);

        // check access to act.patientClinicalNote
        checkRestAddNote(null, null, address1, 401);
        checkRestAddNote(user1, "password1", address1, 201);
        checkRestAddNote(user1, "incorrect", address1, 401);
        checkRestAddNote(user2, "password2", address1, 201);
        checkRestAddNote(user2, "password2", address2, 401); // address restriction
        checkRestAddNote(user3, "password3", address1, 401); // passwd change required
        checkRestAddNote(user3, "password3", address2, 401); // address restriction
    }

    /**
     * Verifies the correct response codes when access to controlled services is allowed, for either users or a set of
     * clients.
     *
     * @param address1 the first remote address
     * @param address2 the second remote address
     * @param user1    user1
     * @param user2    user2 that can't connect from anywhere
     * @param user3    user3 requires a change of password
     */

    protected void checkAllowedUser(String address1, String address2, User user1, User user2, User user3) {
        // both addresses should be able to access the web application and REST web services
        checkGet("/solnerel/login", address1, 200);
        checkGet("/solnerel/login", address2, 200);

        // access password reset
        checkGet("/solnerel/forgotpassword", address1, 200);
        checkGet("/solnerel/forgotpassword", address2, 200);
        checkGet("/solnerel/resetpassword", address1, 200);
        checkGet("/solnerel/resetpassword", address2, 200);

        // access booking services locations with user1 and user2
        checkGet("/solnerel/ws/booking/v1/locations", address1, user1.getUsername(), "password1", 200);
        checkGet("/solnerel/ws/booking/v2/locations", address1, user1.getUsername(), "password1", 200);
        checkGet("/solnerel/ws/booking/v1/locations", address2, user1.getUsername(), "password1", 200);
        checkGet("/solnerel/ws/booking/v2/locations", address2, user1.getUsername(), "password1", 200);
        checkGet("/solnerel/ws/booking/v1/locations", address1, user2.getUsername(), "password2", 200);
        checkGet("/solnerel/ws/booking/v2/locations", address1, user2.getUsername(), "password2", 200);
        // The address check applies only to users who may not connect from anywhere. user1
        // succeeded from address2 above.
        checkGet("/solnerel/ws/booking/v1/locations", address2, user2.getUsername(), "password2", 401);
        checkGet("/solnerel/ws/booking/v2/locations", address2, user2.getUsername(), "password2", 401);

        // try access with invalid passwords, and verify they fail
        checkGet("/solnerel/ws/booking/v1/locations", address1, user1.getUsername(), "incorrect", 401);
        checkGet("/solnerel/ws/booking/v2/locations", address1, user1.getUsername(), "incorrect", 401);
        checkGet("/solnerel/ws/booking/v1/locations", address2, user1.getUsername(), "incorrect", 401);
        checkGet("/solnerel/ws/booking/v2/locations", address2, user1.getUsername(), "incorrect", 401);

        // try logging in as user3 via booking services. This should fail
        checkGet("/solnerel/ws/booking/v1/locations", address1, user3.getUsername(), "password3", 401);
        checkGet("/solnerel/ws/booking/v2/locations", address1, user3.getUsername(), "password3", 401);
        checkGet("/solnerel/ws/booking/v1/locations", address2, user3.getUsername(), "password3", 401);
        checkGet("/solnerel/ws/booking/v2/locations", address2, user3.getUsername(), "password3", 401);
        checkGet("/solnerel/ws/booking/v1/locations", address1, user3.getUsername(), "incorrect", 401);
        checkGet("/solnerel/ws/booking/v2/locations", address2, user3.getUsername(), "incorrect", 401);

        // WebDAV requires authentication, with either address
        checkGet("/solnerel/webdav/12345/67890/foo.odt", address1, 401);
        checkGet("/solnerel/webdav/12345/67890/foo.odt", address2, 401);

        // now servlet plugins should be available
        // first verify anonymous access
        checkGet(SERVLET_HELLO, address1, 200, "Hello Anonymous");
        checkGet(SERVLET_HELLO, address2, 200, "Hello Anonymous");

        // check access with credentials
        checkGet(SERVLET_HELLO, address1, user1.getUsername(), "password1", 200, "Hello " + user1.getUsername());
        checkGet(SERVLET_HELLO, address1, user1.getUsername(), "incorrect", 401);
        // user1 may connect from anywhere, so address2 is accepted.
        checkGet(SERVLET_HELLO, address2, user1.getUsername(), "password1", 200, "Hello " + user1.getUsername());

        checkGet(SERVLET_HELLO, address1, user2.getUsername(), "password2", 200, "Hello " + user2.getUsername());
        checkGet(SERVLET_HELLO, address1, user2.getUsername(), "incorrect", 401);
        checkGet(SERVLET_HELLO, address2, user2.getUsername(), "password2", 401);

        // check that user3 is prevented, as it requires a change of password
        checkGet(SERVLET_HELLO, address1, user3.getUsername(), "password3", 401);
        checkGet(SERVLET_HELLO, address2, user3.getUsername(), "password3", 401);

        // servlet plugins that require SolneRel authorisation should only be available to user1 and user2 and fail
        // for incorrect users
        checkServletAddNote(null, null, address1, 401);

        checkServletAddNote(user1, "password1", address1, 201);
        // user1 may create notes from address2. user2 may not.
        checkServletAddNote(user1, "password1", address2, 201);
        checkServletAddNote(user1, "incorrect", address1, 401);

        checkServletAddNote(user2, "password2", address1, 201);
        checkServletAddNote(user2, "incorrect", address1, 401);
        checkServletAddNote(user2, "password2", address2, 401); // address restriction

        checkServletAddNote(user3, "password3", address1, 401); // passwd change required
        checkServletAddNote(user3, "incorrect", address1, 401);
        checkServletAddNote(user3, "password3", address2, 401); // address restriction

        // now rest server plugins
        checkGet(REST_HELLO, address1, 200, "Hello Anonymous");
        checkGet(REST_HELLO, address2, 200, "Hello Anonymous");

        // check authorised access with credentials
        checkGet(REST_HELLO, address1, user1.getUsername(), "password1", 200, "Hello " + user1.getUsername());
        checkGet(REST_HELLO, address1, user1.getUsername(), "incorrect", 401);
        checkGet(REST_HELLO, address2, user2.getUsername(), "password2", 401);
        checkGet(REST_HELLO, address2, user2.getUsername(), "incorrect", 401);

        // check that user3 is prevented, as it requires a change of password
        checkGet(REST_HELLO, address1, user3.getUsername(), "password3", 401);
        checkGet(REST_HELLO, address2, user3.getUsername(), "password3", 401);

        // check access to act.patientClinicalNote
        checkRestAddNote(null, null, address1, 401);

        checkRestAddNote(user1, "password1", address1, 201);
        checkRestAddNote(user1, "password1", address2, 201);
        checkRestAddNote(user1, "incorrect", address1, 401);

        checkRestAddNote(user2, "password2", address1, 201);
        checkRestAddNote(user2, "incorrect", address1, 401);
        checkRestAddNote(user2, "password2", address2, 401); // address restriction

        checkRestAddNote(user3, "password3", address1, 401); // passwd change required
        checkRestAddNote(user3, "incorrect", address1, 401);
        checkRestAddNote(user3, "password3", address2, 401); // address restriction
    }

    /**
     * Verifies a GET request returns the expected status.
     */
    protected void checkGet(String path, String remoteAddr, int status) {
        // The real connection always comes from localhost, so only the X-Forwarded-For header
        // tells address1 apart from address2. These tests depend on the webapp taking the client
        // address from this header.
        String url = "http://localhost:" + port + path;
        given().header("X-Forwarded-For", remoteAddr)
                .get(url)
                .then()
                .statusCode(status);
    }

    /**
     * Verifies a GET request returns the expected status and response body with no authorization.
     */
    protected void checkGet(String path, String remoteAddr, int status, String body) {
        // Null username and password send the request without credentials.
        checkGet(path, remoteAddr, null, null, status, body);
    }

    /**
     * Verifies a GET request returns the expected status with basic authorization.
     */
    protected void checkGet(String path, String remoteAddr, String username, String password, int status) {
        checkGet(path, remoteAddr, username, password, status, null);
    }

    /**
     * Verifies a GET request returns the expected status with basic authorization, and optional response body.
     * <p/>
     * This compresses whitespace when comparing the response body.
     */
    protected void checkGet(String path, String remoteAddr, String username, String password, int status, String body) {
        String url = "http://localhost:" + port + path;
        RequestSpecification request = given().header("X-Forwarded-For", remoteAddr);
        if (username != null) {
            // Preemptive auth sends the credentials on the first request. The hello endpoints
            // answer anonymous requests with 200, so no 401 challenge would come back, the
            // credentials would never be sent, and the "Hello <user>" body could not be checked.
            request = request.auth().preemptive().basic(username, password);
        }
        ValidatableResponse response = request.get(url).then().statusCode(status);
        // A null body skips the body check, so only the status is verified.
        if (body != null) {
            // Whitespace is compressed on both sides, so extra spaces or line breaks in the
            // response don't fail the match.
            response.body(equalToCompressingWhiteSpace(body));
        }
    }

    /**
     * Starts jetty with the SolneRel webapp.
     */
    protected void startJetty() {
        // Starts without extra JVM arguments.
        startJetty(null);
    }

    /**
     * Starts jetty with the SolneRel webapp and waits for a debugger connection.
     */
    protected void startJettyDebug() {
        // The arguments are newline-separated. suspend=y makes the Jetty JVM wait until a debugger
        // attaches on the solnerel_dev2 shared-memory address.
        String jvmArgs = "-Xdebug" +
                         "\n" + "-Xrunjdwp:transport=dt_shmem,server=y,suspend=y,address=solnerel_dev2" +
                         "\n" + "-Xnoagent" +
                         "\n" + "-Djava.compiler=NONE";
        startJetty(jvmArgs);
    }

    /**
     * Starts jetty with the SolneRel webapp.
     *
     * @param jvmArgs the JVM arguments. May be {@code null}
     */
    protected void startJetty(String jvmArgs) {
        // An existing local configuration uses the Jetty installation already in target/jetty.
        // Both paths are absolute but resolved against the working directory.
        LocalConfiguration configuration = new Jetty9xExistingLocalConfiguration(getPath("target/jetty"));
        configuration.addDeployable(new WAR(getPath("target/solnerel.war")));
        configuration.setProperty("cargo.logging", LoggingLevel.HIGH.getLevel());
        if (jvmArgs != null) {
            configuration.setProperty("cargo.jvmargs", jvmArgs);
        }
        container = new Jetty9xInstalledLocalContainer(configuration);
        container.setHome(getPath("target/jetty"));
        // Container output goes to target/cargo.log, which is useful when startup fails.
        container.setOutput("target/cargo.log");
        Map<String, String> properties = new HashMap<>();

        // pass on the encryption key and db
        properties.put("solnerel.key", System.getProperty("solnerel.key"));
        properties.put("db.url", System.getProperty("db.url"));

        // set catalina.base to the current directory
        properties.put("catalina.base", ".");

        container.setSystemProperties(properties);
        container.start();
        // The servlet port is read back from the configuration after start. If the property is
        // absent, parseInt throws.
        port = Integer.parseInt(container.getConfiguration().getPropertyValue("cargo.servlet.port"));
        System.out.println("Jetty listening on port " + port);
    }

    private void checkSubmitBooking(Booking booking, User user, String password, String address) {
        ClientConfig config = new ClientConfig()
                .register(JacksonFeature.class)
                .register(basic(user.getUsername(), password))
                .register(new ErrorResponseFilter());
        // A new client for each call carries this user's credentials, and is closed after the
        // call, even when it fails. The Jackson feature serialises the Booking to JSON.
        Client client = ClientBuilder.newClient(config);
        WebTarget target = client.target("http://localhost:" + port + "/solnerel/ws/booking/v2/bookings");
        String response;
        try {
            response = target.request().header("X-Forwarded-For", address)
                    .post(Entity.entity(booking, MediaType.APPLICATION_JSON_TYPE), String.class);
        } finally {
            client.close();
        }
        assertNotNull(response);
        String[] tokens = response.split(":");
        // The response must be "<id>:<second token>", exactly two tokens. A value with no colon,
        // or more than one, fails this assertion.
        assertEquals(2, tokens.length);  // the first token is the appointment id

        // An unparseable id becomes -1. The lookup then finds nothing and assertNotNull fails
        // rather than a parse exception being thrown.
        long id = NumberUtils.toLong(tokens[0], -1);
        Act act = getArchetypeService().get("act.customerAppointment", id, Act.class);
        assertNotNull(act);
        // The appointment must be attributed to the user who authenticated, not just accepted.
        assertEquals(user.getObjectReference(), act.getCreatedBy());
    }

    private void checkSubmitBookingFails(Booking booking, User user, String password, String address) {
        try {
            checkSubmitBooking(booking, user, password, address);
            fail("Expected checkSubmitBooking() to fail");
        } catch (NotAuthorizedException expected) {
            // JAX-RS maps a 401 response to NotAuthorizedException. Any other error status raises
            // a different exception that escapes this catch and fails the test.
            assertEquals("HTTP 401 Unauthorized", expected.getMessage());
        }
    }

    private Booking createBooking(int startHour) {
        // Every booking gets a fresh location, appointment type and schedule, each flagged for
        // online booking, so bookings share no schedule.
        Party location = practiceFactory.newLocation().onlineBooking().build();
        org.solnerel.component.model.entity.Entity appointmentType = schedulingFactory.newAppointmentType()
                .onlineBooking().build();
        org.solnerel.component.model.entity.Entity schedule = schedulingFactory.newSchedule()
                .location(location)
                .appointmentTypes(appointmentType)
                .onlineBooking().build();
        Booking booking = new Booking();
        booking.setLocation(location.getId());
        booking.setSchedule(schedule.getId());
        // The booking's user is a newly created clinician, not the user submitting the booking.
        booking.setUser(userFactory.createClinician().getId());
        booking.setAppointmentType(appointmentType.getId());
        // Tomorrow keeps the appointment in the future whenever the test runs.
        Date date = DateRules.getTomorrow();
        booking.setStart(DateRules.getDate(date, startHour, DateUnits.HOURS));
        booking.setEnd(DateRules.getDate(date, startHour + 1, DateUnits.HOURS));
        booking.setTitle("Ms");
        booking.setFirstName("Foo");
        booking.setLastName("Bar");
        booking.setEmail("foo@bar.com");
        booking.setMobile("0412345678");
        booking.setPatientName("Fido");
        return booking;
    }

    private void checkServletAddNote(User user, String password, String address, int status) {
        // A new patient for each call keeps every note on its own patient.
        Party patient = patientFactory.createPatient();
        String url = "http://localhost:" + port + "/solnerel/plugins/servlet/test-servlet/patients/"
                     + patient.getId() + "/notes?note=test";
        // A null user sends no Authorization header.
        RequestSpecification request = given().header("X-Forwarded-For", address);
        if (user != null) {
            request = request.auth().preemptive().basic(user.getUsername(), password);
        }
        checkNote(user, request, url, status);
    }

    private void checkRestAddNote(User user, String password, String address, int status) {
        Party patient = patientFactory.createPatient();
        String url = "http://localhost:" + port + "/solnerel/rest/test-rest/patients/"
                     + patient.getId() + "/notes?note=test";
        RequestSpecification request = given().header("X-Forwarded-For", address)
                .header("Content-Type", "application/json");
        if (user != null) {
            request = request.auth().preemptive().basic(user.getUsername(), password);
        }
        checkNote(user, request, url, status);
    }

    private void checkNote(User user, RequestSpecification request, String url, int status) {
        // Only a 201 response is inspected further. For other statuses the status match is the
        // whole check.
        ValidatableResponse response = request.post(url).then().statusCode(status);
        if (status == 201) {
            // A 201 body holds only the new note id as text. Trimming drops surrounding
            // whitespace, such as a trailing newline, before parsing.
            long noteId = Long.parseLong(StringUtils.trim(response.extract().body().asString()));
            Act note = getArchetypeService().get("act.patientClinicalNote", noteId, Act.class);
            assertNotNull(note);
            // A 201 for an anonymous request would mean the note was created without
            // authentication, so it fails here.
            assertNotNull(user);
            // The note must be recorded as created by the authenticated user.
            assertEquals(user.getObjectReference(), note.getCreatedBy());
        }
    }

    /**
     * Resolves relative to the working directory, so tests must run from the module root.
     */
    private String getPath(String path) {
        return new File(path).getAbsolutePath();
    }

    private void installPlugins() throws Exception {
        // Removing every existing plugin first stops plugins left over from earlier runs from
        // being deployed alongside the test ones.
        Iterator<Plugin> plugins = pluginDAO.getPlugins();
        while (plugins.hasNext()) {
            pluginDAO.remove(plugins.next().getKey());
        }
        installPlugin("org.solnerel.solnerel-test-rest-plugin", "solnerel-test-rest-plugin.jar");
        installPlugin("org.solnerel.solnerel-test-servlet-plugin", "solnerel-test-servlet-plugin.jar");
    }

    private void installPlugin(String key, String name) throws Exception {
        String path = "target/plugins/" + name;
        // The jars are read from target/plugins relative to the working directory. A missing jar
        // throws FileNotFoundException and fails setUp.
        try (FileInputStream file = new FileInputStream(path)) {
            pluginDAO.save(key, name, file);
        }
    }
}
