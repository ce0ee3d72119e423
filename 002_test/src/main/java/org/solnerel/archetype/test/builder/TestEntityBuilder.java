package org.solnerel.archetype.test.builder;

import org.solnerel.component.business.service.archetype.ArchetypeService;
import org.solnerel.component.model.entity.Entity;

/**
 * Builds and saves an entity.
 *
 * @param <T> the entity type
 */
public class TestEntityBuilder<T extends Entity> {

    /** The archetype service. */
    protected final ArchetypeService service;

    /** The entity being built. */
    protected final T object;

    /** Constructs a {@link TestEntityBuilder}. */
    public TestEntityBuilder(ArchetypeService service, T object) {
        this.service = service;
        this.object = object;
    }

    /** Makes the entity available for online booking. */
    public TestEntityBuilder<T> onlineBooking() {
        object.setDetail("onlineBooking", true);
        return this;
    }

    /** Saves the entity. */
    public T build() {
        service.save(object);
        return object;
    }
}
