// Stand-in for org.videolan.libvlc.util.MediaBrowser of libvlc-all 3.1.12 (see LibVLC.java in the
// folder above). It lists folders for real: file:// with java.io.File, smb:// with jcifs, and finds
// SMB servers at the hosts of the system property "libvlc.smb.hosts" (comma-separated; by default
// this machine).
package org.videolan.libvlc.util;

import android.net.Uri;
import android.util.Log;

import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;

import java.io.File;
import java.util.Arrays;

import jcifs.smb.SmbFile;

public class MediaBrowser {

    public static class Flag {
        public static final int Interact = 1;
    }

    public interface EventListener {
        void onMediaAdded(int index, Media media);

        void onMediaRemoved(int index, Media media);

        void onBrowseEnd();
    }

    private final LibVLC mLibVlc;
    private final EventListener mListener;

    public MediaBrowser(LibVLC libvlc, EventListener listener) {
        mLibVlc = libvlc;
        mListener = listener;
    }

    /**
     * Hands each entry of the folder to onMediaAdded, in name order, then calls onBrowseEnd.
     */
    public void browse(Uri uri, int flags) {
        // Runs synchronously, so onBrowseEnd has been called before browse returns; the real
        // browser works asynchronously, and here flags, such as Interact, are ignored.
        try {
            String[] entries;
            if ("smb".equals(uri.getScheme())) {
                SmbFile[] files = new SmbFile(uri.toString()).listFiles();
                entries = new String[files.length];
                for (int i = 0; i < files.length; i++)
                    entries[i] = files[i].getPath();
            } else {
                File[] files = new File(uri.getPath()).listFiles();
                entries = new String[files != null ? files.length : 0];
                for (int i = 0; i < entries.length; i++)
                    entries[i] = Uri.fromFile(files[i]).toString();
            }
            Arrays.sort(entries);
            for (int i = 0; i < entries.length; i++)
                mListener.onMediaAdded(i, new Media(mLibVlc, Uri.parse(entries[i])));
        } catch (Exception e) {
            Log.w("LibVLC", "Can't browse " + uri + ": " + e);
        }
        mListener.onBrowseEnd();
    }

    /**
     * Reports each configured host whose SMB server answers as a Directory titled by the host.
     */
    public void discoverNetworkShares() {
        int index = 0;
        // Probes the configured hosts synchronously and never calls onBrowseEnd, while the real
        // discovery searches the network in the background.
        for (String host : System.getProperty("libvlc.smb.hosts", "127.0.0.1").split(",")) {
            String uri = "smb://" + host.trim() + "/";
            try {
                new SmbFile(uri).list();
                mListener.onMediaAdded(index++, new Media(mLibVlc, Uri.parse(uri)));
            } catch (Exception e) {
                Log.d("LibVLC", "No SMB server at " + uri + ": " + e);
            }
        }
    }
}
