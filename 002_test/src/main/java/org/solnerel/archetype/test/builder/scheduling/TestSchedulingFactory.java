package org.solnerel.archetype.test.builder.scheduling;

import java.util.Arrays;

import org.solnerel.archetype.test.builder.TestEntityBuilder;
import org.solnerel.component.business.service.archetype.ArchetypeService;
import org.solnerel.component.model.entity.Entity;
import org.solnerel.component.model.object.IMObject;
import org.solnerel.component.model.party.Party;

/** Creates schedules and appointment types. */
public class TestSchedulingFactory {

    /** The archetype service. */
    private final ArchetypeService service;

    /** Constructs a {@link TestSchedulingFactory}. */
    public TestSchedulingFactory(ArchetypeService service) {
        this.service = service;
    }

    /** Returns a builder for a new appointment type. */
    public TestEntityBuilder<Entity> newAppointmentType() {
        return new TestEntityBuilder<>(service, service.create("entity.appointmentType", Entity.class));
    }

    /** Returns a builder for a new schedule. */
    public TestScheduleBuilder newSchedule() {
        return new TestScheduleBuilder(service);
    }

    /** Builds a schedule. */
    public static class TestScheduleBuilder extends TestEntityBuilder<Entity> {

        /** Constructs a {@link TestScheduleBuilder}. */
        public TestScheduleBuilder(ArchetypeService service) {
            super(service, service.create("entity.organisationSchedule", Entity.class));
        }

        /** Sets the location of the schedule. */
        public TestScheduleBuilder location(Party location) {
            object.setDetail("location", location.getObjectReference());
            return this;
        }

        /** Sets the appointment types that the schedule offers. */
        public TestScheduleBuilder appointmentTypes(Entity... appointmentTypes) {
            object.setDetail("appointmentTypes",
                             Arrays.stream(appointmentTypes).map(IMObject::getObjectReference).toList());
            return this;
        }
    }
}
