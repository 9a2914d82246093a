package prirono.p.android.dalvik;

/*
 * Stand-in for the streaming client library's type, which can't be had here: what the network
 * state tells the client.
 */
public class NetworkStatus {

    private final boolean connected;

    /* null when there is no network */
    private final String typeName;

    public NetworkStatus(boolean connected, String typeName) {
        this.connected = connected;
        this.typeName = typeName;
    }

    public boolean isConnected() {
        return connected;
    }

    public String getTypeName() {
        return typeName;
    }
}
