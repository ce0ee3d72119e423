package org.solnerel.archetype.test.builder.security;

import java.util.List;

import org.solnerel.archetype.rules.security.FirewallSettings;
import org.solnerel.archetype.rules.security.FirewallSettings.AccessType;
import org.solnerel.archetype.test.builder.TestEntityBuilder;
import org.solnerel.component.business.service.archetype.ArchetypeService;
import org.solnerel.component.model.entity.Entity;

/** Builds the firewall settings, updating them or creating them if absent. */
public class TestFirewallBuilder extends TestEntityBuilder<Entity> {

    /** Constructs a {@link TestFirewallBuilder}. */
    public TestFirewallBuilder(ArchetypeService service) {
        super(service, service.getActive(FirewallSettings.ARCHETYPE, Entity.class).stream().findFirst()
                .orElseGet(() -> service.create(FirewallSettings.ARCHETYPE, Entity.class)));
    }

    /** Sets the access type. */
    public TestFirewallBuilder accessType(AccessType accessType) {
        object.setDetail(FirewallSettings.ACCESS_TYPE, accessType);
        return this;
    }

    /** Sets the allowed addresses. */
    public TestFirewallBuilder allowedAddresses(String... addresses) {
        object.setDetail(FirewallSettings.ALLOWED_ADDRESSES, List.of(addresses));
        return this;
    }

    /** Determines if multifactor authentication is enabled. */
    public TestFirewallBuilder enableMultifactorAuthentication(boolean enable) {
        object.setDetail(FirewallSettings.MULTIFACTOR_AUTHENTICATION, enable);
        return this;
    }
}
