package org.solnerel.web.test.plugin;

import java.security.Principal;

import javax.servlet.ServletContext;

import org.solnerel.component.business.service.archetype.ArchetypeService;
import org.solnerel.component.model.act.Act;
import org.solnerel.component.model.party.Party;
import org.springframework.web.context.support.WebApplicationContextUtils;

/** What the servlet and REST test plugins do. Each plugin jar holds a copy of this class. */
public class TestPlugins {

    /** Greets a user. */
    public static String hello(Principal principal) {
        return "Hello " + (principal != null ? principal.getName() : "Anonymous");
    }

    /**
     * Saves a clinical note for a patient, through the web application's archetype service.
     *
     * @param context   the servlet context
     * @param patientId the patient identifier
     * @param note      the note
     * @return the note identifier, or {@code null} if the patient doesn't exist
     */
    public static Long addNote(ServletContext context, long patientId, String note) {
        ArchetypeService service = WebApplicationContextUtils.getRequiredWebApplicationContext(context)
                .getBean(ArchetypeService.class);
        Party patient = service.get("party.patientpet", patientId, Party.class);
        if (patient == null) {
            return null;
        }
        Act act = service.create("act.patientClinicalNote", Act.class);
        act.setDetail("patient", patient.getObjectReference());
        act.setDetail("note", note);
        service.save(act);
        return act.getId();
    }
}
