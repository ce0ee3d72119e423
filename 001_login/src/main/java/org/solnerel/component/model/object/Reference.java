package org.solnerel.component.model.object;

import java.io.Serializable;
import java.util.Objects;

/**
 * A reference to an {@link IMObject} by archetype and identifier. References compare by value.
 */
public class Reference implements Serializable {

    /** The archetype. */
    private final String archetype;

    /** The object identifier. */
    private final long id;

    /** Constructs a {@link Reference}. */
    public Reference(String archetype, long id) {
        this.archetype = archetype;
        this.id = id;
    }

    /** Determines if this refers to the same object as another reference. */
    @Override
    public boolean equals(Object obj) {
        return obj instanceof Reference && ((Reference) obj).id == id
               && Objects.equals(((Reference) obj).archetype, archetype);
    }

    /** Returns a hash code consistent with {@link #equals(Object)}. */
    @Override
    public int hashCode() {
        return Objects.hash(archetype, id);
    }
}
