package com.belvotor.lagupadiband;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.RuntimeEnvironment;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays the Android system's part under Robolectric, which records service starts and binds but
 * runs no service: it creates each service once, hands it the intents started for it, answers the
 * screen's binds with the services' own binders, and runs the main looper. It also plays the
 * device's decoder: every data source prepares as a track of the given length, but those named in
 * unplayable, and an asset's file descriptor is named by its offset in the package.
 */
final class ServiceHost {
    static final int PORT = 8765;
    private static RadioServer radio;

    final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, Service> services = new HashMap<>();
    private final Map<Service, Integer> lastStartIds = new HashMap<>();
    private int startId;

    ServiceHost() {
        this(120000, "never");
    }

    ServiceHost(final int trackMillis, final String unplayable) {
        ShadowMediaPlayer.setMediaInfoProvider(source -> source.equals(DataSource.toDataSource(unplayable))
                ? null : new ShadowMediaPlayer.MediaInfo(trackMillis, 10));
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The app's static state outlives a test; a new host starts from none, as a new process.
        AudioCacheService.registerCache("audio_cache.dat", null);
        AudioCacheService.registerCache("Audio480384_cache.dat", null);
        Audio480384_PlaylistManager.setCurrentPlaylist(null);
        try {
            java.lang.reflect.Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        IBinder player = service(AudioService.class).onBind(null);
        bind(new Intent("com.belvotor.lagupadiband.audio.action.START", null, app, AudioService.class), player);
        bind(new Intent("com.belvotor.lagupadiband.audio.action.PLAY", null, app, AudioService.class), player);
        bind(new Intent(app, AudioCacheService.class), service(AudioCacheService.class).onBind(null));
    }

    /** The stand-in radio server of the sample playlist, started once for the whole run. */
    static synchronized void startRadio() throws IOException {
        if (radio == null) {
            radio = new RadioServer(PORT, new File("stubs/radio/stream.wav"), new File("stubs/radio/files"), 64, 32, "Padi Radio Loop");
            radio.start();
        }
    }

    /** Stops the radio stand-in, so that its port can be taken by a server that is no radio. */
    static synchronized void stopRadio() throws IOException {
        if (radio != null) {
            radio.stop();
            radio = null;
        }
    }

    private void bind(Intent intent, IBinder binder) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), binder);
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        Service service = services.get(type);
        if (service == null) {
            service = Robolectric.buildService(type).create().get();
            services.put(type, service);
        }
        return (T) service;
    }

    /**
     * Records the local broadcasts whose actions are prefix plus one of words, each as its word,
     * followed by ":" and its extra named extraKey when it has one.
     */
    static List<String> listen(Context context, final String prefix, final String extraKey, String... words) {
        final List<String> heard = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String word : words) {
            filter.addAction(prefix + word);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                String value = extraKey != null ? intent.getStringExtra(extraKey) : null;
                heard.add(intent.getAction().substring(prefix.length()) + (value != null ? ":" + value : ""));
            }
        }, filter);
        return heard;
    }

    /** Runs the main looper and delivers started services' intents, until done holds or time is up. */
    boolean runUntil(BooleanSupplier done, long timeoutMillis) {
        long deadline = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            pump();
            if (done.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > deadline) {
                return false;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    /** Runs for a while whatever happens, for work that should not happen. */
    void runFor(long millis) {
        runUntil(() -> false, millis);
    }

    /** Delivers what is started and runs the main looper; its clock moves on 10 ms each time. */
    void pump() {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            // Robolectric records a bind as a start too; these two intents are only ever bound.
            if ("com.belvotor.lagupadiband.audio.action.START".equals(intent.getAction())
                    || (intent.getAction() == null && intent.getComponent().getClassName().endsWith(".AudioCacheService"))) {
                continue;
            }
            try {
                Service service = service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
                lastStartIds.put(service, ++startId);
                service.onStartCommand(intent, 0, startId);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
            destroyStopped();
        }
        destroyStopped();
    }

    /**
     * A service that stopped itself, with no id or with the id of its last start, is destroyed;
     * the next start makes a new one. The bound services never stop themselves.
     */
    private void destroyStopped() {
        for (Service service : new ArrayList<>(services.values())) {
            Integer last = lastStartIds.get(service);
            int stopId = shadowOf(service).getStopSelfId();
            if (shadowOf(service).isStoppedBySelf() && (stopId == 0 || (last != null && stopId >= last))) {
                services.values().remove(service);
                lastStartIds.remove(service);
                service.onDestroy();
            }
        }
    }
}
