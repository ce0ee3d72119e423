package org.solnerel.component.business.domain.im.security;

import java.io.Serializable;
import java.util.List;

/** A role, granting its authorities to the users that have it. */
public class SecurityRole implements Serializable {

    /** The authorities. */
    private final List<ArchetypeAwareGrantedAuthority> authorities;

    /** Constructs a {@link SecurityRole}. */
    public SecurityRole(List<ArchetypeAwareGrantedAuthority> authorities) {
        this.authorities = authorities;
    }

    /** Returns the authorities. */
    public List<ArchetypeAwareGrantedAuthority> getAuthorities() {
        return authorities;
    }
}
