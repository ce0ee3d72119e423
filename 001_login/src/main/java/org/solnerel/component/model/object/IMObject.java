package org.solnerel.component.model.object;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/** An object of an archetype, stored by the archetype service. */
public class IMObject implements Serializable {

    /**
     * The identifier, {@code -1} until the object is first saved.
     */
    private long id = -1;

    /**
     * The archetype, e.g. {@code act.customerAppointment}.
     */
    private String archetype;

    /** The name. */
    private String name;

    /** Determines if the object is active. */
    private boolean active = true;

    /** The named details. Values must be serializable. */
    private final Map<String, Object> details = new HashMap<>();

    /** Returns the identifier. */
    public long getId() {
        return id;
    }

    /** Sets the identifier. */
    public void setId(long id) {
        this.id = id;
    }

    /** Returns the archetype. */
    public String getArchetype() {
        return archetype;
    }

    /** Sets the archetype. */
    public void setArchetype(String archetype) {
        this.archetype = archetype;
    }

    /** Returns the name. */
    public String getName() {
        return name;
    }

    /** Sets the name. */
    public void setName(String name) {
        this.name = name;
    }

    /** Determines if the object is active. */
    public boolean isActive() {
        return active;
    }

    /** Returns a named detail. */
    public Object getDetail(String name) {
        return details.get(name);
    }

    /** Determines if a named flag is set. */
    public boolean isFlag(String name) {
        return Boolean.TRUE.equals(details.get(name));
    }

    /** Sets a named detail. */
    public void setDetail(String name, Object value) {
        details.put(name, value);
    }

    /** Returns a reference to this object. */
    public Reference getObjectReference() {
        return new Reference(archetype, id);
    }
}
