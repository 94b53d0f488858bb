/*
 * Static helpers callable from Unity act on UnityPlayer.currentActivity: they launch
 * FilePickerActivity for videos or images, open system settings screens, and check or request
 * storage permissions. The permission logic branches on Android 13 (TIRAMISU): from that level up
 * it uses the media permissions, with READ_MEDIA_VIDEO as the one probed, and below it the legacy
 * external storage pair. The instance methods map each app-specific external files directory to
 * the root of its storage volume. Methods that use currentActivity need it to be set before they
 * are called.
 */
package com.rallator.filepicker;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.unity3d.player.UnityPlayer;

import java.io.File;

public class FilePicker extends Activity {

    /**
     * Legacy storage permissions, requested below Android 13; the array is public and mutable, so
     * any change to it affects later requests.
     */
    public static String[] storage_permissions = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
    };

    /**
     * Media permissions requested on Android 13 and above, although only READ_MEDIA_VIDEO is ever
     * checked.
     */
    public static String[] storage_permissions_33 = {
            Manifest.permission.READ_MEDIA_IMAGES,
            Manifest.permission.READ_MEDIA_AUDIO,
            Manifest.permission.READ_MEDIA_VIDEO
    };

    public static String[] todosLosArchivos = {
            Manifest.permission.MANAGE_EXTERNAL_STORAGE
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Starts FilePickerActivity with a video MIME type; the mode travels as the string extra
     * "true" or "false" under pickFileMode, so the receiver must read a string, not a boolean.
     */
    public static void ShowVideo(boolean pickFileMode) {
        Activity activity = UnityPlayer.currentActivity;
        Intent intent = new Intent(activity, FilePickerActivity.class);
        intent.setType("video/*");
        intent.putExtra("type", "video");
        if (pickFileMode)
            intent.putExtra("pickFileMode", "true");
        else
            intent.putExtra("pickFileMode", "false");
        activity.startActivity(intent);
    }



    /**
     * Same launch as ShowVideo but with the image MIME type and the type extra "image".
     */
    public static void ShowImage(boolean pickFileMode) {
        Activity activity = UnityPlayer.currentActivity;
        Intent intent = new Intent(activity, FilePickerActivity.class);
        intent.setType("image/*");
        intent.putExtra("type", "image");
        if (pickFileMode)
            intent.putExtra("pickFileMode", "true");
        else
            intent.putExtra("pickFileMode", "false");
        activity.startActivity(intent);
    }

    /**
     * Opens the app details settings page for the fixed package string rather than for
     * currentActivity's own package name.
     */
    public static void ShowPermissions(){

        Activity activity = UnityPlayer.currentActivity;
        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", "com.talleria.VRVideoPlayer", null);
        intent.setData(uri);
        activity.startActivity(intent);

    }


    /**
     * Reports whether the single permission that stands for storage access is granted:
     * READ_MEDIA_VIDEO on Android 13+, READ_EXTERNAL_STORAGE below; image and audio grants are not
     * consulted.
     */
    public static boolean CheckPermission(){

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {

            int result = ContextCompat.checkSelfPermission(UnityPlayer.currentActivity.getApplicationContext(), Manifest.permission.READ_MEDIA_VIDEO);
            if(result == PackageManager.PERMISSION_GRANTED)
                return true;
            else
                return false;
        }else {

            int result = ContextCompat.checkSelfPermission(UnityPlayer.currentActivity.getApplicationContext(), Manifest.permission.READ_EXTERNAL_STORAGE);
            if (result == PackageManager.PERMISSION_GRANTED)
                return true;
            else
                return false;

        }
    }

    /**
     * Probes the same permission that CheckPermission checks, so the two answers refer to one
     * grant; before any denial the system normally returns false.
     */
    public static boolean shouldShowRequestPermissionRationale() {


        String permission;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {    
            permission = Manifest.permission.READ_MEDIA_VIDEO;
        }else{
            permission = Manifest.permission.READ_EXTERNAL_STORAGE;
        }

        return ActivityCompat.shouldShowRequestPermissionRationale(UnityPlayer.currentActivity,permission);
    }

    public static void PedirPermisos(){

        // Requests the whole set from permissions() without waiting; request code 1 is what
        // currentActivity's permission callback receives.
        ActivityCompat.requestPermissions(UnityPlayer.currentActivity, permissions(), 1);

    }

    /**
     * Returns the shared static array itself, not a copy, so a caller that writes into it changes
     * later requests.
     */
    public static String[] permissions()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {

            return storage_permissions_33;

        } else {

            return storage_permissions;

        }

    }

    /**
     * On Android 13+ the answer means all-files access via isExternalStorageManager; below that it
     * falls back to READ_EXTERNAL_STORAGE, so Android 11 and 12 never reach the all-files check.
     */
    public static boolean CheckPermisoTodoslosArchivos(){
        Log.d("Unity", "CheckPermisoTodoslosArchivos");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {

            if(Environment.isExternalStorageManager())
            return true;
        else
            return false;

        }else {
            int result = ContextCompat.checkSelfPermission(UnityPlayer.currentActivity.getApplicationContext(), Manifest.permission.READ_EXTERNAL_STORAGE);
            if(result == PackageManager.PERMISSION_GRANTED)
            return true;
        else
            return false;
        }
    }

    /**
     * Opens the all-files access settings screen for the fixed package string; the outcome can
     * only be observed afterwards through CheckPermisoTodoslosArchivos.
     */
    public static void PermisoTodosLosArchivos(){

        Activity activity = UnityPlayer.currentActivity;
        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
        Uri uri = Uri.fromParts("package", "com.talleria.VRVideoPlayer", null);
        intent.setData(uri);
        activity.startActivity(intent);

    }


    /**
     * Instance method, unlike the rest: returns one path per entry from getExternalFilesDirs, in
     * the same order, with null where that volume's directory is unavailable.
     */
    public String[] GetAllDrives(Context context){

        File[] dirs = ContextCompat.getExternalFilesDirs(context, null);

        String[] nombres = new String[dirs.length];
        for (int i = 0; i < dirs.length; i++) {

            String root = getRootOfInnerSdCardFolder(dirs[i]);
            Log.d("Unity", "root: " + root);
            nombres[i] = root;

        }


        return nombres;

    }

    // Walks up while the parent still reports the same total space, i.e. stays on the same volume
    private  String  getRootOfInnerSdCardFolder(File file) {
        // Null entries for unavailable volumes pass through as null instead of throwing.
        if (file == null)
            return null;
        // Total size marks the volume: if a files directory and its ancestors up to
        // /storage/emulated/0 report the same size while /storage/emulated reports another, the
        // loop returns /storage/emulated/0.
        long totalSpace = file.getTotalSpace();
        while (true) {
            File parentFile = file.getParentFile();
            if (parentFile == null || parentFile.getTotalSpace() != totalSpace)
                return file.getAbsolutePath();
            file = parentFile;
        }
    }

    /**
     * Climbs parents until none remain and returns that top ancestor's absolute path, for example
     * / for any absolute path; null input gives null.
     */
    private String getParent(File file){

        if (file == null)
            return null;

        while (true) {
            if (file.getParentFile() != null){

                File parentFile = file.getParentFile();
                if(parentFile == null)
                    return file.getAbsolutePath();
                file = parentFile;

            }
            else
                return file.getAbsolutePath();

        }

    }

}
