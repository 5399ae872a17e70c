/*
 * Holds one string-codec channel whose name depends on the constructor: flutter/system for a
 * MessageBridge, flutter/keyevent for a Messenger.
 */
package unnamed;

public final class SystemChannels
{

    public final ChannelEndpoint channel;

    public SystemChannels(MessageBridge messenger)
    {
        channel = new ChannelEndpoint(messenger, "flutter/system", StringCodecHolder.CODEC);
    }

    public SystemChannels(Messenger messenger)
    {
        channel = new ChannelEndpoint(messenger, "flutter/keyevent", StringCodecHolder.CODEC);
    }
}
