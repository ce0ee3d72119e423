package org.solnerel.component.model.party;

import org.solnerel.component.model.entity.Entity;

/** A party, such as the practice, a location or a patient. */
public class Party extends Entity {
}
