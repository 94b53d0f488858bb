// Stand-in for org.videolan.libvlc.Media of libvlc-all 3.1.12 (see LibVLC.java in this folder).
// parse reads the real tracks and duration of an MP4 file or http(s) stream with isoparser; the
// type and title come from the uri, as a browser lists them.
package org.videolan.libvlc;

import android.net.Uri;
import android.util.Log;

import org.mp4parser.IsoFile;
import org.mp4parser.boxes.apple.PixelAspectRationAtom;
import org.mp4parser.boxes.iso14496.part12.MovieBox;
import org.mp4parser.boxes.iso14496.part12.TrackBox;
import org.mp4parser.boxes.sampleentry.AbstractSampleEntry;
import org.mp4parser.boxes.sampleentry.VisualSampleEntry;
import org.mp4parser.tools.Path;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.channels.Channels;
import java.util.ArrayList;
import java.util.List;

public class Media {

    public static class Type {
        public static final int File = 1;
        public static final int Directory = 2;
    }

    public static class Meta {
        public static final int Title = 0;
    }

    public static class State {
        public static final int NothingSpecial = 0;
        public static final int Playing = 3;
        public static final int Paused = 4;
        public static final int Stopped = 5;
    }

    public static class Parse {
        public static final int ParseNetwork = 1;
    }

    public static class Slave {
        public static class Type {
            public static final int Subtitle = 0;
        }
    }

    public static class Track {
        public static class Type {
            public static final int Audio = 0;
            public static final int Video = 1;
            public static final int Text = 2;
        }

        public final int type;
        public final int id;
        public final String language;

        /**
         * Holds only type, id and language; the real Track also carries codec, bitrate,
         * description and more.
         */
        Track(int type, int id, String language) {
            this.type = type;
            this.id = id;
            this.language = language;
        }
    }

    public static class VideoTrack extends Track {
        public final int height;
        public final int width;
        public final int sarNum;
        public final int sarDen;

        VideoTrack(int id, String language, int width, int height, int sarNum, int sarDen) {
            super(Track.Type.Video, id, language);
            this.width = width;
            this.height = height;
            this.sarNum = sarNum;
            this.sarDen = sarDen;
        }
    }

    private final Uri mUri;
    private final List<Track> mTracks = new ArrayList<>();
    private long mDuration = -1;
    private boolean mParsed;
    int mState = State.NothingSpecial;

    public Media(LibVLC libVLC, String path) {
        this(libVLC, Uri.fromFile(new File(path)));
    }

    public Media(LibVLC libVLC, Uri uri) {
        mUri = uri;
    }

    public Uri getUri() {
        return mUri;
    }

    public boolean parse() {
        return parse(0);
    }

    /**
     * Reads the tracks and duration; false, with no tracks, when the media can't be read.
     */
    public synchronized boolean parse(int flags) {
        // The flags are ignored here, whereas the real Media hands them to libvlc to choose
        // between local and network parsing.
        mTracks.clear();
        String scheme = mUri.getScheme();
        // Only ISO media such as MP4 can be read here, and anything else lands in the catch with
        // no tracks; the real libvlc parses other containers too.
        try (InputStream in = "http".equals(scheme) || "https".equals(scheme)
                ? new URL(mUri.toString()).openStream() : null;
             IsoFile iso = in != null ? new IsoFile(Channels.newChannel(in)) : new IsoFile(mUri.getPath())) {
            MovieBox movie = iso.getMovieBox();
            mDuration = movie.getMovieHeaderBox().getDuration() * 1000 / movie.getMovieHeaderBox().getTimescale();
            for (TrackBox trackBox : movie.getBoxes(TrackBox.class)) {
                int id = (int) trackBox.getTrackHeaderBox().getTrackId();
                String language = trackBox.getMediaBox().getMediaHeaderBox().getLanguage();
                switch (trackBox.getMediaBox().getHandlerBox().getHandlerType()) {
                    case "vide":
                        AbstractSampleEntry sampleEntry = trackBox.getSampleTableBox().getSampleDescriptionBox().getSampleEntry();
                        VisualSampleEntry entry = sampleEntry instanceof VisualSampleEntry ? (VisualSampleEntry) sampleEntry : null;
                        PixelAspectRationAtom pasp = entry != null ? Path.getPath(entry, "pasp") : null;
                        mTracks.add(new VideoTrack(id, language,
                                entry != null ? entry.getWidth() : (int) trackBox.getTrackHeaderBox().getWidth(),
                                entry != null ? entry.getHeight() : (int) trackBox.getTrackHeaderBox().getHeight(),
                                pasp != null ? pasp.gethSpacing() : 1, pasp != null ? pasp.getvSpacing() : 1));
                        break;
                    case "soun":
                        mTracks.add(new Track(Track.Type.Audio, id, language));
                        break;
                    case "sbtl":
                    case "subt":
                    case "text":
                        mTracks.add(new Track(Track.Type.Text, id, language));
                        break;
                }
            }
            mParsed = true;
        } catch (Exception e) {
            Log.w("LibVLC", "Can't parse " + mUri + ": " + e);
            mTracks.clear();
            mDuration = -1;
            mParsed = false;
        }
        return mParsed;
    }

    public synchronized boolean isParsed() {
        return mParsed;
    }

    public int getTrackCount() {
        return mTracks.size();
    }

    public Track getTrack(int idx) {
        return mTracks.get(idx);
    }

    List<Track> getTracks(int type) {
        List<Track> tracks = new ArrayList<>();
        for (Track track : mTracks)
            if (track.type == type)
                tracks.add(track);
        return tracks;
    }

    /**
     * In milliseconds; -1 before a successful parse.
     */
    public long getDuration() {
        return mDuration;
    }

    public int getState() {
        return mState;
    }

    public int getType() {
        boolean directory = "file".equals(mUri.getScheme())
                ? new File(mUri.getPath()).isDirectory() : mUri.getPath() == null || mUri.getPath().endsWith("/");
        return directory ? Type.Directory : Type.File;
    }

    /**
     * Only the title is known: the last part of the uri's path, or its host.
     */
    public String getMeta(int id) {
        if (id != Meta.Title)
            return null;
        return mUri.getLastPathSegment() != null ? mUri.getLastPathSegment() : mUri.getHost();
    }

    // Nothing is decoded here, so there is no decoder to choose.
    public void setHWDecoderEnabled(boolean enabled, boolean force) {
    }

    /**
     * Frees nothing here; the real Media releases its native media object.
     */
    public void release() {
    }
}
