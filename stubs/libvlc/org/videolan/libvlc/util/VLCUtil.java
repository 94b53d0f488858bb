// Stand-in for org.videolan.libvlc.util.VLCUtil of libvlc-all 3.1.12 (see LibVLC.java in the folder
// above): the thumbnail comes from Android's MediaMetadataRetriever.
package org.videolan.libvlc.util;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.util.Log;

import org.videolan.libvlc.Media;

import java.nio.ByteBuffer;

public class VLCUtil {

    /**
     * width x height RGBA bytes of the media's first picture, or null when there is none.
     */
    public static byte[] getThumbnail(Media media, int width, int height) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource("file".equals(media.getUri().getScheme())
                    ? media.getUri().getPath() : media.getUri().toString());
            Bitmap frame = retriever.getFrameAtTime(0);
            if (frame == null)
                return null;
            Bitmap scaled = Bitmap.createScaledBitmap(frame.copy(Bitmap.Config.ARGB_8888, false), width, height, true);
            ByteBuffer rgba = ByteBuffer.allocate(width * height * 4);
            scaled.copyPixelsToBuffer(rgba);
            return rgba.array();
        } catch (Exception e) {
            Log.w("LibVLC", "No thumbnail for " + media.getUri() + ": " + e);
            return null;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }
}
