package org.solnerel.archetype.test.builder.practice;

import java.util.Arrays;

import org.solnerel.archetype.test.builder.TestEntityBuilder;
import org.solnerel.component.business.service.archetype.ArchetypeService;
import org.solnerel.component.model.object.IMObject;
import org.solnerel.component.model.party.Party;

/** Creates the practice and its locations. */
public class TestPracticeFactory {

    /** The archetype service. */
    private final ArchetypeService service;

    /** Constructs a {@link TestPracticeFactory}. */
    public TestPracticeFactory(ArchetypeService service) {
        this.service = service;
    }

    /** Returns a builder for the practice. There is one practice: the builder updates it, or creates it if absent. */
    public TestPracticeBuilder newPractice() {
        return new TestPracticeBuilder(service);
    }

    /** Returns a builder for a new location. */
    public TestEntityBuilder<Party> newLocation() {
        Party location = service.create("party.organisationLocation", Party.class);
        location.setName("Location " + System.nanoTime());
        return new TestEntityBuilder<>(service, location);
    }

    /** Creates and saves a location. */
    public Party createLocation() {
        return newLocation().build();
    }

    /**
     * Builds the practice, updating it or creating it if absent. Plugins are disabled unless
     * {@link #enablePlugins()} is called.
     */
    public static class TestPracticeBuilder extends TestEntityBuilder<Party> {

        /** Constructs a {@link TestPracticeBuilder}. */
        public TestPracticeBuilder(ArchetypeService service) {
            super(service, service.getActive("party.organisationPractice", Party.class).stream().findFirst()
                    .orElseGet(() -> service.create("party.organisationPractice", Party.class)));
            object.setDetail("enablePlugins", false);
        }

        /** Enables plugins. */
        public TestPracticeBuilder enablePlugins() {
            object.setDetail("enablePlugins", true);
            return this;
        }

        /** Sets the practice locations. */
        public TestPracticeBuilder locations(Party... locations) {
            object.setDetail("locations", Arrays.stream(locations).map(IMObject::getObjectReference).toList());
            return this;
        }
    }
}
