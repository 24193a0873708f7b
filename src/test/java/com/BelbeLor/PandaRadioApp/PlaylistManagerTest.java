/*
 * Runs each screen's playlist manager service through its EXPAND, SAVE, LOAD and CANCEL intents.
 * It checks the local broadcasts the manager answers with and the playlist it leaves in its static
 * holder. Manager spells each screen's action, extra and broadcast names from a package prefix and
 * the screen name taken from the manager class. listen registers a receiver for that screen's
 * broadcasts before any intent is sent, and run starts each intent and then calls
 * AppHost.runServices. Both tests loop over every manager, so the first failing screen ends the
 * loop and is named in the assertion message.
 */
package com.BelbeLor.PandaRadioApp;

import static org.junit.Assert.assertEquals;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /** A screen's playlist manager, the prefix its screen spells the manager's strings with, and its last playlist. */
    private static final class Manager {
        final Class<?> service;
        final String prefix;
        /**
         * Each manager names its static playlist setter and getter differently, so the table
         * passes them as method references.
         */
        final Consumer<Playlist> setLast;
        final Supplier<Playlist> getLast;
        final String screen;

        Manager(Class<?> service, String prefix, Consumer<Playlist> setLast, Supplier<Playlist> getLast) {
            this.service = service;
            this.prefix = prefix;
            this.setLast = setLast;
            this.getLast = getLast;
            // For example, Radio240215_PlaylistManager gives "Radio240215", which then appears in
            // action names, file names, resource names and the playlist id.
            this.screen = service.getSimpleName().replace("_PlaylistManager", "");
        }

        Intent intent(String action) {
            // Actions carry the screen name, for example prefix +
            // ".Radio240215.PlaylistManager.action.LOAD", so each screen's manager has its own
            // set.
            return new Intent(prefix + "." + screen + ".PlaylistManager.action." + action, null,
                    RuntimeEnvironment.getApplication(), service);
        }

        String extra(String name) {
            // Extras, unlike actions and broadcasts, carry no screen name.
            return prefix + ".PlaylistManager.extra." + name;
        }
    }

    /**
     * The prefixes differ between managers, so each manager's strings must be spelled with its own
     * prefix; an intent with the wrong prefix finds no handler and the expected broadcasts never
     * come.
     */
    private static final Manager[] MANAGERS = {
            new Manager(Radio240215_PlaylistManager.class, "com.SampleStudio.PandaRadioApp",
                    Radio240215_PlaylistManager::setLastPlaylist, Radio240215_PlaylistManager::getLastPlaylist),
            new Manager(Radio240216_PlaylistManager.class, "com.ExampleStudio.PandaRadioApp",
                    Radio240216_PlaylistManager::setCurrentPlaylist, Radio240216_PlaylistManager::getCurrentPlaylist),
            new Manager(Radio240217_PlaylistManager.class, "com.SampleStudio.PandaRadioApp",
                    Radio240217_PlaylistManager::setCurrentPlaylist, Radio240217_PlaylistManager::getCurrentPlaylist),
            new Manager(Radio240218_PlaylistManager.class, "com.BelbeLor.PandaRadioApp",
                    Radio240218_PlaylistManager::setCurrentPlaylist, Radio240218_PlaylistManager::getCurrentPlaylist),
            new Manager(Radio240219_PlaylistManager.class, "com.BelbeLor.PandaRadioApp",
                    Radio240219_PlaylistManager::setLastPlaylist, Radio240219_PlaylistManager::getLastPlaylist),
            new Manager(Radio240220_PlaylistManager.class, "com.BelbeLor.PandaRadioApp",
                    Radio240220_PlaylistManager::setPlaylist, Radio240220_PlaylistManager::getPlaylist),
            new Manager(Radio240221_PlaylistManager.class, "com.BelbeLor.PandaRadioApp",
                    Radio240221_PlaylistManager::setSharedPlaylist, Radio240221_PlaylistManager::getSharedPlaylist),
            new Manager(Radio240222_PlaylistManager.class, "com.SampleStudio.PandaRadioApp",
                    Radio240222_PlaylistManager::setLoadedPlaylist, Radio240222_PlaylistManager::getLoadedPlaylist),
            new Manager(Radio240223_PlaylistManager.class, "com.BelbeLor.PandaRadioApp",
                    Radio240223_PlaylistManager::setCurrentPlaylist, Radio240223_PlaylistManager::getCurrentPlaylist),
            new Manager(Radio240224_PlaylistManager.class, "com.ExampleStudio.PandaRadioApp",
                    Radio240224_PlaylistManager::setCurrentPlaylist, Radio240224_PlaylistManager::getCurrentPlaylist),
            new Manager(Radio247294_PlaylistManager.class, "com.BelbeLor.PandaRadioApp",
                    Radio247294_PlaylistManager::setCurrentPlaylist, Radio247294_PlaylistManager::getCurrentPlaylist),
            new Manager(Radio247309_PlaylistManager.class, "com.example.PandaRadioApp",
                    Radio247309_PlaylistManager::setLoadedPlaylist, Radio247309_PlaylistManager::getLoadedPlaylist),
            new Manager(Radio247331_PlaylistManager.class, "com.example.streamapp",
                    Radio247331_PlaylistManager::setCurrentPlaylist, Radio247331_PlaylistManager::getCurrentPlaylist),
    };

    private final Context context = RuntimeEnvironment.getApplication();

    /** The manager's broadcasts, each as "ACTION" or "ACTION STATUS", as a screen's receiver gets them. */
    private List<String> listen(final Manager manager) {
        // Broadcast names follow the same pattern of prefix and screen name as the actions.
        final String broadcast = manager.prefix + "." + manager.screen + ".PlaylistManager.broadcast.";
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(broadcast + action);
        }
        // An IntentFilter rejects an intent that has any category the filter lacks, so listing the
        // default category lets broadcasts that carry it match as well as those with none.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        final List<String> heard = new ArrayList<>();
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                String status = intent.getStringExtra(manager.extra("STATUS"));
                // Strips the shared prefix and appends the status extra when there is one, for
                // example "PLAYLIST_NOT_LOADED NOT_FOUND".
                heard.add(intent.getAction().substring(broadcast.length()) + (status != null ? " " + status : ""));
            }
        }, filter);
        // The receiver stays registered, so the returned list keeps filling as later intents run.
        return heard;
    }

    private void run(Intent intent) {
        // runServices is called after every start so that each intent's work and broadcasts come
        // before the next intent is started; the expected order of broadcasts depends on it.
        context.startService(intent);
        AppHost.runServices();
    }

    private Intent load(Manager manager, String filename) {
        return manager.intent("LOAD").putExtra(manager.extra("FILENAME"), filename);
    }

    /** The screen's string array R.array.RadioNNNNNN_track_... */
    private int arrayId(Manager manager, String kind) {
        // getIdentifier returns 0 when the screen has no such array, and the manager would then be
        // handed a resource id of 0.
        return context.getResources().getIdentifier(manager.screen + "_track_" + kind, "array", context.getPackageName());
    }

    /** The empty list a screen hands its manager before EXPAND. */
    private void handEmptyPlaylist(Manager manager) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        // The loaded playlist is later asserted to carry this id, so it must survive EXPAND, SAVE
        // and LOAD.
        expander.id = "com.BelbeLor.PandaRadioApp." + manager.screen;
        manager.setLast.accept(expander.build());
    }

    @Test
    public void eachManagerExpandsItsScreensStationsSavesThemAndLoadsThemBack() {
        for (Manager manager : MANAGERS) {
            List<String> heard = listen(manager);
            String file = manager.screen + "_playlist.json";
            handEmptyPlaylist(manager);
            Intent expand = manager.intent("EXPAND")
                    .putExtra(manager.extra("FILENAME"), file)
                    .putExtra(manager.extra("SAVE_AFTER_EXPANDING"), true);
            for (String[] array : new String[][] {{"FILES", "files"}, {"TITLES", "titles"},
                    {"DESCRIPTIONS", "descriptions"}, {"TRACK_TYPES", "types"}}) {
                // Each array goes by resource id, for example FILES_RES_ID with the id of
                // Radio240215_track_files.
                expand.putExtra(manager.extra(array[0] + "_RES_ID"), arrayId(manager, array[1]));
            }
            // With SAVE_AFTER_EXPANDING one EXPAND yields two broadcasts, PLAYLIST_EXPANDED and
            // then PLAYLIST_SAVED.
            run(expand);
            // Clearing the holder means the playlist checked below can only be the one LOAD read
            // from the file.
            manager.setLast.accept(null);
            run(load(manager, file));

            assertEquals(manager.screen, List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "PLAYLIST_LOADED"), heard);
            Playlist loaded = manager.getLast.get();
            assertEquals("com.BelbeLor.PandaRadioApp." + manager.screen, loaded.id);
            String[] files = context.getResources().getStringArray(arrayId(manager, "files"));
            String[] titles = context.getResources().getStringArray(arrayId(manager, "titles"));
            assertEquals(files.length, loaded.size());
            for (int i = 0; i < files.length; i++) {
                // Items match the screen's arrays by position, so expanding into an empty list
                // keeps the arrays' order.
                assertEquals(files[i], loaded.getItem(i).uri);
                assertEquals(titles[i], loaded.getItem(i).title);
            }
        }
    }

    @Test
    public void aLoadThatFindsNothingUsableSaysWhyAndACancelDropsTheNextLoad() throws InterruptedException {
        for (Manager manager : MANAGERS) {
            List<String> heard = listen(manager);
            // A file that was never written yields PLAYLIST_NOT_LOADED with status NOT_FOUND.
            run(load(manager, "missing.json"));
            // An empty filename is reported as ERROR with ERROR_LOADING, not as not found.
            run(load(manager, ""));
            handEmptyPlaylist(manager);
            run(manager.intent("SAVE").putExtra(manager.extra("FILENAME"), "old.json"));
            // The 5 ms sleep makes the saved file older than the next load's 1 ms maximum age, so
            // that load reports STALE instead of loading it.
            Thread.sleep(5);
            run(load(manager, "old.json").putExtra(manager.extra("MAX_AGE_MILLISECS"), 1L));
            // CANCEL broadcasts nothing itself; it makes the following LOAD, of a file that
            // exists, end with ERROR CANCELLED_LOADING.
            run(manager.intent("CANCEL"));
            run(load(manager, "old.json"));

            assertEquals(manager.screen, List.of("PLAYLIST_NOT_LOADED NOT_FOUND", "ERROR ERROR_LOADING", "PLAYLIST_SAVED",
                    "PLAYLIST_NOT_LOADED STALE", "ERROR CANCELLED_LOADING"), heard);
        }
    }
}
