/*
 * Robolectric tests for the FilePicker static entry points that Unity calls. Each test calls a
 * FilePicker method and then checks one of three things: the intents started from the activity
 * that setUp stores in UnityPlayer.currentActivity, the permission request made there, or the
 * messages logged under the tag UnitySendMessage. The picker tests follow one chain. The picker
 * call starts FilePickerActivity, openPicker builds that activity from the started intent, and the
 * activity asks for a document. The test then feeds back a result and checks which path or URI
 * reaches Unity.
 */
package com.rallator.filepicker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.Settings;

import androidx.core.content.ContextCompat;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

/** Picking a file, storage permissions and storage volumes, as Unity calls them. */
@RunWith(RobolectricTestRunner.class)
public class FilePickerTest {

    /**
     * Authority of Android's external storage documents provider; a document id "primary:X" here
     * names X under the primary external storage directory.
     */
    private static final String STORAGE_DOCUMENTS = "com.android.externalstorage.documents";

    private Activity activity;

    @Before
    public void setUp() {
        // setup() runs create, start and resume, so the activity is in a state to start other
        // activities and request permissions.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Static field, so every test replaces it with its own fresh activity before calling
        // FilePicker.
        UnityPlayer.currentActivity = activity;
    }

    private static List<ShadowLog.LogItem> unityMessages() {
        // Entries come in logging order, so get(0) is the first message sent to Unity in the test.
        return ShadowLog.getLogsForTag("UnitySendMessage");
    }

    /** Starts FilePickerActivity from the intent that the picker call started. */
    private FilePickerActivity openPicker() {
        // getNextStartedActivity removes the intent from the queue, so each started intent is
        // taken once; a second picker call needs a second openPicker.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(FilePickerActivity.class.getName(), started.getComponent().getClassName());
        // Only create() runs, because the tests expect the document request to be started from
        // onCreate.
        return Robolectric.buildActivity(FilePickerActivity.class, started).create().get();
    }

    @Test
    public void showVideoPicksAFileAndHandsItsPathToUnity() {
        FilePicker.ShowVideo(true);
        // peek leaves the intent queued so openPicker can still take it below.
        Intent started = shadowOf(activity).peekNextStartedActivity();
        assertEquals("video/*", started.getType());
        assertEquals("video", started.getStringExtra("type"));
        // The mode travels as the string "true", not as a boolean extra.
        assertEquals("true", started.getStringExtra("pickFileMode"));

        FilePickerActivity picker = openPicker();
        ShadowActivity.IntentForResult request = shadowOf(picker).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.getAction());
        assertEquals("video/*", request.intent.getType());

        // Document id "primary:Movies/film.mp4" is expected to resolve to <external
        // storage>/Movies/film.mp4, the path checked below.
        Uri document = DocumentsContract.buildDocumentUri(STORAGE_DOCUMENTS, "primary:Movies/film.mp4");
        shadowOf(picker).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(document));

        String path = new File(Environment.getExternalStorageDirectory(), "Movies/film.mp4").getPath();
        assertEquals("FilePicker.VideoPicked: " + path, unityMessages().get(0).msg);
        assertTrue(picker.isFinishing());
    }

    @Test
    public void showImageInFolderModeHandsAFolderUriToUnity() {
        // false selects folder mode, which the test expects to open a document tree rather than a
        // single document.
        FilePicker.ShowImage(false);
        FilePickerActivity picker = openPicker();
        ShadowActivity.IntentForResult request = shadowOf(picker).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, request.intent.getAction());

        Uri tree = DocumentsContract.buildTreeDocumentUri(STORAGE_DOCUMENTS, "primary:Pictures");
        shadowOf(picker).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(tree));

        String folder = Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "Pictures")).toString();
        assertEquals("FilePicker.ImagePicked: " + folder, unityMessages().get(0).msg);
    }

    @Test
    public void aCancelledPickSendsNothing() {
        FilePicker.ShowVideo(true);
        FilePickerActivity picker = openPicker();
        ShadowActivity.IntentForResult request = shadowOf(picker).getNextStartedActivityForResult();

        // A cancelled result carries no data intent at all, so the picker must cope with null
        // data.
        shadowOf(picker).receiveResult(request.intent, Activity.RESULT_CANCELED, null);

        assertTrue(unityMessages().isEmpty());
        assertTrue(picker.isFinishing());
    }

    @Test
    public void checksAndAsksForTheMediaPermissions() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).denyPermissions(Manifest.permission.READ_MEDIA_VIDEO);
        assertFalse(FilePicker.CheckPermission());
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_VIDEO);
        assertTrue(FilePicker.CheckPermission());

        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_MEDIA_VIDEO, true);
        assertTrue(FilePicker.shouldShowRequestPermissionRationale());

        FilePicker.PedirPermisos();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        assertArrayEquals(FilePicker.permissions(), request.requestedPermissions);
        assertArrayEquals(FilePicker.storage_permissions_33, FilePicker.permissions());
    }

    @Test
    public void followsAllFilesAccessAndOpensTheSettingsPages() {
        Application app = RuntimeEnvironment.getApplication();
        // A device has its primary storage volume.
        ShadowEnvironment.addExternalDir("emulated");
        AppOpsManager appOps = app.getSystemService(AppOpsManager.class);
        int uid = app.getApplicationInfo().uid;
        // MODE_ERRORED denies the all-files app op and MODE_ALLOWED grants it;
        // CheckPermisoTodoslosArchivos is expected to follow exactly that switch.
        appOps.setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, uid, app.getPackageName(), AppOpsManager.MODE_ERRORED);
        assertFalse(FilePicker.CheckPermisoTodoslosArchivos());
        appOps.setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, uid, app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        assertTrue(FilePicker.CheckPermisoTodoslosArchivos());

        // Both settings intents are expected to carry this fixed package URI, not one built from
        // app.getPackageName().
        Uri packageUri = Uri.parse("package:com.talleria.VRVideoPlayer");
        FilePicker.PermisoTodosLosArchivos();
        Intent allFiles = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, allFiles.getAction());
        assertEquals(packageUri, allFiles.getData());
        FilePicker.ShowPermissions();
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals(packageUri, details.getData());
    }

    @Test
    public void getAllDrivesGivesOneRootPerStorageVolume() {
        // One directory per mounted storage volume, in the same order that GetAllDrives must
        // return its roots.
        File[] dirs = ContextCompat.getExternalFilesDirs(activity, null);

        String[] roots = new FilePicker().GetAllDrives(activity);

        assertEquals(dirs.length, roots.length);
        // Each root must be a prefix of the app directory on the same volume, such as a root
        // /storage/emulated/0 for /storage/emulated/0/Android/data/app/files.
        for (int i = 0; i < dirs.length; i++)
            assertTrue(dirs[i].getPath().startsWith(roots[i]));
    }
}
