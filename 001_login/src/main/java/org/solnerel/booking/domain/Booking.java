package org.solnerel.booking.domain;

import java.io.Serializable;
import java.util.Date;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

/**
 * An online booking request, sent as JSON. An appointment keeps the booking it was made for.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class Booking implements Serializable {

    /** The location identifier. */
    private long location;

    /** The schedule identifier. */
    private long schedule;

    /** The clinician's user identifier. */
    private long user;

    /** The appointment type identifier. */
    private long appointmentType;

    /** The appointment start. */
    private Date start;

    /** The appointment end. */
    private Date end;

    /** The customer's title. */
    private String title;

    /** The customer's first name. */
    private String firstName;

    /** The customer's last name. */
    private String lastName;

    /** The customer's email address. */
    private String email;

    /** The customer's mobile number. */
    private String mobile;

    /** The patient's name. */
    private String patientName;

    /** Returns the location identifier. */
    public long getLocation() {
        return location;
    }

    /** Sets the location identifier. */
    public void setLocation(long location) {
        this.location = location;
    }

    /** Returns the schedule identifier. */
    public long getSchedule() {
        return schedule;
    }

    /** Sets the schedule identifier. */
    public void setSchedule(long schedule) {
        this.schedule = schedule;
    }

    /** Sets the clinician's user identifier. */
    public void setUser(long user) {
        this.user = user;
    }

    /** Returns the appointment type identifier. */
    public long getAppointmentType() {
        return appointmentType;
    }

    /** Sets the appointment type identifier. */
    public void setAppointmentType(long appointmentType) {
        this.appointmentType = appointmentType;
    }

    /** Sets the appointment start. */
    public void setStart(Date start) {
        this.start = start;
    }

    /** Sets the appointment end. */
    public void setEnd(Date end) {
        this.end = end;
    }

    /** Sets the customer's title. */
    public void setTitle(String title) {
        this.title = title;
    }

    /** Sets the customer's first name. */
    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    /** Sets the customer's last name. */
    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    /** Sets the customer's email address. */
    public void setEmail(String email) {
        this.email = email;
    }

    /** Sets the customer's mobile number. */
    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    /** Sets the patient's name. */
    public void setPatientName(String patientName) {
        this.patientName = patientName;
    }
}
