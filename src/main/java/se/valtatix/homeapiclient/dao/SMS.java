package se.valtatix.homeapiclient.dao;

public class SMS {

    private final String mDestination, mMessage;

    /**
     * Construct a new {@link SMS} with the given message and recipient.
     *
     * @param destination The recipient.
     * @param message The SMS to send.
     */
    public SMS(final String destination, final String message) {
        if(destination == null) {
            throw new IllegalArgumentException("Destination must not be null");
        }

        if(message == null) {
            throw new IllegalArgumentException("Message must not be null");
        }

        if(!destination.matches("^\\d+$")) {
            throw new IllegalArgumentException("Destination must be numeric: '" + destination + "'");
        }

        if(message.length() == 0) {
            throw new IllegalArgumentException("Message must not be empty");
        }

        mDestination = destination;
        mMessage = message;
    }

    /**
     * Get the destination the message shall be sent to.
     *
     * @return The destination.
     */
    public String getDestination() {
        return mDestination;
    }

    /**
     * Get the actual message to send.
     *
     * @return The message.
     */
    public String getMessage() {
        return mMessage;
    }
}
