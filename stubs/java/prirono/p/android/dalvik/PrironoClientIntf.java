package prirono.p.android.dalvik;

/*
 * Stand-in for the streaming client library's type, which can't be had here: the running client
 * as the service sees it.
 */
public interface PrironoClientIntf {

    /* The local port the apps connect to */
    int getOsaPort();

    void signalAndStopMT(String reason);

    /* Run when the client has ended */
    void registerCompletionHandler(Runnable handler);
}
