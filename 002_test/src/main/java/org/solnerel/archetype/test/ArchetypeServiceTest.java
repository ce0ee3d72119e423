package org.solnerel.archetype.test;

import org.junit.runner.RunWith;
import org.solnerel.archetype.test.builder.patient.TestPatientFactory;
import org.solnerel.archetype.test.builder.practice.TestPracticeFactory;
import org.solnerel.archetype.test.builder.scheduling.TestSchedulingFactory;
import org.solnerel.archetype.test.builder.user.TestUserFactory;
import org.solnerel.component.business.service.ServiceConfig;
import org.solnerel.component.business.service.archetype.ArchetypeService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;

/**
 * Base class for tests of the archetype service, on the database named by the {@code db.url} system
 * property. The test factories may be autowired.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration(classes = {ServiceConfig.class, TestPracticeFactory.class, TestPatientFactory.class,
                                 TestSchedulingFactory.class, TestUserFactory.class})
public abstract class ArchetypeServiceTest {

    /** The archetype service. */
    @Autowired
    private ArchetypeService service;

    /** Returns the archetype service. */
    protected ArchetypeService getArchetypeService() {
        return service;
    }
}
