package org.solnerel.web.security.login;

import java.security.SecureRandom;
import java.util.Random;
import java.util.UUID;

import org.solnerel.component.model.user.User;

/**
 * Password reset code.
 */
class ResetCode {

    /**
     * The unique reset identifier.
     */
    private final String id = UUID.randomUUID().toString();

    /**
     * The six digit reset code.
     */
    private final String code;

    /**
     * The user identifier that this code is for.
     */
    private final long userId;

    /**
     * The number of attempts.
     */
    private int attempts;

    /**
     * The random number generator.
     */
    private static final Random random = new SecureRandom();


    /**
     * Constructs a {@link ResetCode}.
     *
     * @param user the user
     */
    public ResetCode(User user) {
        this(user.getId());
    }

    /**
     * Constructs a {@link ResetCode}.
     *
     * @param userId the user identifier
     */
    public ResetCode(long userId) {
        // Uniform over 0 to 999999, drawn from the shared SecureRandom.
        int number = random.nextInt(1000000);
        // Zero-pads so every code is exactly six characters, e.g. 42 becomes "000042"; leading
        // zeros would otherwise be dropped.
        code = String.format("%06d", number);
        this.userId = userId;
    }

    /**
     * Returns the unique identifier for the reset code.
     *
     * @return the identifier
     */
    public String getId() {
        return id;
    }

    /**
     * Returns the reset code.
     *
     * @return the reset code
     */
    public String getCode() {
        return code;
    }

    /**
     * Returns the identifier of the user the code is for.
     *
     * @return the user identifier
     */
    public long getUserId() {
        return userId;
    }

    /**
     * Increments and returns the number of attempts.
     *
     * @return the number of attempts
     */
    public synchronized int incAttempts() {
        // Pre-increments under the lock, so the first attempt returns 1 and concurrent callers
        // never get the same count.
        return ++attempts;
    }

}
