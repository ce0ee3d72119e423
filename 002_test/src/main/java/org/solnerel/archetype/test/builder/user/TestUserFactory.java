package org.solnerel.archetype.test.builder.user;

import java.util.List;
import java.util.UUID;

import org.solnerel.archetype.test.builder.TestEntityBuilder;
import org.solnerel.component.business.domain.im.security.ArchetypeAwareGrantedAuthority;
import org.solnerel.component.business.domain.im.security.SecurityRole;
import org.solnerel.component.business.service.archetype.ArchetypeService;
import org.solnerel.component.model.user.User;

/** Creates users, roles and authorities. */
public class TestUserFactory {

    /** The archetype service. */
    private final ArchetypeService service;

    /** Constructs a {@link TestUserFactory}. */
    public TestUserFactory(ArchetypeService service) {
        this.service = service;
    }

    /** Creates an authority. */
    public ArchetypeAwareGrantedAuthority createAuthority(String method, String archetype) {
        return new ArchetypeAwareGrantedAuthority(method, archetype);
    }

    /** Creates a role. */
    public SecurityRole createRole(ArchetypeAwareGrantedAuthority... authorities) {
        return new SecurityRole(List.of(authorities));
    }

    /** Returns a builder for a new user with a unique login name. */
    public TestUserBuilder newUser() {
        return new TestUserBuilder(service);
    }

    /** Creates and saves a clinician. */
    public User createClinician() {
        return newUser().build();
    }

    /** Builds a user with a unique login name. */
    public static class TestUserBuilder extends TestEntityBuilder<User> {

        /** Constructs a {@link TestUserBuilder}. */
        public TestUserBuilder(ArchetypeService service) {
            super(service, service.create(User.ARCHETYPE, User.class));
            // Unique, as the database outlives a test run.
            object.setName("user-" + UUID.randomUUID());
        }

        /** Determines if the user may connect from anywhere. */
        public TestUserBuilder connectFromAnywhere(boolean connectFromAnywhere) {
            object.setConnectFromAnywhere(connectFromAnywhere);
            return this;
        }

        /** Determines if the user must change the password. */
        public TestUserBuilder changePassword(boolean changePassword) {
            object.setChangePassword(changePassword);
            return this;
        }

        /** Sets the password. */
        public TestUserBuilder password(String password) {
            object.setPassword(password);
            return this;
        }

        /** Sets the email address. */
        public TestUserBuilder addEmail(String email) {
            object.setEmail(email);
            return this;
        }

        /** Flags the user for online booking. */
        @Override
        public TestUserBuilder onlineBooking() {
            object.setOnlineBooking(true);
            return this;
        }

        /** Adds roles. */
        public TestUserBuilder addRoles(SecurityRole... roles) {
            for (SecurityRole role : roles) {
                object.addRole(role);
            }
            return this;
        }
    }
}
