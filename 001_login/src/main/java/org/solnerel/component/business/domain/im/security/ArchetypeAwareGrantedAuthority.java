package org.solnerel.component.business.domain.im.security;

import org.springframework.security.core.GrantedAuthority;

/** An authority to invoke an archetype service method on the archetypes that match a pattern. */
public class ArchetypeAwareGrantedAuthority implements GrantedAuthority {

    /**
     * The archetype service method, e.g. {@code create} or {@code save}.
     */
    private final String method;

    /**
     * The archetype pattern, where {@code *} matches any text, e.g. {@code act.*}.
     */
    private final String archetype;

    /** Constructs an {@link ArchetypeAwareGrantedAuthority}. */
    public ArchetypeAwareGrantedAuthority(String method, String archetype) {
        this.method = method;
        this.archetype = archetype;
    }

    /**
     * Determines if this grants a method on an archetype.
     *
     * @param method    the archetype service method
     * @param archetype the archetype
     * @return {@code true} if the method and archetype match
     */
    public boolean grants(String method, String archetype) {
        // Quote the pattern's text so only '*' is special; '.' must match itself.
        String regex = ("\\Q" + this.archetype + "\\E").replace("*", "\\E.*\\Q");
        return this.method.equals(method) && archetype.matches(regex);
    }

    /** Returns the authority as text. */
    @Override
    public String getAuthority() {
        return method + ":" + archetype;
    }
}
