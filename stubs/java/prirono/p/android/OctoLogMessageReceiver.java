package prirono.p.android;

/*
 * Stand-in for the streaming client library's type, which can't be had here: where the client
 * and the service send their log messages.
 */
public interface OctoLogMessageReceiver {

    void log(String logTag, String message);
}
