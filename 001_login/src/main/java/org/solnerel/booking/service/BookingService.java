package org.solnerel.booking.service;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.ws.rs.BadRequestException;
import javax.ws.rs.Consumes;
import javax.ws.rs.ForbiddenException;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.solnerel.booking.domain.Booking;
import org.solnerel.component.business.service.archetype.ArchetypeService;
import org.solnerel.component.model.act.Act;
import org.solnerel.component.model.entity.Entity;
import org.solnerel.component.model.object.IMObject;
import org.solnerel.component.model.party.Party;
import org.solnerel.component.model.user.User;

/** The online booking web services. The authenticated user must be flagged for online booking. */
@Path("booking")
public class BookingService {

    /** The flag that makes a location, schedule or appointment type available for online booking. */
    private static final String ONLINE_BOOKING = "onlineBooking";

    /** The archetype service. */
    private final ArchetypeService service;

    /** Constructs a {@link BookingService}. */
    public BookingService(ArchetypeService service) {
        this.service = service;
    }

    /** Returns the active locations available for online booking. */
    @GET
    @Path("{version: v1|v2}/locations")
    @Produces(MediaType.APPLICATION_JSON)
    public List<Map<String, Object>> getLocations() {
        checkUser();
        return service.getActive("party.organisationLocation", Party.class).stream()
                .filter(location -> location.isFlag(ONLINE_BOOKING))
                .map(location -> {
                    Map<String, Object> result = new LinkedHashMap<>();
                    result.put("id", location.getId());
                    result.put("name", location.getName());
                    return result;
                })
                .collect(Collectors.toList());
    }

    /**
     * Creates an appointment for a booking.
     *
     * @param booking the booking
     * @return {@code <appointment id>:<booking reference>}
     * @throws BadRequestException with the reason as text/plain, if the booking is invalid
     */
    @POST
    @Path("v2/bookings")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.TEXT_PLAIN)
    public String create(Booking booking) {
        checkUser();
        Party location = getBookable("party.organisationLocation", booking.getLocation(), Party.class);
        Entity schedule = getBookable("entity.organisationSchedule", booking.getSchedule(), Entity.class);
        Entity appointmentType = getBookable("entity.appointmentType", booking.getAppointmentType(), Entity.class);
        if (!location.getObjectReference().equals(schedule.getDetail("location"))) {
            throw badRequest("Schedule " + schedule.getId() + " is not at location " + location.getId());
        }
        List<?> appointmentTypes = (List<?>) schedule.getDetail("appointmentTypes");
        if (appointmentTypes == null || !appointmentTypes.contains(appointmentType.getObjectReference())) {
            throw badRequest("Schedule " + schedule.getId() + " does not offer appointment type "
                             + appointmentType.getId());
        }
        String reference = UUID.randomUUID().toString();
        Act act = service.create("act.customerAppointment", Act.class);
        act.setDetail("schedule", schedule.getObjectReference());
        act.setDetail("booking", booking);
        act.setDetail("bookingReference", reference);
        service.save(act);
        return act.getId() + ":" + reference;
    }

    /** Verifies that the authenticated user is flagged for online booking, else throws forbidden. */
    private void checkUser() {
        User user = service.getUser();
        if (user == null || !user.isOnlineBooking()) {
            throw new ForbiddenException();
        }
    }

    /** Returns an active object that is available for online booking, else throws a bad request. */
    private <T extends IMObject> T getBookable(String archetype, long id, Class<T> type) {
        T object = service.get(archetype, id, type);
        if (object == null || !object.isActive() || !object.isFlag(ONLINE_BOOKING)) {
            throw badRequest(archetype + " " + id + " is not available for online booking");
        }
        return object;
    }

    /** Creates an exception for a bad request, with the reason as text/plain. */
    private BadRequestException badRequest(String reason) {
        return new BadRequestException(Response.status(Response.Status.BAD_REQUEST)
                                               .type(MediaType.TEXT_PLAIN_TYPE).entity(reason).build());
    }
}
