package org.solnerel.component.model.user;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.solnerel.component.business.domain.im.security.ArchetypeAwareGrantedAuthority;
import org.solnerel.component.business.domain.im.security.SecurityRole;
import org.solnerel.component.model.entity.Entity;
import org.springframework.security.core.userdetails.UserDetails;

/** A user that may log in. The login name is the object's name. */
public class User extends Entity implements UserDetails {

    /** The user archetype. */
    public static final String ARCHETYPE = "security.user";

    /** The BCrypt encoded password. */
    private String password;

    /**
     * The email address. May be {@code null}.
     */
    private String email;

    /** Determines if the user may connect from any address when the firewall restricts users. */
    private boolean connectFromAnywhere;

    /** Determines if the user must change the password before logging in. */
    private boolean changePassword;

    /** Determines if the user may submit online bookings. */
    private boolean onlineBooking;

    /** The roles. */
    private final List<SecurityRole> roles = new ArrayList<>();

    /** Returns the login name. */
    @Override
    public String getUsername() {
        return getName();
    }

    /** Returns the BCrypt encoded password. */
    @Override
    public String getPassword() {
        return password;
    }

    /** Sets the password. */
    public void setPassword(String password) {
        this.password = password;
    }

    /** Returns the email address. */
    public String getEmail() {
        return email;
    }

    /** Sets the email address. */
    public void setEmail(String email) {
        this.email = email;
    }

    /** Determines if the user may connect from any address when the firewall restricts users. */
    public boolean canConnectFromAnywhere() {
        return connectFromAnywhere;
    }

    /** Determines if the user may connect from any address when the firewall restricts users. */
    public void setConnectFromAnywhere(boolean connectFromAnywhere) {
        this.connectFromAnywhere = connectFromAnywhere;
    }

    /** Determines if the user must change the password before logging in. */
    public void setChangePassword(boolean changePassword) {
        this.changePassword = changePassword;
    }

    /** Determines if the user may submit online bookings. */
    public boolean isOnlineBooking() {
        return onlineBooking;
    }

    /** Determines if the user may submit online bookings. */
    public void setOnlineBooking(boolean onlineBooking) {
        this.onlineBooking = onlineBooking;
    }

    /** Adds a role. */
    public void addRole(SecurityRole role) {
        roles.add(role);
    }

    /** Returns the authorities of the user's roles. */
    @Override
    public Collection<ArchetypeAwareGrantedAuthority> getAuthorities() {
        List<ArchetypeAwareGrantedAuthority> result = new ArrayList<>();
        roles.forEach(role -> result.addAll(role.getAuthorities()));
        return result;
    }

    /** Determines if the account has expired. Accounts don't expire. */
    @Override
    public boolean isAccountNonExpired() {
        return true;
    }

    /** Determines if the account is locked. Accounts aren't locked. */
    @Override
    public boolean isAccountNonLocked() {
        return true;
    }

    /**
     * Determines if the credentials are current. A user that must change the password has expired
     * credentials, so logins with it are refused.
     *
     * @return {@code true} if the password need not be changed
     */
    @Override
    public boolean isCredentialsNonExpired() {
        return !changePassword;
    }

    /** Determines if the user is enabled. */
    @Override
    public boolean isEnabled() {
        return isActive();
    }
}
