/*
 * Shared setup for the Robolectric tests. prepare restarts the tour server on loopback and points
 * the api.url, media.url and images.url system properties at it. It also binds the store service
 * for BillingHelper's intent, mounts external storage and clears the static singletons and caches
 * the app keeps between runs. serve, serveOwn and holdFirst replace or sit in front of that server
 * for one test. startMain drives the app to MainActivity, settle and wait are the tests' only way
 * to move the main looper, and texts and screenshot read the screen.
 */
package com.calrotro.airpanopanorama;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.vending.billing.StoreStandIn;
import com.calrotro.airpanopanorama.database.DatabaseHelper;
import com.calrotro.airpanopanorama.server.ApiRestAdapter;
import com.calrotro.airpanopanorama.ui.wheretogo.DownloadTourFragment;
import com.calrotro.airpanopanorama.utils.PersistInfoHelper;
import com.squareup.picasso.Picasso;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import de.greenrobot.event.EventBus;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import tourserver.TourServer;

/**
 * The host's part for the app under Robolectric: the tour server stand-in on loopback with the
 * three URL settings pointing at it, the store stand-in bound for BillingHelper's intent, mounted
 * external storage, and a fresh process state for each run.
 */
public final class Host {

    /**
     * Replaced by prepare and serve, and stopped when the next run prepares.
     */
    private static TourServer server;

    /**
     * Set by serveOwn; prepare stops it and clears the field.
     */
    private static HttpServer ownHost;

    /**
     * Public so tests can reach the store's state; prepare binds it to the store's action and
     * package.
     */
    public static StoreStandIn store;

    private Host() {
    }

    /** The tour server of this run. */
    public static TourServer server() {
        return server;
    }

    /**
     * Prepares the host for one run: a new tour server with its data from stubs/ and the app
     * pointed at it, a new store, mounted storage, and none of the last run's process state.
     */
    public static void prepare() throws Exception {
        // Only the first run in a JVM finds no server to stop.
        if (server != null) {
            server.stop();
            if (ownHost != null) {
                ownHost.stop(0);
                ownHost = null;
            }
            // The last run's requests now fail at once; its background threads end meanwhile.
            Thread.sleep(200);
        }
        server = TourServer.start(TourServer.DEFAULT_DATA);
        pointTheAppAtTheServer();
        Application app = RuntimeEnvironment.getApplication();
        store = new StoreStandIn(app);
        // Robolectric hands this store to any bindService call whose intent has this action and
        // package.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(StoreStandIn.ACTION).setPackage(StoreStandIn.PACKAGE),
                new ComponentName(StoreStandIn.PACKAGE, "Store"), store);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A new process starts with none of the last run's singletons.
        clearStatic(DatabaseHelper.class, "instance");
        // The database helper is created again at once, on the current application, before the
        // remaining fields are reset.
        DatabaseHelper.getInstance(app);
        clearStatic(ApiRestAdapter.class, "instance");
        clearStatic(Picasso.class, "singleton");
        // Clearing the default EventBus also drops the subscribers left by the last run's
        // activities.
        clearStatic(EventBus.class, "defaultInstance");
        DatabaseHelper.user = null;
        PersistInfoHelper.boughtIds = new ArrayList<>();
        PersistInfoHelper.ticketsCount = 0L;
        PersistInfoHelper.ticketsInfinity = 0L;
        // firstLaunch goes back to true, as on a new install; MainActivityTest waits for it to
        // turn false.
        PersistInfoHelper.firstLaunch = true;
        DownloadTourFragment.needDropLastFragment = false;
    }

    /** Serves the run's tours from data of the test's own. */
    public static void serve(String tours) throws IOException {
        // The URL settings are pointed again because the new server may listen on another port.
        server.stop();
        server = TourServer.start(new ByteArrayInputStream(tours.getBytes(StandardCharsets.UTF_8)));
        pointTheAppAtTheServer();
    }

    /** Points one URL setting at a host of the test's own on loopback, answering with the handler. */
    public static void serveOwn(String setting, HttpHandler handler) throws IOException {
        // Port 0 lets the system pick a free port, which is read back below to build the URL.
        ownHost = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        ownHost.createContext("/", handler);
        ownHost.start();
        // Only this one setting changes, so the other URLs still reach the tour server.
        System.setProperty(setting, "http://127.0.0.1:" + ownHost.getAddress().getPort() + "/");
    }

    /**
     * Points one URL setting at a host of the test's own that passes every request on, but holds
     * the first one under the path until release is counted down: requested is counted down when
     * that request comes, answered once it has been answered.
     */
    public static void holdFirst(String setting, String path, CountDownLatch requested, CountDownLatch release,
            CountDownLatch answered) throws IOException {
        serveOwn(setting, exchange -> {
            // A request is held only while requested is still above zero. With a latch of 1, later
            // requests under the path and requests on any other path go straight through.
            boolean first = exchange.getRequestURI().getPath().startsWith(path) && requested.getCount() > 0;
            if (first) {
                requested.countDown();
                try {
                    // No executor is set on this HttpServer, so its handlers run on the server's
                    // one thread, and every other request to this host waits here too.
                    release.await();
                } catch (InterruptedException e) {
                    // Wrapping lets the handler throw only IOException.
                    throw new IOException(e);
                }
            }
            passOn(exchange);
            if (first) {
                answered.countDown();
            }
        });
    }

    /** Answers the GET with the tour server's own reply to it. */
    public static void passOn(HttpExchange exchange) throws IOException {
        // Resolves the request's path and query against the tour server's base URL and passes on
        // only the body.
        try (InputStream in = new URL(new URL(server.baseUrl()), exchange.getRequestURI().toString()).openStream()) {
            reply(exchange, in.readAllBytes());
        }
    }

    public static void reply(HttpExchange exchange, byte[] body) throws IOException {
        // Giving the exact length means the body is sent without chunking; close ends the
        // exchange.
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private static void pointTheAppAtTheServer() {
        System.setProperty("api.url", server.baseUrl());
        System.setProperty("media.url", server.baseUrl());
        System.setProperty("images.url", server.baseUrl());
    }

    /**
     * Starts the app for a returning user (welcome tour viewed): FirstTourActivity signs in and,
     * a second later, MainActivity is set up from the intent it started. firstStart false marks the
     * first start as past (no first-start welcome, J5); true leaves that to the app.
     */
    public static ActivityController<MainActivity> startMain(boolean firstStart) throws Exception {
        // commit writes the values synchronously, before the activity is built.
        SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(
                RuntimeEnvironment.getApplication()).edit().putBoolean("pref_tour_viewed", true);
        if (!firstStart) {
            prefs.putBoolean("pref_first_start", false);
        }
        prefs.commit();
        FirstTourActivity first = Robolectric.buildActivity(FirstTourActivity.class).setup().get();
        // Waits for sign-in, then a second of looper time lets FirstTourActivity start
        // MainActivity.
        settle(() -> DatabaseHelper.getInstance(first).getUser() != null);
        wait(1000);
        // Building from the intent FirstTourActivity started gives MainActivity the same extras it
        // gets on a device.
        return Robolectric.buildActivity(MainActivity.class, shadowOf(first).getNextStartedActivity()).setup();
    }

    private static void clearStatic(Class<?> type, String name) throws Exception {
        // getDeclaredField finds fields of that exact class only, private ones included; a missing
        // name throws NoSuchFieldException and fails prepare.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    /** Runs the main looper, letting background work finish, until the condition holds. */
    public static void settle(Callable<Boolean> condition) throws Exception {
        // The 15-second limit is wall-clock time, not looper time, because background threads run
        // in real time.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the app did not settle");
            }
            // Runs the messages due now on the main looper, then sleeps 20 ms so background
            // threads can post more.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // One last idle runs whatever the step that met the condition posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main looper's clock run on, as time passes on a device. */
    public static void wait(int millis) {
        // Advances the looper's clock and runs every message due by then; background threads get
        // no extra real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The texts of every shown TextView under the view. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // A hidden view hides its whole subtree, so neither it nor its children are listed.
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        // Empty texts are skipped; an EditText counts as a TextView, so typed text is listed.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // Depth-first in child order, so the list follows the layout's order.
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    /** Draws the view into a PNG file, as a frame drawn now. */
    public static void screenshot(View view, File file) throws IOException {
        // Setting the drawing time to now makes animations drawn in this frame take their time
        // from the current clock.
        ReflectionHelpers.setField(ReflectionHelpers.getField(view, "mAttachInfo"), "mDrawingTime",
                SystemClock.uptimeMillis());
        // The view must be laid out: a width or height of 0 makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
