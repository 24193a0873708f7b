/*
 * A Robolectric shadow of Instrumentation that plays the Android host in tests. startService
 * queues intents that runServices later runs in one shared instance per service class. bindService
 * hands back that instance's binder through a main-thread post, and mediaFacts makes
 * ShadowMediaPlayer probe each source over HTTP. The state is static and lasts for a test;
 * FreshApp clears it before each one. Tests begin with launch, which also starts the local stream
 * server once, and settle drives the services, the main looper and posts from other threads until
 * the screen has caught up.
 */
package com.BelbeLor.PandaRadioApp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implements;
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import stubs.StreamServer;

/**
 * The host's part, which Android does and Robolectric does not: every service the app starts
 * runs in the real service class (an IntentService's work is waited for), bindService is answered
 * with the real service's binder, one instance of each service class serves both, and
 * MediaPlayer finds the facts of each data source. Robolectric uses it for every test
 * (robolectric.properties); {@link #launch} starts a screen as the launcher does.
 */
@Implements(Instrumentation.class)
public class AppHost extends ShadowInstrumentation {

    /**
     * Keyed by class name, one controller answers both starts and binds, so a screen bound to a
     * service sees the state its started commands left.
     */
    private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Services started and not yet run. As on a device, they run after the main thread's current
     * work (a screen's whole launch, say), when the host settles.
     */
    private static final List<Intent> pendingStarts = new ArrayList<>();
    /**
     * Start ids count up across all services in a test, from 1 after FreshApp resets the counter.
     */
    private static int lastStartId;
    /**
     * Static, so the server started by the first test serves all later ones in the same JVM.
     */
    private static StreamServer streamServer;

    @Override
    protected ComponentName startService(Intent intent) {
        // The super call keeps Robolectric's record of started services; the queue holds a copy,
        // so later changes to the caller's intent do not reach it.
        ComponentName name = super.startService(intent);
        pendingStarts.add(new Intent(intent));
        return name;
    }

    @Override
    protected boolean bindService(Intent intent, final ServiceConnection connection, int flags) {
        final ComponentName name = intent.getComponent();
        // Creates the service on first bind when needed. onBind is called straight away, but the
        // connection hears of it only on the main looper's next turn, as with asynchronous binding
        // on a device.
        final IBinder binder = service(name).get().onBind(intent);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                connection.onServiceConnected(name, binder);
            }
        });
        // Always reports success; an unknown class has already thrown IllegalArgumentException
        // from service().
        return true;
    }

    /**
     * Each test's app starts as a freshly started process: no service running, and no
     * LocalBroadcastManager left over with another app's receivers. Registered in
     * META-INF/services, Robolectric calls it before each test.
     */
    public static class FreshApp implements TestEnvironmentLifecyclePlugin {
        @Override
        public void onSetupApplicationState() {
            // Clears what the previous test left in static fields: service instances, queued
            // starts, the start-id counter and ShadowMediaPlayer's static state.
            services.clear();
            pendingStarts.clear();
            lastStartId = 0;
            ShadowMediaPlayer.resetStaticState();
            try {
                // LocalBroadcastManager keeps its singleton in the private mInstance field; once
                // it is null, the next getInstance builds a new one with no receivers.
                Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
                instance.setAccessible(true);
                instance.set(null, null);
            } catch (ReflectiveOperationException e) {
                // Set-up fails at once rather than running the test with the old receivers.
                throw new IllegalStateException(e);
            }
        }
    }

    /** The one instance of a service class, created when it is first started or bound. */
    public static ServiceController<? extends Service> service(ComponentName name) {
        ServiceController<? extends Service> controller = services.get(name.getClassName());
        if (controller == null) {
            try {
                // create() runs only onCreate; onStartCommand and onBind come later from
                // runService and bindService.
                controller = Robolectric.buildService(Class.forName(name.getClassName()).asSubclass(Service.class)).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalArgumentException(e);
            }
            services.put(name.getClassName(), controller);
        }
        return controller;
    }

    private static void runService(Intent intent) {
        Service service = service(intent.getComponent()).get();
        // On an IntentService this only queues the intent on its worker looper, so onHandleIntent
        // has not run yet.
        service.onStartCommand(intent, 0, ++lastStartId);
        if (service instanceof IntentService) {
            try {
                // mServiceLooper is private, so reflection reaches the worker looper; idling it
                // runs onHandleIntent on this thread before runService returns.
                Field looper = IntentService.class.getDeclaredField("mServiceLooper");
                looper.setAccessible(true);
                shadowOf((Looper) looper.get(service)).idle();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * What a device finds for a data source: a file served with its length plays for that long
     * at 128 kbit/s, a live stream plays on, and a source that cannot be reached fails.
     */
    private static ShadowMediaPlayer.MediaInfo mediaFacts(DataSource source) {
        String address;
        try {
            // DataSource keeps the string it was made from in a private field, and that address is
            // what gets probed.
            Field field = DataSource.class.getDeclaredField("dataSource");
            field.setAccessible(true);
            address = (String) field.get(source);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // 24 hours, kept for a source that sends no Content-Length, so a live stream plays on.
        int duration = 24 * 3600 * 1000;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
            // Short timeouts make an unreachable source fail within about two seconds per probe.
            connection.setConnectTimeout(2000);
            connection.setReadTimeout(2000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                // Any answer other than 200 counts as unreachable.
                throw new IOException(address + ": " + connection.getResponseMessage());
            }
            long length = connection.getContentLengthLong();
            connection.disconnect();
            if (length > 0) {
                // At 128 kbit/s, that is 128 bits per ms: 160000 bytes give 160000*8/128 = 10000
                // ms.
                duration = (int) (length * 8 / 128);
            }
        } catch (IOException | ClassCastException e) {
            // The second argument is the preparation delay in ms.
            ShadowMediaPlayer.MediaInfo failing = new ShadowMediaPlayer.MediaInfo(duration, 100);
            // Robolectric raises no error at offset 0, so it comes 1 ms into playback.
            failing.scheduleErrorAtOffset(1, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
            return failing;
        }
        // The completion is scheduled at the duration given here.
        return new ShadowMediaPlayer.MediaInfo(duration, 100);
    }

    /** Runs the services started so far, each followed by what it posts to the main thread. */
    public static void runServices() {
        // Runs the queue in start order until it is empty, since a service, or what it posts, may
        // start further services.
        while (!pendingStarts.isEmpty()) {
            runService(pendingStarts.remove(0));
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Starts a screen as the launcher does, with the stand-in stream server running. */
    public static <T extends Activity> ActivityController<T> launch(Class<T> screen) {
        startStreamServer();
        // The provider is set before setup, so the screen's first prepare already gets these
        // facts.
        ShadowMediaPlayer.setMediaInfoProvider(AppHost::mediaFacts);
        ActivityController<T> controller = Robolectric.buildActivity(screen).setup();
        // Lets the services started during launch, and what they post, finish before the test
        // looks.
        settle();
        return controller;
    }

    /** Stops the screen, points its saved list at a port where nothing listens, and brings it back. */
    public static void reopenWithStationsUnreachable(ActivityController<?> controller, String filename) throws IOException {
        int closedPort;
        // Port 0 gets a free port, which is closed at once, so connections to it are refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        controller.pause().stop();
        // Settling after the stop runs whatever the stop started before the file is rewritten.
        settle();
        Path saved = new File(controller.get().getFilesDir(), filename).toPath();
        // Every occurrence of localhost:18000 in the saved file is rewritten; a file without it is
        // left as it was.
        Files.writeString(saved, Files.readString(saved).replace("localhost:18000", "localhost:" + closedPort));
        // The same activity goes through its start-up steps again and finds the edited file.
        controller.restart().start().resume();
        settle();
    }

    /**
     * The stand-in on the port the station arrays name, once for all tests; where the port is
     * taken, the stand-in started by hand (`java stubs/StreamServer.java`) serves.
     */
    static void startStreamServer() {
        // Tried once per JVM at most while it succeeds; a failed start leaves streamServer null,
        // so each later launch tries again and prints the note again.
        if (streamServer == null) {
            try {
                streamServer = new StreamServer(18000).start();
            } catch (IOException e) {
                System.out.println("Port 18000 is taken: using the stream server already there.");
            }
        }
    }

    /**
     * Runs the services started so far and lets the main thread run what is due within half a
     * second, a few times over, so that work on other threads (track info, downloads) gets to
     * post its results.
     */
    public static void settle() {
        // Six rounds of 500 ms of looper time plus 50 ms of real sleep: about 3 s of posted delays
        // and 300 ms of wall time for background threads to post their results.
        for (int i = 0; i < 6; i++) {
            runServices();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        // A last idle runs whatever the final sleep let other threads post.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The text of a TextView below a view. */
    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The screen's status line: the title of what plays. */
    public static String status(Activity screen) {
        return text(screen.getWindow().getDecorView(), R.id.track_title);
    }

    /** The views of the dialog shown last, such as the track info. */
    public static View infoDialog() {
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /** A row of a screen's list. */
    public static View row(Activity screen, int position) {
        // getChildAt counts laid-out children, so position counts the rows on screen, not the
        // adapter position.
        return ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(position);
    }

    /** Long-presses a row and picks an item of its context menu, as a person does. */
    public static void pickFromRowMenu(Activity screen, int position, String label) {
        // performLongClick returns false when no listener handles it, which means the row has no
        // menu.
        if (!row(screen, position).performLongClick()) {
            throw new AssertionError("row " + position + " has no menu");
        }
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        // Items are matched by their string form, exactly against the label.
        for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++) {
            if (label.equals(String.valueOf(menu.getListView().getAdapter().getItem(i)))) {
                shadowOf(menu).clickOnItem(i);
                settle();
                return;
            }
        }
        throw new AssertionError(label + " is not in the row's menu");
    }

    /** The actions of the broadcasts that reach the app's receivers for that action from now on. */
    public static List<String> listen(Context context, String action) {
        // Broadcasts sent with sendBroadcast reach the list only when the main looper runs.
        final List<String> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter(action);
        // A filter must hold every category an intent carries, so adding CATEGORY_DEFAULT lets
        // intents that carry it match too.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is never unregistered; FreshApp's reset of LocalBroadcastManager drops it
        // before the next test.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent.getAction());
            }
        }, filter);
        return received;
    }

    /** What the screen shows: its title, its rows and its status line. */
    public static String describe(AppCompatActivity screen) {
        StringBuilder text = new StringBuilder("Title: ").append(screen.getSupportActionBar().getTitle()).append('\n');
        RecyclerView rows = screen.findViewById(R.id.recycler);
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            // Each row needs text1 and text2 TextViews and prints as two spaces, then "Name |
            // Detail".
            text.append("  ").append(((TextView) row.findViewById(android.R.id.text1)).getText())
                    .append(" | ").append(((TextView) row.findViewById(android.R.id.text2)).getText()).append('\n');
        }
        TextView title = screen.findViewById(R.id.track_title);
        TextView time = screen.findViewById(R.id.time_current);
        // A screen without the title or time view prints that part as empty.
        return text.append("Status: ").append(title != null ? title.getText() : "")
                .append("  ").append(time != null ? time.getText() : "").toString();
    }

    /** Draws the screen into a PNG file. */
    public static void snapshot(Activity screen, File file) throws IOException {
        View root = screen.getWindow().getDecorView();
        // At least 1x1, since createBitmap rejects a zero size, as for a screen not yet laid out.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
