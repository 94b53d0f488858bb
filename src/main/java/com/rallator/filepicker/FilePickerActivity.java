/*
 * Bridges Unity and the system document picker. onCreate launches the picker once.
 * onActivityResult turns the returned uri into a location with getLocation, sends it to Unity and
 * always finishes. A cancelled pick, or a result without a uri, sends nothing.
 */
package com.rallator.filepicker;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;

import com.unity3d.player.UnityPlayer;

import java.io.File;

/**
 * Started by FilePicker.ShowVideo/ShowImage: opens Android's document picker for the intent's type
 * (a file when the extra "pickFileMode" is "true", a folder when it is "false") and sends what comes
 * back to Unity's FilePicker object, as VideoPicked or ImagePicked after the extra "type": a file's
 * path, or a folder's file:// uri, so that VideoPlayer can play or browse it.
 */
public class FilePickerActivity extends Activity {

    private static final int PICK_REQUEST = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the picker is already open and its result will still arrive here, so it is
        // not launched a second time.
        if (savedInstanceState != null)
            return;

        Intent intent;
        if ("true".equals(getIntent().getStringExtra("pickFileMode"))) {
            intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            // The picker only offers documents matching the type of the intent that started this
            // activity.
            intent.setType(getIntent().getType());
        } else {
            intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        }
        startActivityForResult(intent, PICK_REQUEST);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PICK_REQUEST && resultCode == RESULT_OK && data != null && data.getData() != null) {
            String method = "image".equals(getIntent().getStringExtra("type")) ? "ImagePicked" : "VideoPicked";
            UnityPlayer.UnitySendMessage("FilePicker", method, getLocation(data.getData()));
        }
        // Finishes on every result, so a cancelled pick also goes straight back to Unity.
        finish();
    }

    /**
     * A document of external storage ("volume:relative/path") as its path on that volume; a folder
     * as a file:// uri; any other uri as it is.
     */
    static String getLocation(Uri uri) {
        if (!"com.android.externalstorage.documents".equals(uri.getAuthority()))
            return uri.toString();

        boolean folder = DocumentsContract.isTreeUri(uri);
        String id = folder ? DocumentsContract.getTreeDocumentId(uri) : DocumentsContract.getDocumentId(uri);
        // The limit of 2 keeps any later colons inside the relative path.
        String[] parts = id.split(":", 2);
        String root = "primary".equalsIgnoreCase(parts[0])
                ? Environment.getExternalStorageDirectory().getPath() : "/storage/" + parts[0];
        String path = parts.length > 1 && !parts[1].isEmpty() ? root + "/" + parts[1] : root;
        return folder ? Uri.fromFile(new File(path)).toString() : path;
    }
}
