package org.solnerel.component.model.act;

import org.solnerel.component.model.object.IMObject;
import org.solnerel.component.model.object.Reference;

/** An act, such as an appointment or a clinical note. */
public class Act extends IMObject {

    /**
     * The user that created the act. May be {@code null}.
     */
    private Reference createdBy;

    /** Returns the user that created the act. */
    public Reference getCreatedBy() {
        return createdBy;
    }

    /** Sets the user that created the act. */
    public void setCreatedBy(Reference createdBy) {
        this.createdBy = createdBy;
    }
}
