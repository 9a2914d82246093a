package prirono.p.android.dalvik;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

import prirono.p.android.OctoLogMessageReceiver;

/*
 * Stand-in for the streaming client library, which can't be had here; it is no streaming engine.
 * get() starts a client on its own thread: it checks that the install finished, listens on a free
 * loopback port and reports it, logs each network state it is given, and accepts and closes
 * connections until it is stopped; then it runs its completion handler.
 */
public class PrironoClientCreator {

    private static final String logTag = "PrironoClient";

    public static PrironoClientIntf get(String workingDir, Runnable onOsaPort,
            NetworkStatusService networkStatusService, OctoLogMessageReceiver logger) {
        Client client = new Client(workingDir, onOsaPort, networkStatusService, logger);
        new Thread(client, logTag).start();
        return client;
    }

    private static class Client implements PrironoClientIntf, NetworkEventListener, Runnable {

        private final String workingDir;
        private final Runnable onOsaPort;
        private final NetworkStatusService networkStatusService;
        private final OctoLogMessageReceiver logger;

        private ServerSocket socket;
        private volatile boolean stopped;
        private volatile Runnable completionHandler;

        Client(String workingDir, Runnable onOsaPort, NetworkStatusService networkStatusService,
                OctoLogMessageReceiver logger) {
            this.workingDir = workingDir;
            this.onOsaPort = onOsaPort;
            this.networkStatusService = networkStatusService;
            this.logger = logger;
        }

        public synchronized int getOsaPort() {
            return socket == null ? -1 : socket.getLocalPort();
        }

        public synchronized void signalAndStopMT(String reason) {
            logger.log(logTag, "Stopping client: " + reason);
            stopped = true;
            try {
                if (socket != null) {
                    socket.close();
                }
            } catch (IOException e) {
                logger.log(logTag, "Closing the port failed: " + e);
            }
        }

        public void registerCompletionHandler(Runnable handler) {
            completionHandler = handler;
        }

        public void newStatus(NetworkStatus status) {
            logger.log(logTag, "Network status: connected " + status.isConnected()
                    + ", type " + status.getTypeName());
        }

        public void run() {
            try {
                if (!new File(workingDir, "AllFilesCopied").exists()) {
                    logger.log(logTag, "Client is not installed in " + workingDir);
                    return;
                }
                ServerSocket s;
                synchronized (this) {
                    if (stopped) {
                        return;
                    }
                    s = socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
                }
                logger.log(logTag, "Listening on port " + s.getLocalPort());
                onOsaPort.run();
                networkStatusService.addListener(this);
                newStatus(networkStatusService.getNetworkStatus());
                while (true) {
                    s.accept().close();
                }
            } catch (IOException e) {
                if (!stopped) {
                    logger.log(logTag, "Client failed: " + e);
                }
            } finally {
                Runnable handler = completionHandler;
                if (handler != null) {
                    handler.run();
                }
            }
        }
    }
}
