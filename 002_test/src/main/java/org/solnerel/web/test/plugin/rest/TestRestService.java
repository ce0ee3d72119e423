package org.solnerel.web.test.plugin.rest;

import javax.servlet.ServletContext;
import javax.ws.rs.GET;
import javax.ws.rs.NotAuthorizedException;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

import org.solnerel.web.test.plugin.TestPlugins;

/**
 * The REST test plugin's resource: {@code GET hello} and {@code POST patients/{id}/notes?note=...}.
 */
@Path("/")
public class TestRestService {

    /** The servlet context. */
    @Context
    private ServletContext context;

    /** The security context. */
    @Context
    private SecurityContext security;

    /** Greets the user. */
    @GET
    @Path("hello")
    @Produces(MediaType.TEXT_PLAIN)
    public String hello() {
        return TestPlugins.hello(security.getUserPrincipal());
    }

    /**
     * Adds a clinical note for a patient.
     *
     * @param patientId the patient identifier
     * @param note      the note
     * @return a 201 response with the note identifier
     * @throws NotAuthorizedException for an anonymous request
     * @throws NotFoundException      if the patient doesn't exist
     */
    @POST
    @Path("patients/{id}/notes")
    @Produces(MediaType.TEXT_PLAIN)
    public Response addNote(@PathParam("id") long patientId, @QueryParam("note") String note) {
        if (security.getUserPrincipal() == null) {
            throw new NotAuthorizedException("Basic");
        }
        Long id = TestPlugins.addNote(context, patientId, note);
        if (id == null) {
            throw new NotFoundException();
        }
        return Response.status(Response.Status.CREATED).entity(id.toString()).build();
    }
}
