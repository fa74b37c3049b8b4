package se.valtatix.homeapiclient.dao;

import java.io.Serializable;
import java.util.Date;

/**
 * The {@link ProfileDuration} class contains a {@link #getType()} method to get the type of duration and a {@link #getDurationEnd()} that returns this duration. (Can get confusing)
 * 
 */
public final class ProfileDuration implements Serializable {

    private static final long serialVersionUID = 1574134119645019742L;

    public static enum Type {
        INDEFINITE, RELATIVE, FIXED
    }

    private final Type type;
    private final Date endDateTime;

    protected ProfileDuration(final Type type, final Date endDateTime) {
        this.type = type;
        this.endDateTime = endDateTime;
    }

    /**
     * Return the type of profile duration this {@link ProfileDuration} object represents.
     * 
     * @return The type of {@link ProfileDuration}, e.g. indefinite-/relative-/fixed-datetime-duration.
     */
    public Type getType() {
        return type;
    }

    /**
     * Get the end of the duration.
     * 
     * @return The end date of the profile activation.
     */
    public Date getDurationEnd() {
        return endDateTime;
    }
}
