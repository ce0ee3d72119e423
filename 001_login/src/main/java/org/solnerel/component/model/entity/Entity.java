package org.solnerel.component.model.entity;

import org.solnerel.component.model.object.IMObject;

/** An entity, such as a schedule or an appointment type. */
public class Entity extends IMObject {
}
