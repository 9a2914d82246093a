package com.prirono.android.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemClock;

import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;

import prirono.p.android.OctoLogMessageReceiver;
import prirono.p.android.dalvik.PrironoClientCreator;
import prirono.p.android.dalvik.PrironoClientIntf;

public class StreamService extends Service {

    /*
     * Folder within the application folder where the client will be installed
     */
    private static final String PRIRONO_DIR = "/prirono";

    /*
     * Log tag for the Android logger
     */
    private static final String logTag = "OCTOSERVICE";

    /*
     * Time out after which the service shuts down unless there is a new client
     */
    private static final long SHUTDOWN_WAIT = 10000L;

    /**
     * Cleared in onDestroy, so the completion handler stops creating new clients.
     */
    private boolean doRestart;

    /*
     * Listeners for the OSA port
     */
    private HashSet<ISetPortCallback> portListeners = new HashSet<ISetPortCallback>();

    /*
     * The listening port. Positive numbers indicate that there is an open socket
     */
    private int port;

    /*
     * The prirono client used to feed the apps
     */
    private PrironoClientIntf octoClient;

    // A way to ensure that all prirono messages arrive on the same thread
    private Handler handler;

    // The signal we use to schedule a shutdown.
    private Object shutdownToken = new Object();
    /**
     * Stays null when installation failed. onDestroy checks for that.
     */
    private NetworkConnectivityListener nwl;

    private String workingDir;

    // --- Methods needed on the UI thread ------------------------------------

    private void setPort(final int port) {
        // port and the listener sets are touched only inside handler runnables, which keeps them
        // on one thread.
        handler.post(new Runnable() {
            public void run() {
                // Stored before notifying, so a callback added later is told the current port at
                // once.
                StreamService.this.port = port;
                Iterator<ISetPortCallback> it = portListeners.iterator();
                while (it.hasNext()) {
                    ISetPortCallback cb = it.next();
                    try {
                        cb.setPort(port);
                    } catch (RemoteException e) {
                        logger.log(logTag, "We tried to setPort but the activity is already dead.");
                        // Dead callbacks are removed through the iterator while it is iterating.
                        it.remove();
                    }
                }
            }
        });
    }

    private void addPortListener(final ISetPortCallback cb) {
        handler.post(new Runnable() {
            public void run() {
                // With a known port, the callback is kept only if the immediate call succeeds.
                // Otherwise it waits for the next setPort.
                if (StreamService.this.port > 0) {
                    try {
                        cb.setPort(port);
                        portListeners.add(cb);
                    } catch (RemoteException e) {
                        logger.log(logTag, "We tried to setPort but the activity is already dead.");
                    }
                } else {
                    portListeners.add(cb);
                }
            }
        });
    }

    private HashSet<IErrorCallback> errorListeners = new HashSet<IErrorCallback>();

    private void signalShutdown() {
        handler.post(new Runnable() {
            public void run() {
                logger.log(logTag, "Calling didShutdown() on error callbacks.");
                Iterator<IErrorCallback> it = errorListeners.iterator();
                while (it.hasNext()) {
                    IErrorCallback cb = it.next();
                    try {
                        cb.didShutdown();
                    } catch (RemoteException e) {
                        logger.log(logTag, "We tried to send an error but the activity is already dead.");
                        it.remove();
                    }
                }
            }
        });
    }

    private void addErrorListener(final IErrorCallback cb) {
        handler.post(new Runnable() {
            public void run() {
                // A null client means installation failed, so the caller is told at once instead
                // of waiting for a shutdown.
                if (octoClient == null) {
                    // The service isn't running, so there will be no callback from it.
                    try {
                        cb.didShutdown();
                    } catch (RemoteException e) {
                        logger.log(logTag, "We tried to send an error but the activity is already dead.");
                    }
                } else {
                    errorListeners.add(cb);

                }
            }
        });
    }

    // --- Lifecycle ----------------------------------------------------------

    /**
     * Called when the service is first created.
     */
    @Override
    public void onCreate() {
        // Handler bound to the thread the service is created on.
        handler = new Handler();
        // Starts the client, then allows 2 × SHUTDOWN_WAIT for a first bind. onBind cancels
        // that timer.
        startPrironoClient();
        scheduleShutdown(2 * SHUTDOWN_WAIT);
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        logger.log(logTag, "Destroying Prirono service (" + this + ")");
        // Cleared before stopping the client, so its completion handler does not restart it.
        doRestart = false;
        if (nwl != null) {
            nwl.stopListeningMT();
        }
        if (octoClient != null) {
            octoClient.signalAndStopMT("Destroying Android service");
        }
        signalShutdown();

        super.onDestroy();
    }

    /*
     * Handle the binding of an activity to the service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        // To remove the new connection from the shutdown timeout
        handler.removeCallbacksAndMessages(shutdownToken);
        // The same binder object is returned to every client.
        return mBinder;
    }

    /*
     * Handle the unbinding of an activity from the service.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        // Clear the listeners from the client and wait SHUTDOWN_WAIT milliseconds
        // for a reconnect before shutting down.
        handler.post(new Runnable() {
            public void run() {
                // Runs on the handler thread after any registration already posted, so those
                // callbacks are dropped too.
                portListeners.clear();
                errorListeners.clear();
            }
        });
        // Returning true makes the system call onRebind on a later bind, which cancels this
        // SHUTDOWN_WAIT timer.
        scheduleShutdown(SHUTDOWN_WAIT);
        return true;
    }

    /*
     * If an activity binds again we will get here and we remove all the shutdown
     * events from the handler.
     */
    @Override
    public void onRebind(Intent intent) {
        handler.removeCallbacksAndMessages(shutdownToken);
    }

    /*
     * Schedule a shutdown with the given time out.
     */
    private void scheduleShutdown(long timeout) {
        // Earlier timers are removed by token first, so at most one shutdown is ever pending.
        handler.removeCallbacksAndMessages(shutdownToken);
        // Uses uptimeMillis, so time spent in deep sleep does not count toward the timeout.
        handler.postAtTime(new Runnable() {
            public void run() {
                stopSelf();
            }
        }, shutdownToken, SystemClock.uptimeMillis() + timeout);
    }

    /**
     * Called by the system every time a client explicitly starts the service with
     * calling startService.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        logger.log(logTag, "Starting Prirono service (" + this + ")" + " with id " + startId);
        // The system does not recreate this service after killing it unless start requests are
        // still pending.
        return START_NOT_STICKY;
    }

    /*
     * Start the client
     */
    private void startPrironoClient() {
        logger.log(logTag, "Creating Prirono service");
        // Must match the directory installFromAssets unpacks into.
        workingDir = getFilesDir().getAbsolutePath() + PRIRONO_DIR;
        logger.log(logTag, "Installing Prirono client");
        try {
            // TODO: This runs on the UI thread
            OctoInstaller.installFromAssets(this);
        } catch (IOException e) {
            logger.log(logTag, "Prirono client is not installed properly: " + e);
            // Leaves octoClient and nwl null. addErrorListener and onDestroy rely on that.
            return;
        }

        nwl = new NetworkConnectivityListener(handler);
        // Called directly rather than through startListeningMT because onCreate runs on the
        // handler's thread.
        nwl.startListening(this);
        // Set before the client exists, so an early completion still restarts it.
        doRestart = true;
        // onOsaPort's lock is held while a client is set, so it reads the client that called it.
        synchronized (onOsaPort) {
            octoClient = PrironoClientCreator.get(workingDir, onOsaPort, nwl, logger);
        }
        octoClient.registerCompletionHandler(new Runnable() {
            public void run() {
                logger.log(logTag, "Prirono client has shut down - restarting");
                // The replacement client reports its port through the same onOsaPort, and gets this
                // handler so it is restarted in turn.
                if (doRestart)
                    synchronized (onOsaPort) {
                        octoClient = PrironoClientCreator.get(workingDir, onOsaPort, nwl, logger);
                        octoClient.registerCompletionHandler(this);
                    }
            }
        });
    }

    // ---- The callbacks we send our setup details to ---------------------------------------

    private Runnable onOsaPort = new Runnable() {
        public synchronized void run() {
            // Reads from whichever client is current. setPort then posts the delivery to the
            // handler.
            setPort(octoClient.getOsaPort());
        }
    };

    // ---- The implementation of the IPrironoService interface ------------------------------

    private final IPrironoService.Stub mBinder = new IPrironoService.Stub() {
        @Override
        public void startPrironoClient(ISetPortCallback osaPortCb, IErrorCallback errorCb)
                throws RemoteException {
            // Binder calls arrive on binder threads. Both adds are posted, so they run in order on
            // the handler thread.
            addPortListener(osaPortCb);
            addErrorListener(errorCb);
        }
    };

    // --------------------------------------------------------------------------------
    // Setup the logger

    private OctoLogMessageReceiver logger = new OctoLogMessageReceiver() {

        public void log(String logTag, String message) {
            // getLogger is looked up for each message, so a subclass override takes effect.
            getLogger().log(logTag, message);
        }
    };

    /*
     * A no-op logger is used unless StreamServiceDebug overrides
     * this method and provides its own logger
     */
    protected OctoLogMessageReceiver getLogger() {
        return NULL_LOGGER;
    }

    private static final OctoLogMessageReceiver NULL_LOGGER = new OctoLogMessageReceiver() {
        public void log(String logTag, String message) {
        }
    };

}
