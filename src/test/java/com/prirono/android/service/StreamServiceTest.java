/*
 * Robolectric tests for StreamService and its debug subclass. An app binds and calls
 * startPrironoClient with a port callback and an error callback. The service then installs the
 * client, starts it and reports its loopback port to every registered port callback. The client
 * runs on its own thread, so the tests drive the main looper by hand and poll with idleUntil. They
 * cover the idle stop timers, restarting after the client ends, dropping callbacks that throw
 * RemoteException, logging only in the debug service, and calls marshalled through the AIDL
 * proxies.
 */
package com.prirono.android.service;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;

import prirono.p.android.dalvik.PrironoClientIntf;

@RunWith(RobolectricTestRunner.class)
public class StreamServiceTest {

    private ServiceController<? extends StreamService> controller;

    // The bound app's callbacks
    private final PortCallback app = new PortCallback(Integer.MAX_VALUE);
    /**
     * Counts didShutdown calls. Tests expect one per destroy while the callback is still
     * registered.
     */
    private final ErrorCallback errors = new ErrorCallback();

    @After
    public void destroyService() {
        // Closes the client's port
        if (controller != null) {
            controller.destroy();
        }
    }

    @Test
    public void startInstallsTheClientAndHandsItsPortToABoundApp() throws Exception {
        IPrironoService service = bindAndHearPort(StreamServiceDebug.class);
        // Connecting and closing shows that the reported port is really listening on loopback.
        new Socket(InetAddress.getLoopbackAddress(), app.ports.get(0)).close();
        assertTrue(new File(controller.get().getFilesDir(), "prirono/bin/octoclient").isFile());

        // Added once the port is known, a callback hears it at once
        PortCallback later = new PortCallback(Integer.MAX_VALUE);
        // A callback registered after the port is known must still get that port once the main
        // looper idles, so later ends with the same single-port list as app.
        service.startPrironoClient(later, errors);
        shadowOf(getMainLooper()).idle();
        assertEquals(app.ports, later.ports);
        // START_NOT_STICKY means the system does not recreate the service on its own after killing
        // it.
        assertEquals(Service.START_NOT_STICKY, controller.get().onStartCommand(new Intent(), 0, 1));
    }

    @Test
    public void failedInstallTellsTheErrorCallbackAtOnce() throws Exception {
        // Rejecting mips makes the install fail. The error callback must then be told exactly once
        // after one idle of the main looper.
        ReflectionHelpers.setStaticField(Build.class, "CPU_ABI", "mips");
        IPrironoService.Stub.asInterface(start(StreamService.class)).startPrironoClient(app, errors);
        shadowOf(getMainLooper()).idle();
        assertEquals(1, errors.shutdowns);
    }

    @Test
    public void stopsTwentySecondsAfterCreateWithoutABind() {
        controller = Robolectric.buildService(StreamService.class).create();
        ShadowLooper looper = shadowOf(getMainLooper());
        // The self stop fires exactly 20000 ms after create: at 19999 ms it has not happened, and
        // one more millisecond triggers it.
        looper.idleFor(Duration.ofMillis(19999));
        assertFalse(shadowOf(controller.get()).isStoppedBySelf());
        looper.idleFor(Duration.ofMillis(1));
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
    }

    @Test
    public void unbindDropsTheCallbacksAndStopsTenSecondsLaterUnlessRebound() throws Exception {
        bindAndHearPort(StreamService.class);
        ShadowService shadow = shadowOf(controller.get());
        ShadowLooper looper = shadowOf(getMainLooper());

        controller.unbind();
        // Rebinding at 9 s, before the 10 s timer fires, must cancel that timer, so a further
        // minute passes with no stop.
        looper.idleFor(Duration.ofSeconds(9));
        controller.rebind();
        looper.idleFor(Duration.ofMinutes(1));
        assertFalse(shadow.isStoppedBySelf());

        // A second unbind with no rebind stops the service at exactly 10 s.
        controller.unbind();
        looper.idleFor(Duration.ofSeconds(10));
        assertTrue(shadow.isStoppedBySelf());
        destroy();
        // Unbinding dropped the error callback, so destroying the stopped service tells it
        // nothing.
        assertEquals(0, errors.shutdowns);
    }

    @Test
    public void destroyStopsTheClientForGoodAndTellsTheErrorCallbacks() throws Exception {
        bindAndHearPort(StreamServiceDebug.class);
        StreamService streamService = controller.get();
        // Captured before destroy so that it can be compared with the service's field afterwards.
        PrironoClientIntf client = client();

        destroy();
        // Destroy tells the error callback once and stops the client, after which its port refuses
        // connections.
        assertEquals(1, errors.shutdowns);
        idleUntil(() -> refuses(app.ports.get(0)));
        // The ended client's completion handler starts no other
        idleUntil(() -> ShadowLog.getLogsForTag("OCTOSERVICE").stream()
                .anyMatch(log -> log.msg.startsWith("Prirono client has shut down")));
        // The sleep gives any restart time to replace octoClient, so assertSame shows that none
        // happened.
        Thread.sleep(200);
        assertSame(client, ReflectionHelpers.getField(streamService, "octoClient"));
    }

    @Test
    public void eachRestartedClientReportsItsPortAndDeadCallbacksAreDropped() throws Exception {
        IPrironoService service = bindAndHearPort(StreamService.class);
        // One app dies after it heard the first port, the other is dead already
        PortCallback dying = new PortCallback(2);
        PortCallback dead = new PortCallback(1);
        service.startPrironoClient(dying, errors);
        service.startPrironoClient(dead, errors);
        shadowOf(getMainLooper()).idle();

        // The client ends as a crash would
        PrironoClientIntf crashed = client();
        // Ending the client closes its port and ends its thread, which then runs the completion
        // handler the service registered. This test shows that handler starting a replacement.
        crashed.signalAndStopMT("crash");
        // The replacement starts and reports from another thread, so its port arrives only after
        // some real time and a plain idle is not enough.
        idleUntil(() -> app.ports.size() == 2);
        assertNotSame(crashed, client());
        assertEquals(client().getOsaPort(), (int) app.ports.get(1));
        new Socket(InetAddress.getLoopbackAddress(), app.ports.get(1)).close();
        // Ports are recorded before the throw, so dying holds 2 and dead holds 1. Both are then
        // dropped, leaving app as the only port listener.
        assertEquals(2, dying.ports.size());
        assertEquals(1, dead.ports.size());
        assertEquals(Collections.singleton(app),
                ReflectionHelpers.getField(controller.get(), "portListeners"));

        // The replacement is restarted in turn when it ends
        client().signalAndStopMT("crash");
        idleUntil(() -> app.ports.size() == 3);
        assertEquals(client().getOsaPort(), (int) app.ports.get(2));
    }

    @Test
    public void onlyTheDebugServiceLogsToLogcat() {
        controller = Robolectric.buildService(StreamService.class).create();
        // The plain service logs nothing under OCTOSERVICE. The debug service's first log on
        // create is the creation message.
        assertTrue(ShadowLog.getLogsForTag("OCTOSERVICE").isEmpty());
        destroy();
        controller = Robolectric.buildService(StreamServiceDebug.class).create();
        assertEquals("Creating Prirono service", ShadowLog.getLogsForTag("OCTOSERVICE").get(0).msg);
    }

    @Test
    public void callsFromAnotherProcessGoThroughTheProxies() throws Exception {
        Binder binder = (Binder) start(StreamService.class);
        // Seen from another process no binder has a local interface, so each call is marshalled
        for (Binder b : new Binder[] {binder, app, errors}) {
            b.attachInterface(null, null);
        }
        // With the local interfaces cleared, asInterface returns a proxy rather than the binder
        // itself, so the service and the callbacks are reached through transact.
        IPrironoService service = IPrironoService.Stub.asInterface(binder);
        assertNotSame(binder, service);
        service.startPrironoClient(app, errors);
        idleUntil(() -> !app.ports.isEmpty());
        assertEquals(client().getOsaPort(), (int) app.ports.get(0));
        destroy();
        assertEquals(1, errors.shutdowns);
    }

    /**
     * Creates the service and calls onBind directly, with no system binding, to get its binder.
     */
    private IBinder start(Class<? extends StreamService> type) {
        controller = Robolectric.buildService(type).create();
        return controller.get().onBind(new Intent());
    }

    /* Starts the service, binds it as an app does, registers the callbacks and waits for the port */
    private IPrironoService bindAndHearPort(Class<? extends StreamService> type) throws Exception {
        IPrironoService service = IPrironoService.Stub.asInterface(start(type));
        service.startPrironoClient(app, errors);
        idleUntil(() -> !app.ports.isEmpty());
        return service;
    }

    private void destroy() {
        controller.destroy();
        controller = null;
        // Idling lets any work posted during destroy run before the caller checks the callbacks.
        shadowOf(getMainLooper()).idle();
    }

    private PrironoClientIntf client() {
        // Reads the private octoClient field by reflection. It changes each time the service
        // starts a replacement client.
        return ReflectionHelpers.getField(controller.get(), "octoClient");
    }

    /**
     * A refused connection, seen as an IOException, means nothing listens on the port any longer.
     */
    private static boolean refuses(int port) {
        try {
            new Socket(InetAddress.getLoopbackAddress(), port).close();
            return false;
        } catch (IOException e) {
            return true;
        }
    }

    private static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // The condition is checked before any sleep, so one already true returns at once.
        // Otherwise it sleeps 10 ms and idles the main looper on each pass, and fails the test
        // after 10 s of wall-clock time.
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
    }

    /* Records each port it is told; from call number failFrom on it throws, as a dead app's does */
    private static class PortCallback extends ISetPortCallback.Stub {
        final List<Integer> ports = new ArrayList<>();
        private final int failFrom;

        PortCallback(int failFrom) {
            this.failFrom = failFrom;
        }

        public void setPort(int port) throws RemoteException {
            ports.add(port);
            // With failFrom set to Integer.MAX_VALUE the callback never throws.
            if (ports.size() >= failFrom) {
                throw new RemoteException("dead");
            }
        }
    }

    private static class ErrorCallback extends IErrorCallback.Stub {
        int shutdowns;

        public void didShutdown() {
            shutdowns++;
        }
    }
}
