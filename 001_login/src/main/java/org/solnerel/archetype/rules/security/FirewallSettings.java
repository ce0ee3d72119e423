package org.solnerel.archetype.rules.security;

import java.util.List;

import org.solnerel.component.business.service.archetype.ArchetypeService;
import org.solnerel.component.model.entity.Entity;

/** The firewall settings, kept in one settings object. Without one, access is unrestricted. */
public class FirewallSettings {

    /** The firewall settings archetype. */
    public static final String ARCHETYPE = "entity.globalSettingsFirewall";

    /**
     * The {@link AccessType} detail.
     */
    public static final String ACCESS_TYPE = "accessType";

    /** The allowed addresses detail, a list of strings. */
    public static final String ALLOWED_ADDRESSES = "allowedAddresses";

    /** The multifactor authentication flag detail. */
    public static final String MULTIFACTOR_AUTHENTICATION = "enableMultifactorAuthentication";

    /** Determines which clients the firewall admits. */
    public enum AccessType {
        /** All addresses are admitted. */
        UNRESTRICTED,
        /** Only the allowed addresses are admitted. */
        ALLOWED_ONLY,
        /**
         * Anonymous requests and users that may connect from anywhere are admitted from any address,
         * other users only from the allowed addresses.
         */
        ALLOWED_USER
    }

    /**
     * The settings object. May be {@code null}.
     */
    private final Entity settings;

    /** Constructs a {@link FirewallSettings}, reading the current settings. */
    public FirewallSettings(ArchetypeService service) {
        settings = service.getActive(ARCHETYPE, Entity.class).stream().findFirst().orElse(null);
    }

    /** Returns the access type. */
    public AccessType getAccessType() {
        Object type = settings != null ? settings.getDetail(ACCESS_TYPE) : null;
        return type != null ? (AccessType) type : AccessType.UNRESTRICTED;
    }

    /** Determines if an address is one of the allowed addresses. */
    public boolean isAllowed(String address) {
        Object addresses = settings != null ? settings.getDetail(ALLOWED_ADDRESSES) : null;
        return addresses != null && ((List<?>) addresses).contains(address);
    }
}
