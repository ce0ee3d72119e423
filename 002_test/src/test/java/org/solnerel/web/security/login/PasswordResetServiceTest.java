/*
 * Runs a password reset end to end against a GreenMail SMTP server. The test creates a user who
 * has an email address and change-password set, then asks PasswordResetService to mail a code. It
 * reads the code back from the delivered message and passes it to reset. It checks a wrong code,
 * the right code, reuse of a used code, and the right code after too many wrong tries.
 */
package org.solnerel.web.security.login;

import java.util.UUID;

import com.icegreen.greenmail.junit.GreenMailRule;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;
import org.junit.Rule;
import org.junit.Test;
import org.solnerel.archetype.test.ArchetypeServiceTest;
import org.solnerel.archetype.test.builder.user.TestUserFactory;
import org.solnerel.component.model.user.User;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Tests the {@link PasswordResetService}.
 */
public class PasswordResetServiceTest extends ArchetypeServiceTest {

    @Rule
    public final GreenMailRule mail = new GreenMailRule(ServerSetupTest.SMTP);

    @Autowired
    private TestUserFactory userFactory;

    /**
     * Verifies that the emailed code sets a new password and clears change-password, that a wrong code
     * doesn't, and that the code is dropped once used or after {@link PasswordResetService#MAX_ATTEMPTS} tries.
     */
    @Test
    public void testResetByEmailedCode() throws Exception {
        // Points mail.smtp host and port at the rule's test SMTP port, so that mail sent by the
        // service can be read back through mail.
        System.setProperty("mail.smtp.host", "localhost");
        System.setProperty("mail.smtp.port", String.valueOf(ServerSetupTest.SMTP.getPort()));
        String email = UUID.randomUUID() + "@localhost";
        User user = userFactory.newUser().changePassword(true).addEmail(email).build();
        PasswordResetService service = new PasswordResetService(getArchetypeService());
        // An address with no user gives a null id, and the message at index 0 below is the one for
        // the real address.
        assertNull(service.sendCode("nobody@localhost"));

        String id = service.sendCode(email);
        // Keeps only the digits of the message body, so this relies on the code being the only
        // digits in the body.
        String code = GreenMailUtil.getBody(mail.getReceivedMessages()[0]).replaceAll("\\D", "");
        assertFalse(service.reset(id, "wrong", "secret"));
        assertTrue(service.reset(id, code, "secret"));
        user = getArchetypeService().get(User.ARCHETYPE, user.getId(), User.class);
        assertTrue(new BCryptPasswordEncoder().matches("secret", user.getPassword()));
        assertTrue(user.isCredentialsNonExpired());
        assertFalse(service.reset(id, code, "again"));

        id = service.sendCode(email);
        // Index 1, because the message received earlier in this test stays in the rule's store.
        code = GreenMailUtil.getBody(mail.getReceivedMessages()[1]).replaceAll("\\D", "");
        for (int i = 0; i < PasswordResetService.MAX_ATTEMPTS; i++) {
            assertFalse(service.reset(id, "wrong", "other"));
        }
        assertFalse(service.reset(id, code, "other"));
    }
}
