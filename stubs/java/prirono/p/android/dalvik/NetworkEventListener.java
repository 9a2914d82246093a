package prirono.p.android.dalvik;

/*
 * Stand-in for the streaming client library's type, which can't be had here: told each new
 * network state.
 */
public interface NetworkEventListener {

    void newStatus(NetworkStatus status);
}
