package org.solnerel.web.security.login;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.MimeMessage;

import org.solnerel.component.business.service.archetype.ArchetypeService;
import org.solnerel.component.model.user.User;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;

/**
 * Resets passwords with codes that are emailed to the users.
 * <p/>
 * The mail server is named by the {@code mail.smtp.host} and {@code mail.smtp.port} system properties.
 */
public class PasswordResetService {

    /** The number of tries after which a code is dropped. */
    static final int MAX_ATTEMPTS = 3;

    /** The archetype service. */
    private final ArchetypeService service;

    /** The outstanding codes, keyed on their identifiers. */
    private final Map<String, ResetCode> codes = new ConcurrentHashMap<>();

    /** Constructs a {@link PasswordResetService}. */
    public PasswordResetService(ArchetypeService service) {
        this.service = service;
    }

    /**
     * Emails a reset code to the active user with an email address.
     *
     * @param email the email address
     * @return the identifier of the code, or {@code null} if no active user has the address
     * @throws MessagingException if the email cannot be sent
     */
    public String sendCode(String email) throws MessagingException {
        User user = service.getActive(User.ARCHETYPE, User.class).stream()
                .filter(candidate -> email.equalsIgnoreCase(candidate.getEmail()))
                .findFirst().orElse(null);
        if (user == null) {
            return null;
        }
        ResetCode code = new ResetCode(user);
        MimeMessage message = new MimeMessage(Session.getInstance(System.getProperties()));
        message.setFrom();
        message.setRecipients(Message.RecipientType.TO, email);
        message.setSubject("SolneRel password reset");
        message.setText("Your password reset code is " + code.getCode());
        Transport.send(message);
        codes.put(code.getId(), code);
        return code.getId();
    }

    /**
     * Sets a user's password, if a code is right. Every try counts; after {@link #MAX_ATTEMPTS} the
     * code is dropped.
     *
     * @param id       the code identifier
     * @param code     the code
     * @param password the new password
     * @return {@code true} if the password was set, {@code false} if the code is wrong or unknown
     */
    public boolean reset(String id, String code, String password) {
        ResetCode reset = id != null ? codes.get(id) : null;
        if (reset == null) {
            return false;
        }
        int attempts = reset.incAttempts();
        boolean valid = attempts <= MAX_ATTEMPTS && reset.getCode().equals(code);
        if (valid || attempts >= MAX_ATTEMPTS) {
            codes.remove(id);
        }
        if (valid) {
            User user = service.get(User.ARCHETYPE, reset.getUserId(), User.class);
            user.setPassword(new BCryptPasswordEncoder().encode(password));
            user.setChangePassword(false);
            service.save(user);
        }
        return valid;
    }
}
