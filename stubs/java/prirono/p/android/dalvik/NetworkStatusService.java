package prirono.p.android.dalvik;

/*
 * Stand-in for the streaming client library's type, which can't be had here: what the client
 * calls on the network state that the service hands it.
 */
public interface NetworkStatusService {

    void addListener(NetworkEventListener l);

    NetworkStatus getNetworkStatus();
}
