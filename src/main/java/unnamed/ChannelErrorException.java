package unnamed;

/**
 * An error reply received on a channel.
 */
public final class ChannelErrorException extends RuntimeException {
    public final String code;
    public final Object details;

    public ChannelErrorException(String code, String message, Object details) {
        super(message);
        this.code = code;
        this.details = details;
    }
}
