package org.solnerel.archetype.test.builder.patient;

import org.solnerel.component.business.service.archetype.ArchetypeService;
import org.solnerel.component.model.party.Party;

/** Creates patients. */
public class TestPatientFactory {

    /** The archetype service. */
    private final ArchetypeService service;

    /** Constructs a {@link TestPatientFactory}. */
    public TestPatientFactory(ArchetypeService service) {
        this.service = service;
    }

    /** Creates and saves a patient. */
    public Party createPatient() {
        Party patient = service.create("party.patientpet", Party.class);
        patient.setName("Fido");
        service.save(patient);
        return patient;
    }
}
