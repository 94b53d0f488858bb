// Stand-in for org.videolan.libvlc.IVLCVout of libvlc-all 3.1.12 (see LibVLC.java in this folder).
package org.videolan.libvlc;

import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.SurfaceHolder;

/**
 * Declares fewer methods than the real IVLCVout, which also has detachViews.
 */
public interface IVLCVout {

    interface OnNewVideoLayoutListener {
        void onNewVideoLayout(IVLCVout vlcVout, int width, int height, int visibleWidth, int visibleHeight, int sarNum, int sarDen);
    }

    void setVideoSurface(Surface videoSurface, SurfaceHolder surfaceHolder);

    void setSubtitlesSurface(SurfaceTexture subtitlesSurfaceTexture);

    void attachViews(OnNewVideoLayoutListener onNewVideoLayoutListener);
}
