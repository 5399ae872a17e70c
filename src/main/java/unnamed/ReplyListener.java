package unnamed;

public interface ReplyListener {
    /** The decoded reply, null when there was none. */
    void onReply(Object reply);
}
