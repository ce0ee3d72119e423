package org.solnerel.archetype.rules.util;

import java.time.temporal.ChronoUnit;

/** Units of date arithmetic. */
public enum DateUnits {

    /** Hours. */
    HOURS(ChronoUnit.HOURS);

    /** The corresponding time unit. */
    final ChronoUnit unit;

    /** Constructs a {@link DateUnits}. */
    DateUnits(ChronoUnit unit) {
        this.unit = unit;
    }
}
