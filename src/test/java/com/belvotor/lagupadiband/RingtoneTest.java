/*
 * Drives the context-menu path that makes a track the ringtone, notification or alarm sound, under
 * Robolectric. Each test grants or denies the write-settings app op and the storage permission,
 * sets the phone type through shadows, and picks a menu entry with PlaybackTest.contextItem, whose
 * first argument chooses the sound kind (1 ringtone, 2 notification, 3 alarm in these tests) and
 * whose second chooses the track. The outcome is then read from SetRingtoneService's broadcasts,
 * from the queue of started services, or from the latest toast. A successful run inserts a
 * MediaStore row, copies the audio into it and points the matching Settings.System key at it; a
 * failed fetch deletes the inserted row again.
 */
package com.belvotor.lagupadiband;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Process;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    @BeforeClass
    public static void radio() throws Exception {
        ServiceHost.startRadio();
    }

    /**
     * Denial uses MODE_ERRORED, so the activity takes the path that opens the system
     * write-settings screen.
     */
    private static void allowWriteSettings(Context context, boolean allowed) {
        shadowOf((AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OP_WRITE_SETTINGS,
                Process.myUid(), context.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /**
     * PHONE_TYPE_NONE is what brings up the no-phone refusal for ringtones.
     */
    private static void setPhone(Context context, boolean phone) {
        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(phone ? TelephonyManager.PHONE_TYPE_GSM : TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Consumes started-service intents until it finds a SetRingtoneService start, dropping any
     * others on the way; a later call sees only newer starts, and null means none was queued.
     */
    private static Intent ringtoneStart(ServiceHost host) {
        for (Intent intent; (intent = shadowOf(host.app).getNextStartedService()) != null; ) {
            if (intent.getComponent().getClassName().endsWith("SetRingtoneService")) {
                return intent;
            }
        }
        return null;
    }

    /**
     * Idling the main looper after the click lets the button's handlers run before the test
     * asserts.
     */
    private static void click(int button) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(button).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void ringtoneOnAnAssetTrackBecomesTheDefaultRingtone() throws Exception {
        ServiceHost host = new ServiceHost();
        List<String> heard = ServiceHost.listen(host.app, "com.belvotor.lagupadiband.SetRingtoneService.",
                "com.belvotor.lagupadiband.SetRingtoneService.ERROR_MESSAGE", "RINGTONE_SET", "ERROR");
        setPhone(host.app, true);
        allowWriteSettings(host.app, true);
        shadowOf(host.app).grantPermissions(STORAGE);
        Audio480384 activity = PlaybackTest.ready(host, null);
        // The resolver comes from the service itself, so its shadow records the service's inserts
        // and deletes.
        android.content.ContentResolver resolver = host.service(SetRingtoneService.class).getContentResolver();
        activity.onContextItemSelected(PlaybackTest.contextItem(1, 0));
        assertTrue(host.runUntil(() -> !heard.isEmpty(), 10000));
        assertEquals("RINGTONE_SET", heard.get(0));

        String ringtone = Settings.System.getString(host.app.getContentResolver(), Settings.System.RINGTONE);
        // The chosen ringtone is a row under the external audio content URI.
        assertTrue(ringtone.startsWith(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.toString()));
        ContentValues values = shadowOf(resolver).getInsertStatements().get(0).getContentValues();
        assertTrue(values.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
        assertEquals(Environment.DIRECTORY_RINGTONES, values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertEquals("track1.wav", values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        // The bytes in the new MediaStore row must equal the asset file byte for byte.
        ByteArrayOutputStream asset = new ByteArrayOutputStream();
        try (InputStream in = host.app.getAssets().open("audio/track1.wav")) {
            in.transferTo(asset);
        }
        ByteArrayOutputStream entry = new ByteArrayOutputStream();
        try (InputStream in = resolver.openInputStream(Uri.parse(ringtone))) {
            in.transferTo(entry);
        }
        assertArrayEquals(asset.toByteArray(), entry.toByteArray());
    }

    @Test
    public void aSoundThatCannotBeFetchedLeavesNoMediaStoreEntry() {
        ServiceHost host = new ServiceHost();
        List<String> heard = ServiceHost.listen(host.app, "com.belvotor.lagupadiband.SetRingtoneService.",
                "com.belvotor.lagupadiband.SetRingtoneService.ERROR_MESSAGE", "RINGTONE_SET", "ERROR");
        allowWriteSettings(host.app, true);
        shadowOf(host.app).grantPermissions(STORAGE);
        Audio480384 activity = PlaybackTest.ready(host, null);
        android.content.ContentResolver resolver = host.service(SetRingtoneService.class).getContentResolver();
        AudioItem remote = Audio480384_PlaylistManager.getCurrentPlaylist().getItem(2);
        String uri = remote.uri;
        // Pointing the remote item at a missing file makes the fetch fail with HTTP 404; the
        // original URI is kept for the retry.
        remote.uri = "http://127.0.0.1:8765/files/gone.wav";
        activity.onContextItemSelected(PlaybackTest.contextItem(2, 2));
        assertTrue(host.runUntil(() -> !heard.isEmpty(), 10000));
        assertTrue(heard.get(0), heard.get(0).startsWith("ERROR:Unable to set the sound: HTTP 404"));
        // The row is inserted before the fetch and removed once it fails, leaving the notification
        // setting unset.
        assertEquals(1, shadowOf(resolver).getInsertStatements().size());
        assertEquals(1, shadowOf(resolver).getDeleteStatements().size());
        Uri deleted = shadowOf(resolver).getDeleteStatements().get(0).getUri();
        // The trailing numeric row id is stripped so only the table URI is compared.
        assertEquals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.toString(), deleted.toString().replaceAll("/\\d+$", ""));
        assertNull(Settings.System.getString(host.app.getContentResolver(), Settings.System.NOTIFICATION_SOUND));

        // With the URI restored the same request succeeds, no further delete happens, and the
        // setting names a new row.
        remote.uri = uri;
        activity.onContextItemSelected(PlaybackTest.contextItem(2, 2));
        assertTrue(host.runUntil(() -> heard.size() == 2, 10000));
        assertEquals("RINGTONE_SET", heard.get(1));
        assertEquals(1, shadowOf(resolver).getDeleteStatements().size());
        assertNotEquals(deleted.toString(), Settings.System.getString(host.app.getContentResolver(), Settings.System.NOTIFICATION_SOUND));
    }

    @Test
    public void withoutTheWriteSettingsGrantTheSystemScreenIsAskedFirst() {
        ServiceHost host = new ServiceHost();
        allowWriteSettings(host.app, false);
        shadowOf(host.app).grantPermissions(STORAGE);
        Audio480384 activity = PlaybackTest.ready(host, null);
        activity.onContextItemSelected(PlaybackTest.contextItem(2, 1));
        // Accepting the dialog opens the write-settings screen for a result, and no service start
        // happens yet.
        click(DialogInterface.BUTTON_POSITIVE);
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertNull(ringtoneStart(host));
        allowWriteSettings(host.app, true);
        // Once the grant is in place, the result for request code 50 resumes the held request with
        // type 2 and the chosen item.
        activity.onActivityResult(50, 0, null);
        Intent start = ringtoneStart(host);
        assertEquals(2, start.getIntExtra("com.belvotor.lagupadiband.SetRingtoneService.RINGTONE_TYPE", 0));
        assertEquals("Evening Rain", ((AudioItem) start.getParcelableExtra("com.belvotor.lagupadiband.SetRingtoneService.AUDIO_ITEM")).title);

        // With the grant present this selection starts the service at once; its start is drained
        // at the ringtoneStart call below.
        activity.onContextItemSelected(PlaybackTest.contextItem(2, 1));
        allowWriteSettings(host.app, false);
        activity.onContextItemSelected(PlaybackTest.contextItem(2, 1));
        // Declining the dialog drops the held request, so a later grant and result start nothing.
        click(DialogInterface.BUTTON_NEGATIVE);
        allowWriteSettings(host.app, true);
        ringtoneStart(host);
        activity.onActivityResult(50, 0, null);
        assertNull("declining dropped the request", ringtoneStart(host));
    }

    @Test
    public void withoutStoragePermissionItIsRequestedAndTheAnswerFinishesTheRequest() {
        ServiceHost host = new ServiceHost();
        allowWriteSettings(host.app, true);
        shadowOf(host.app).denyPermissions(STORAGE);
        Audio480384 activity = PlaybackTest.ready(host, null);
        activity.onContextItemSelected(PlaybackTest.contextItem(3, 0));
        // Without storage permission the request goes out with code 3, and a granted answer starts
        // the service with type 4.
        assertEquals(STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(3, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(3, new String[]{STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(4, ringtoneStart(host).getIntExtra("com.belvotor.lagupadiband.SetRingtoneService.RINGTONE_TYPE", 0));

        // When a rationale is due, an explanation dialog comes first; accepting it asks again, and
        // a denied answer starts nothing.
        shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        activity.onContextItemSelected(PlaybackTest.contextItem(3, 0));
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(3, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(3, new String[]{STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        assertNull(ringtoneStart(host));
    }

    @Test
    public void refusalsShowTheirToastAndStartNothing() {
        ServiceHost host = new ServiceHost();
        allowWriteSettings(host.app, true);
        shadowOf(host.app).grantPermissions(STORAGE);
        // Built directly without ready, so no playlist exists yet and the choice is refused.
        Audio480384 early = Robolectric.buildActivity(Audio480384.class).setup().get();
        early.onContextItemSelected(PlaybackTest.contextItem(2, 0));
        assertEquals("There is no playlist", ShadowToast.getTextOfLatestToast());

        Audio480384 activity = PlaybackTest.ready(host, null);
        activity.onContextItemSelected(PlaybackTest.contextItem(3, 3));
        assertEquals("A live stream can't be set as the alarm sound", ShadowToast.getTextOfLatestToast());
        setPhone(host.app, false);
        activity.onContextItemSelected(PlaybackTest.contextItem(1, 0));
        assertEquals("A ringtone can't be set on a device without a phone", ShadowToast.getTextOfLatestToast());
        // With external storage removed, the notification request is refused.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        activity.onContextItemSelected(PlaybackTest.contextItem(2, 0));
        assertEquals("Can't set the notification sound without external storage", ShadowToast.getTextOfLatestToast());
        // None of the refused choices started the ringtone service.
        assertNull(ringtoneStart(host));
    }
}
