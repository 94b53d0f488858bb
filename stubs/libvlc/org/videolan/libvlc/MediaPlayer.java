// Stand-in for org.videolan.libvlc.MediaPlayer of libvlc-all 3.1.12 (see LibVLC.java in this
// folder). It decodes nothing: it keeps the state, position, rate and chosen tracks, lists the
// tracks that Media.parse read, and tells the attached views the video size when playback starts.
package org.videolan.libvlc;

import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MediaPlayer {

    public static class TrackDescription {
        public final int id;
        public final String name;

        TrackDescription(int id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    private Media mMedia;
    private float mPosition;
    private float mRate = 1f;
    private int mAudioTrack = -1;
    private int mSpuTrack = -1;
    private final List<TrackDescription> mSubtitleSlaves = new ArrayList<>();
    private IVLCVout.OnNewVideoLayoutListener mLayoutListener;
    private boolean mReleased;

    /**
     * Surfaces are ignored here, while the real vout renders video and subtitles into them.
     */
    private final IVLCVout mVout = new IVLCVout() {
        @Override
        public void setVideoSurface(Surface videoSurface, SurfaceHolder surfaceHolder) {
        }

        @Override
        public void setSubtitlesSurface(SurfaceTexture subtitlesSurfaceTexture) {
        }

        @Override
        public void attachViews(OnNewVideoLayoutListener onNewVideoLayoutListener) {
            mLayoutListener = onNewVideoLayoutListener;
        }
    };

    /**
     * The LibVLC argument is unused here; the real player creates a native player inside that
     * instance.
     */
    public MediaPlayer(LibVLC libVLC) {
    }

    public IVLCVout getVLCVout() {
        return mVout;
    }

    public synchronized void setMedia(Media media) {
        if (mReleased)
            throw new IllegalStateException("released");
        mMedia = media;
        mPosition = 0;
        mAudioTrack = -1;
        mSpuTrack = -1;
        mSubtitleSlaves.clear();
    }

    /**
     * Decodes nothing. It parses the media if needed, marks it Playing and reports the first video
     * track's size to the listener at once, while the real player starts asynchronous playback and
     * reports by events.
     */
    public void play() {
        Media.VideoTrack video = null;
        synchronized (this) {
            if (mMedia == null || (!mMedia.isParsed() && !mMedia.parse()))
                return;
            mMedia.mState = Media.State.Playing;
            List<Media.Track> videoTracks = mMedia.getTracks(Media.Track.Type.Video);
            if (!videoTracks.isEmpty())
                video = (Media.VideoTrack) videoTracks.get(0);
        }
        if (video != null && mLayoutListener != null)
            mLayoutListener.onNewVideoLayout(mVout, video.width, video.height, video.width, video.height, video.sarNum, video.sarDen);
    }

    public synchronized void pause() {
        if (mMedia != null && mMedia.mState == Media.State.Playing)
            mMedia.mState = Media.State.Paused;
    }

    public synchronized void stop() {
        if (mMedia != null)
            mMedia.mState = Media.State.Stopped;
        mPosition = 0;
    }

    public void release() {
        setMedia(null);
        mReleased = true;
    }

    /**
     * Only stored, and no playback moves it on, so getPosition returns what was last set; the real
     * player reports actual progress.
     */
    public synchronized void setPosition(float pos) {
        mPosition = pos;
    }

    public synchronized float getPosition() {
        return mPosition;
    }

    /**
     * Stored but never used here; the real player changes playback speed.
     */
    public synchronized void setRate(float rate) {
        mRate = rate;
    }

    /**
     * The parsed duration in milliseconds while playing or paused, else 0.
     */
    public synchronized long getLength() {
        if (mMedia == null || (mMedia.mState != Media.State.Playing && mMedia.mState != Media.State.Paused))
            return 0;
        return mMedia.getDuration();
    }

    public int getAudioTracksCount() {
        TrackDescription[] tracks = getAudioTracks();
        return tracks != null ? tracks.length : 0;
    }

    /**
     * Null when there is none.
     */
    public synchronized TrackDescription[] getAudioTracks() {
        return describe(Media.Track.Type.Audio, new ArrayList<TrackDescription>());
    }

    public synchronized boolean setAudioTrack(int index) {
        if (!lists(getAudioTracks(), index))
            return false;
        mAudioTrack = index;
        return true;
    }

    public int getSpuTracksCount() {
        TrackDescription[] tracks = getSpuTracks();
        return tracks != null ? tracks.length : 0;
    }

    /**
     * The media's text tracks, then the subtitle files added by addSlave; null when there is none.
     */
    public synchronized TrackDescription[] getSpuTracks() {
        return describe(Media.Track.Type.Text, new ArrayList<>(mSubtitleSlaves));
    }

    public synchronized boolean setSpuTrack(int index) {
        if (!lists(getSpuTracks(), index))
            return false;
        mSpuTrack = index;
        return true;
    }

    /**
     * Adds a subtitle file (type 0) as a track named after the file, chosen when select is true.
     */
    public synchronized boolean addSlave(int type, String uri, boolean select) {
        if (mMedia == null || type != 0)
            return false;
        int id = 0;
        TrackDescription[] tracks = getSpuTracks();
        if (tracks != null)
            for (TrackDescription track : tracks)
                id = Math.max(id, track.id + 1);
        mSubtitleSlaves.add(new TrackDescription(id, new File(uri).getName()));
        if (select)
            mSpuTrack = id;
        return true;
    }

    private TrackDescription[] describe(int type, List<TrackDescription> extra) {
        List<TrackDescription> descriptions = new ArrayList<>();
        if (mMedia != null)
            for (Media.Track track : mMedia.getTracks(type))
                descriptions.add(new TrackDescription(track.id, "Track " + track.id
                        + (track.language != null ? " - " + track.language : "")));
        descriptions.addAll(extra);
        return descriptions.isEmpty() ? null : descriptions.toArray(new TrackDescription[0]);
    }

    private static boolean lists(TrackDescription[] tracks, int id) {
        if (tracks != null)
            for (TrackDescription track : tracks)
                if (track.id == id)
                    return true;
        return false;
    }
}
