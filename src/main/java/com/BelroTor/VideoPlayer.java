/*
 * Wraps LibVLC for a Unity host: it builds LibVLC options, opens a local or network media, reads
 * track, size and rotation data, and exposes playback, seek, volume, audio-track and
 * subtitle-track controls as plain calls. Video and subtitles are decoded into two SurfaceTextures
 * bound to the GL textures of two Render objects. onFrameAvailable raises flags under the object
 * lock, and Render(), called by the host, consumes those flags and blits new frames into render
 * targets sized from the video. A second path uses a MediaBrowser to discover network shares or
 * list a directory, and reports results to Unity through UnitySendMessage. SetOptions must run
 * before Initialise or InitBrowser, which hand its list to LibVLC, and Initialise must run before
 * CreateMediaPlayer.
 */
package com.BelroTor;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.FeatureInfo;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.util.Log;
import android.view.Surface;

import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.videolan.libvlc.IVLCVout;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaDiscoverer;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.util.MediaBrowser;
import org.videolan.libvlc.util.VLCUtil;

public class VideoPlayer implements SurfaceTexture.OnFrameAvailableListener, MediaBrowser.EventListener, MediaDiscoverer.EventListener
{
    final private static int VideoState_Idle = 0;
    /**
     * Evaluates to 5; Render() writes it to m_VideoState each time it rebuilds the video render
     * target.
     */
    final private static int VideoState_Stopped = VideoState_Idle + 5;

    /**
     * Starting as true lets the first Render() call after a target exists blit once, even before
     * any frame callback.
     */
    private boolean m_IsNewFrameAvailable = true; // This is written to by a different thread - you may need a memory barrier here
    private LibVLC libvlc;

    /**
     * Set when the subtitle sink is bound; Render() consumes it to build the subtitle target at
     * full video size.
     */
    private boolean createSubtitlesRender;
    Surface subtitulosSurface;
    private SurfaceTexture subtitulosSurfaceTexture;
    /**
     * Written by onFrameAvailable for the subtitle texture and cleared by Render(), both inside
     * synchronized(this).
     */
    boolean subtitleFrameAvailable;
    /**
     * Obtained in CreateAndBindSinkTexture and reused by CreateAndBindSinkSubtitlesTexture, so the
     * video sink has to be bound first.
     */
    private IVLCVout vout;
    /**
     * Latched true by the first subtitle blit in Render(); only Initialise resets it.
     */
    private boolean subtitlesReady;


    private Context m_Context;
    Render m_GlRender_Video;
    private SurfaceTexture m_SurfaceTexture;
    private Surface surface;

    Render subtitulosRender;
    Render m_GlRender_Watermark;
    private MediaPlayer m_MediaPlayer;
    private Media media;

    /**
     * Each array holds the result of the latest query that filled it.
     */
    MediaPlayer.TrackDescription [] tracks;
    MediaPlayer.TrackDescription [] videoTracks;
    MediaPlayer.TrackDescription [] subtitleTracks;

    /**
     * Stream maximum from AudioManager, used to map volumes to and from the 0..1 range.
     */
    int maxVolume;
    AudioManager audio;

    private Media.VideoTrack video;
    private int m_Width;
    private int m_Height;
    /**
     * Scale factor for the video render target: at 0.5, a 1920x1080 video gets a 960x540 target.
     * oldQualityReduction keeps the last applied value, and any difference makes Render() rebuild.
     */
    float qualityReduction;
    float oldQualityReduction;
    /**
     * True when metadata rotation is 90 or 270; the GetVideoWidth and GetVideoHeight getters then
     * swap the track's width and height.
     */
    boolean videoRotation;
    String subtitlesEncoding;
    /**
     * Default of 3000 ms, read only when SetOptions builds the --network-caching option.
     */
    int networkCache = 3000;

    ArrayList<String> options;


    boolean resampleAudio = false;

    private int m_iOpenGLVersion = 0;
    private boolean m_bCanUseGLBindVertexArray = false;
    /**
     * Render-target lifecycle flags: Create and Destroy request work from the next Render() call,
     * and RenderSurfaceCreated gates every blit.
     */
    private boolean m_bVideo_CreateRenderSurface = false;
    private boolean m_bVideo_DestroyRenderSurface = false;
    private boolean m_bVideo_RenderSurfaceCreated = false;

    private int m_VideoState = VideoState_Idle;
    private float m_Playback_FrameRate = 0.0f;

    /**
     * Takes effect only if SetOptions runs afterwards and LibVLC is then created.
     */
    public void SetNetworkCache(int cache)
    {
        networkCache = cache;
    }

    /**
     * Render() sees the change on its next call by comparing against oldQualityReduction.
     */
    public void SetQualityReduction(float quality)
    {
        qualityReduction = quality;
    }

    /**
     * Always returns true; SetOptions reads the value, so call this before it.
     */
    public boolean SetEncoding(String encoding)
    {
        subtitlesEncoding = encoding;
        return true;
    }



    String fontPath;

    public void SetFontPath(String path)
    {
        fontPath = path;
    }


    /**
     * Read only by SetOptions, so it must come before that call.
     */
    public void ResampleAudio(boolean sResampleAudio)
    {
        resampleAudio = sResampleAudio;
    }

    /**
     * Replaces any earlier list on each call, and corePath is appended as the last raw option
     * string.
     */
    public void SetOptions(String corePath)
    {
        options = new ArrayList<String>();


        // Flag and value go in as two separate list entries.
        options.add("--subsdec-encoding");
        options.add(subtitlesEncoding);

        if (resampleAudio)
        {
            options.add("--audio-resampler=soxr");
        }

        // File caching is fixed at 3000, whatever networkCache holds.
        options.add("--file-caching="+ 3000);
        options.add("--network-caching="+ networkCache);

        options.add("--input-fast-seek");
       
        options.add("--androidwindow-chroma");
        options.add(corePath);

    }

    /**
     * Uses m_MediaPlayer and libvlc, so Initialise must come first. The prefix match is
     * case-sensitive: only http:, https: and smb: strings are built from a Uri and stored in
     * networkPath for GetOrientationNetwork, and everything else is treated as a local file path.
     */
    public void CreateMediaPlayer(String path)
    {
        Log.d("Unity", path);
        if (path.startsWith("http:") || path.startsWith("https:") || path.startsWith("smb:"))
        {
            Uri uri = Uri.parse(path);
            media = new Media(libvlc,uri);
            networkPath = path;

        }
        else
        {
            media = new Media(libvlc,path);
        }

        m_MediaPlayer.setMedia(media);

    }

    /**
     * Any nonzero value turns hardware decoding on. It acts on the current media, so
     * CreateMediaPlayer must come first.
     */
    public void SetHWAcceleration(int accel)
    {
        if (accel == 0)
        {
            media.setHWDecoderEnabled(false,false);
        }
        else
        {
            media.setHWDecoderEnabled(true,false);
        }
    }

    /**
     * Takes the first track of type Video as the video track. If there is none, video stays as
     * before and the size getters return 0.
     */
    public void ParseMedia()
    {
        // Rotation is read from the media URI's path before parsing, so the size getters can swap
        // dimensions once the track is known.
        GetOrientation();
        media.parse();


        int trackCount = media.getTrackCount();
        Media.Track track;
        for (int i = 0; i < trackCount; i++)
        {
            track = media.getTrack(i);
            if (track.type == Media.Track.Type.Video)
            {
                video = (Media.VideoTrack)media.getTrack(i);
                break;
            }
        }

    }

    /**
     * Returns true only when parsing succeeds and a track of type Video is found.
     */
    public boolean ParseMediaNetwork()
    {
        GetOrientationNetwork();
        if (media.parse(Media.Parse.ParseNetwork))
        {

            int trackCount = media.getTrackCount();
            Media.Track track;
            for (int i = 0; i < trackCount; i++)
            {
                track = media.getTrack(i);
                if (track.type == Media.Track.Type.Video)
                {
                    video = (Media.VideoTrack) media.getTrack(i);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Afterwards the methods guarded on m_MediaPlayer return their fallbacks (-1 or false), and a
     * new player comes only from Initialise, which creates one when the field is null.
     */
    public void ResetMedia()
    {
        media.release();
        m_MediaPlayer.release();
        m_MediaPlayer = null;
    }

    public boolean IsParsed()
    {
        return media.isParsed();
    }

    public void Play()
    {
        m_MediaPlayer.play();

    }

    public void Pause()
    {

        m_MediaPlayer.pause();
    }

    /**
     * Reads the system music stream, not the player: level 7 of a maximum 15 gives about 0.467.
     */
    public float GetVolume()
    {
        return (float)audio.getStreamVolume(AudioManager.STREAM_MUSIC)/maxVolume;
    }

    /**
     * The product is truncated: 0.5 with a maximum of 15 sets level 7. Flags of 0 show no system
     * volume UI, and nothing changes while no player exists.
     */
    public void SetVolume(float volume)
    {
        if (m_MediaPlayer != null)
        {

            int newVolume = (int)(maxVolume*volume);
            audio.setStreamVolume(AudioManager.STREAM_MUSIC, newVolume, 0);
        }

    }

    /**
     * Returns -1 when there is no player.
     */
    public int GetAudioTracks ()
    {
        if (m_MediaPlayer != null)
        {
            return m_MediaPlayer.getAudioTracksCount();
        }
        else
        {
            return -1;
        }

    }

    /**
     * Names come in the player's order, at the same indices as GetTracksIds.
     */
    public String [] GetTracksDescription ()
    {
        tracks = m_MediaPlayer.getAudioTracks();
        String [] names = new String[tracks.length];

        for (int i = 0; i< tracks.length; i++)
        {
            names[i] =  tracks[i].name;
        }

        return names;
    }

    /**
     * Returns false when the player reports no audio track array.
     */
    public boolean CheckTracksIds()
    {
        tracks = m_MediaPlayer.getAudioTracks();

        if (tracks != null)
        {
            try
            {
                int[] names = new int[tracks.length];
                return true;
            }
            catch (SecurityException e)
            {
                e.printStackTrace();
                return false;
            }
            catch (NullPointerException e)
            {
                e.printStackTrace();
                return false;
            }
        }
        else
            return false;

    }

    /**
     * Returns ids at the same indices as GetTracksDescription; SetAudioTrack expects one of these
     * ids, not an index.
     */
    public int [] GetTracksIds ()
    {
        tracks = m_MediaPlayer.getAudioTracks();
        int [] names = new int[tracks.length];

        for (int i = 0; i< tracks.length; i++)
        {
            names[i] =  tracks[i].id;
        }

        return names;
    }

    public boolean SetAudioTrack (int track)
    {
        if (m_MediaPlayer != null)
        {
            return m_MediaPlayer.setAudioTrack(track);
        }
        else
        {
            return false;
        }

    }

    public int GetSubtitleTracks ()
    {
        if (m_MediaPlayer != null)
        {
            return m_MediaPlayer.getSpuTracksCount();
        }
        else
        {
            return -1;
        }

    }

    /**
     * A null track array from the player yields an empty array, not null.
     */
    public String [] GetSubtitleTracksDescription ()
    {
        subtitleTracks = m_MediaPlayer.getSpuTracks();
        if (subtitleTracks == null) return new String[0];
        String [] names = new String[subtitleTracks.length];

        for (int i = 0; i< subtitleTracks.length; i++)
        {
            names[i] =  subtitleTracks[i].name;
        }

        return names;
    }

    /**
     * Returns ids at the same indices as GetSubtitleTracksDescription; pass one of them to
     * SetSubtitleTrack.
     */
    public int [] GetSubtitleTracksIds ()
    {
        subtitleTracks = m_MediaPlayer.getSpuTracks();
        if (subtitleTracks == null) return new int[0];
        int [] names = new int[subtitleTracks.length];

        for (int i = 0; i< subtitleTracks.length; i++)
        {
            names[i] =  subtitleTracks[i].id;
        }

        return names;
    }

    public boolean SetSubtitleTrack (int track)
    {
        if (m_MediaPlayer != null)
        {
            return m_MediaPlayer.setSpuTrack(track);
        }
        else
        {
            return false;
        }

    }

    /**
     * Adds the file as a subtitle slave, and the true argument asks the player to select it.
     */
    public boolean SetSubtitleFile(String path)
    {
        if (m_MediaPlayer != null)
        {

            return m_MediaPlayer.addSlave(Media.Slave.Type.Subtitle,path,true);

        }
        else
        {
            return false;
        }
    }

    /**
     * pos is the playback fraction, from 0.0 at the start to 1.0 at the end.
     */
    public void SetSeekPosition(float pos)
    {
        if (m_MediaPlayer != null)
        {
            m_MediaPlayer.setPosition(pos);
        }
    }

    public float GetSeekPosition()
    {
        if (m_MediaPlayer != null)
        {
            return m_MediaPlayer.getPosition();
        }
        else
        {
            return -1;
        }
    }


    /**
     * Reports the media's state code, or -1 when either the player or the media is missing.
     */
    public int GetState()
    {
        if (m_MediaPlayer != null && media != null)
            return media.getState();
        else
            return -1;
    }

    /**
     * Set only by CreateMediaPlayer for http, https or smb paths.
     */
    String networkPath;
    /**
     * Does the same as GetOrientation, but hands the stored network path to
     * MediaMetadataRetriever. Any failure is only logged, and videoRotation stays false.
     */
    public void GetOrientationNetwork()
    {
        videoRotation = false;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            retriever.setDataSource(networkPath);
            int videoX = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            int videoY = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            int  orientation = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));

            // 90 and 270 swap the axes; 180 leaves width and height as they are, so it keeps
            // rotation false.
            if (orientation != 0)
            {
                if (orientation == 90 || orientation == 270)
                {
                    videoRotation = true;

                }
            }

        }

        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        finally
        {
            // release() is declared to throw IOException, so it is wrapped here; a failure is only
            // logged.
            try { retriever.release(); } catch (IOException ex) { ex.printStackTrace(); }
        }
    }


    /**
     * A missing metadata key makes Integer.parseInt throw, and the exception is caught.
     * videoRotation then stays false.
     */
    public void GetOrientation()
    {
        videoRotation = false;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            retriever.setDataSource(media.getUri().getPath());
            int videoX = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            int videoY = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            int  orientation = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));

            if (orientation != 0)
            {
                if (orientation == 90 || orientation == 270)
                {
                    videoRotation = true;

                }
            }

        }

        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        finally
        {
            try { retriever.release(); } catch (IOException ex) { ex.printStackTrace(); }
        }
    }

    /**
     * With a 1920x1080 track and rotation 90, this returns 1080. It returns 0 until a video track
     * is found.
     */
    public int GetVideoWidth()
    {
        if (video != null)
        {
            if (videoRotation)
            {
                return video.height;
            }
            else
            {
                return video.width;
            }
        }
        else
            return 0;
    }

    public  int GetVideoHeight()
    {
        if (video != null)
        {
            if (videoRotation)
                return video.width;
            else
                return video.height;
        }
        else
            return 0;
    }

    /**
     * Denominator of the sample aspect ratio, or 0 with no video track; pair it with
     * GetVideoSarNum.
     */
    public int GetVideoSarDen()
    {
        if (video != null)
        {
            return video.sarDen;
        }
        else
            return 0;
    }

    public int GetVideoSarNum()
    {
        if (video != null)
        {
            return video.sarNum;
        }
        else
            return 0;
    }


    /**
     * Returns milliseconds from the player's length. While that is 0 or negative, as before
     * playback knows it, it falls back to the media's parsed duration. The long is cast to int.
     */
    public int GetDuration()
    {
        if (m_MediaPlayer != null)
        {
            int time = (int)m_MediaPlayer.getLength();
            if (time<=0) time = (int)media.getDuration();
            return time;
        }
        else
            return -1;
    }

    /**
     * Builds the thumbnail from the current media at the requested size.
     */
    public byte [] GetThumbnail(int width, int height)
    {
        return VLCUtil.getThumbnail(media, width, height);
    }

    /**
     * Returns false and touches nothing when no player exists. Otherwise it releases media, player
     * and LibVLC in that order, catching only SecurityException and IllegalStateException. It then
     * releases both surfaces and textures. Resetting oldQualityReduction to 0 makes the next
     * Render() rebuild for any nonzero quality.
     */
    public boolean UnLoad()
    {
        oldQualityReduction = 0;
        if( m_MediaPlayer!= null )
        {
            try
            {
                media.release();
                m_MediaPlayer.stop();
                m_MediaPlayer.release();
                m_MediaPlayer = null;
                libvlc.release();
            }
            catch (SecurityException e)
            {
                e.printStackTrace();
            }
            catch (IllegalStateException e)
            {
                e.printStackTrace();
            }

            if( surface != null )
            {
                surface.release();
                surface = null;
            }

            if( m_SurfaceTexture != null )
            {
                m_SurfaceTexture.release();
                m_SurfaceTexture = null;
            }

            if( subtitulosSurface != null )
            {
                subtitulosSurface.release();
                subtitulosSurface = null;
            }

            if( subtitulosSurfaceTexture != null )
            {
                subtitulosSurfaceTexture.release();
                subtitulosSurfaceTexture = null;
            }

            // The next Render() destroys both render targets. The video target is also destroyed
            // at once just below.
            m_bVideo_DestroyRenderSurface = true;
            m_bVideo_CreateRenderSurface = false;
            m_bVideo_RenderSurfaceCreated = false;

            m_GlRender_Video.DestroyRenderTarget();

            return true;
        }
        return false;
    }

    /**
     * Order matters. The GL version is checked first, then LibVLC and the player are created. The
     * video sink is bound before the subtitle sink, because the subtitle sink needs vout. The
     * context is cast to Activity, so it must be one.
     */
    public void Initialise(Context context) {
        subtitlesReady = false;

        m_Context = context;
        Activity a = (Activity) m_Context;

        m_iOpenGLVersion = VideoPlayer.getVersionFromPackageManager(context);
        // GL ES 3 or above enables vertex-array binding in both renderers.
        m_bCanUseGLBindVertexArray = (m_iOpenGLVersion > 2);

        try
        {
            libvlc = new LibVLC(context, options);
        }
        catch (IllegalStateException e)
        {
            // A failure is only logged, so libvlc keeps its previous value, which may be null.
            Log.d(null, "Error initializing!");
        }

        // Create the Media Player Object
        if (m_MediaPlayer == null)
        {
            m_MediaPlayer = new MediaPlayer(libvlc);

        }

        // Create Instance for video render
        m_GlRender_Video = new Render();
        subtitulosRender = new Render();
        m_GlRender_Video.Setup(0, 0, null, true, m_bCanUseGLBindVertexArray);
        subtitulosRender.Setup(0, 0, null, true, m_bCanUseGLBindVertexArray);
        // Each SurfaceTexture wraps the GL texture owned by its renderer, so decoded frames land
        // in that texture.
        CreateAndBindSinkTexture( m_GlRender_Video.GetGlTextureHandle() );
        CreateAndBindSinkSubtitlesTexture( subtitulosRender.GetGlTextureHandle());

        audio = (AudioManager) a.getSystemService(Context.AUDIO_SERVICE);
        // Cached once here; GetVolume and SetVolume scale by it.
        maxVolume = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

    }


    /**
     * Returns 0 before Initialise has created the renderer.
     */
    public int GetTextureHandle()
    {
        if( m_GlRender_Video != null )
        {
            return m_GlRender_Video.GetGlTextureHandle();
        }
        else
        {
            return 0;
        }
    }

    public int GetSubtitleTextureHandle()
    {
        if( subtitulosRender != null )
        {
            return subtitulosRender.GetGlTextureHandle();
        }
        else
        {
            return 0;
        }
    }

    public void onRenderersError(Exception e)
    {
    }


    @Override
    public void onEvent(MediaDiscoverer.Event event) {

    }

    @Override
    public void onMediaRemoved(int index, Media media) {

    }

    /**
     * SurfaceTexture can call this on another thread; the lock is shared with the flag handling in
     * Render().
     */
    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture)
    {
        synchronized(this)
        {
            // Compares references to tell the subtitle texture from the video texture; any other
            // texture counts as video.
            if(surfaceTexture == subtitulosSurfaceTexture) {
                subtitleFrameAvailable = true;
            }
            else
            {
                m_IsNewFrameAvailable = true;
            }

        }
    }

    /**
     * Returns the track's unrotated width. Without a track, it falls back to m_Width from
     * SetDefaultResolution or onVideoSizeChanged. Render() sizes its targets from this value.
     */
    public int GetWidth()
    {
        if (video != null)
        {
            return video.width;

        }

        return  m_Width;
    }

    public int GetHeight()
    {
        if (video != null)
        {
            return video.height;
        }
        return  m_Height;
    }

    /**
     * The 800x600 fallback is used only while no video track is known.
     */
    public void SetDefaultResolution ()
    {
        m_Width = 800;
        m_Height = 600;
    }

    public float GetPlaybackRate()
    {
        return m_Playback_FrameRate;
    }

    /**
     * GetPlaybackRate returns the last value passed here, and 0 before the first call.
     */
    public void SetRate(float rate)
    {
        m_MediaPlayer.setRate(rate);
        m_Playback_FrameRate = rate;
    }

    /**
     * Called from the vout layout listener. Only a real size change requests a rebuild, and it
     * cancels any pending destroy.
     */
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height)
    {
        if( m_Width != width || m_Height != height)
        {
            m_Width = width;
            m_Height = height;

            m_bVideo_CreateRenderSurface = true;
            m_bVideo_DestroyRenderSurface = false;
        }
    }

    public void onPrepared(MediaPlayer mp)
    {

    }

    /**
     * The host calls this each frame. Pending destroys run first, then rebuilds from size or
     * quality changes, then blits. It returns true only when a new video frame was drawn, and
     * subtitle blits never set the result.
     */
    public boolean Render()
    {
        boolean bUpdated = false;

        if (m_bVideo_DestroyRenderSurface)
        {
            m_GlRender_Video.DestroyRenderTarget();
            subtitulosRender.DestroyRenderTarget();

            m_bVideo_DestroyRenderSurface = false;
            m_bVideo_RenderSurfaceCreated = false;

        }

        // A change from 1.0 to 0.5 forces a rebuild; after UnLoad the stored 0 triggers one for
        // any nonzero quality.
        if (oldQualityReduction != qualityReduction)
        {
            m_bVideo_CreateRenderSurface = true;
            oldQualityReduction = qualityReduction;
        }

        if( m_bVideo_CreateRenderSurface )
        {
            m_GlRender_Video.DestroyRenderTarget();
            // At 0.75 quality, a 1920x1080 video gives (int)1440 by (int)810.
            m_GlRender_Video.CreateRenderTarget((int)(GetWidth()*qualityReduction), (int)(GetHeight()*qualityReduction));

            m_bVideo_DestroyRenderSurface = false;
            m_bVideo_CreateRenderSurface = false;
            m_bVideo_RenderSurfaceCreated = true;
            m_VideoState = VideoState_Stopped;

        }

        if( createSubtitlesRender )
        {
            subtitulosRender.DestroyRenderTarget();
            // The subtitle target ignores qualityReduction and always uses full video size.
            subtitulosRender.CreateRenderTarget(GetWidth(), GetHeight());

            m_bVideo_DestroyRenderSurface = false;
            createSubtitlesRender = false;
            m_bVideo_RenderSurfaceCreated = true;

        }

        synchronized(this)
        {
            // The flag is cleared even when no target exists, so that frame is dropped, not kept
            // for later.
            if( m_IsNewFrameAvailable )
            {
                m_IsNewFrameAvailable = false;

                if( m_bVideo_RenderSurfaceCreated)
                {
                    //This is where we render the video to the texture
                    m_GlRender_Video.StartRender();
                    m_GlRender_Video.Blit(m_SurfaceTexture, null);
                    m_GlRender_Video.EndRender();
                    bUpdated = true;
                }
            }


            if( subtitleFrameAvailable )
            {
                subtitleFrameAvailable = false;
                if( m_bVideo_RenderSurfaceCreated)
                {
                    // Only the first subtitle blit flips this; SubtitlesReady reports it.
                    if (subtitlesReady == false)
                    {
                        subtitlesReady = true;
                    }

                    // Render the subtitles to their own texture
                    subtitulosRender.StartRender();
                    subtitulosRender.Blit(subtitulosSurfaceTexture, null);
                    subtitulosRender.EndRender();

                }
            }

        }

        return bUpdated;
    }

    public boolean SubtitlesReady()
    {
        return subtitlesReady;
    }

    /**
     * Needs the vout set by CreateAndBindSinkTexture, so it runs second. It attaches the views
     * with a layout listener that forwards size changes to onVideoSizeChanged, and it requests
     * both render targets.
     */
    private void CreateAndBindSinkSubtitlesTexture(int sinkTextureHandle)
    {

        subtitulosSurfaceTexture = new SurfaceTexture(sinkTextureHandle);
        subtitulosSurfaceTexture.setOnFrameAvailableListener(this);

        if( m_MediaPlayer != null && subtitulosSurfaceTexture != null )
        {
            subtitulosSurface = new Surface(subtitulosSurfaceTexture);
            vout.setSubtitlesSurface(subtitulosSurfaceTexture);

            vout.attachViews((vlcVout, width, height, visibleWidth, visibleHeight, sarNum, sarDen) ->
                    onVideoSizeChanged(m_MediaPlayer, width, height));
            m_bVideo_CreateRenderSurface = true;
            createSubtitlesRender = true;

        }

    }




    /**
     * The video surface is set on vout here, but views are attached only in
     * CreateAndBindSinkSubtitlesTexture, after the subtitle surface is also set.
     */
    private void CreateAndBindSinkTexture(int sinkTextureHandle)
    {
        m_SurfaceTexture = new SurfaceTexture(sinkTextureHandle);
        m_SurfaceTexture.setOnFrameAvailableListener(this);

        if( m_MediaPlayer != null && m_SurfaceTexture != null )
        {
            surface = new Surface(m_SurfaceTexture);
            vout = m_MediaPlayer.getVLCVout();
            vout.setVideoSurface(surface, null);
        }
    }

    /**
     * Android lists the GL ES version as the system feature whose name is null, so this loop
     * returns at the first such entry. A null context, an empty list or no such entry gives 1.
     */
    private  static int getVersionFromPackageManager(Context context)
    {
        if (context == null)
        {
            return 1;
        }


        final FeatureInfo[] featureInfos = context.getPackageManager().getSystemAvailableFeatures();
        if( featureInfos != null && featureInfos.length > 0 )
        {
            for( final FeatureInfo info : featureInfos)
            {
                if( info.name == null )
                {
                    // For example, reqGlEsVersion 0x00030002 yields major version 3.
                    return ( info.reqGlEsVersion != FeatureInfo.GL_ES_VERSION_UNDEFINED ) ?	getMajorVersion( info.reqGlEsVersion ) : 1;   // Lack of property means OpenGL ES version 1
                }
            }
        }
        return 1;
    }

    // The major version is kept in the upper 16 bits
    private static int getMajorVersion( final int glEsVersion)
    {
        return (glEsVersion & 0xffff0000) >> 16;
    }

    Boolean isBrowser;
    Boolean lite;

    /**
     * A positive value marks browser mode, 0 player mode and a negative value lite player mode.
     * lite is left untouched when browserType is positive. onBrowseEnd uses both fields to choose
     * the Unity receiver.
     */
    public void SetBrowser(int browserType) {
        if (browserType > 0)
        {
            isBrowser = true;
        }
        else
        {
            isBrowser = false;

            if (browserType < 0)
            {
                lite = true;
            }
            else {
                lite = false;
            }
        }
    }

    List<String> dirsAndFilesTitle;
    List<String> dirsAndFilesType;
    List<String> dirsAndFilesUri;

    /**
     * Creates its own LibVLC from the SetOptions list. The three lists must exist before Browse,
     * onMediaAdded or the list getters run.
     */
    public void InitBrowser(Context context) {

        dirsAndFilesTitle=new ArrayList<String>();
        dirsAndFilesType=new ArrayList<String>();
        dirsAndFilesUri=new ArrayList<String>();



        try
        {
            libvlc = new LibVLC(context, options);
        }
        catch (IllegalStateException e)
        {
            Log.d(null, "Error initializing!");
        }

        mMediaBrowser = new MediaBrowser(libvlc, this);
    }

    MediaBrowser mMediaBrowser;

    Boolean scanningServers;

    /**
     * With the flag set, onMediaAdded forwards discovered directories straight to Unity instead of
     * filling the lists.
     */
    public void ScanServers()
    {
        scanningServers = true;
        mMediaBrowser.discoverNetworkShares();
    }

    /**
     * The three list getters return copies with one entry per item at matching indices.
     */
    public String[] ListDirsAndFilesTitle()
    {

        return dirsAndFilesTitle.toArray(new String[0]);
    }

    public String[] ListDirsAndFilesType()
    {

        return dirsAndFilesType.toArray(new String[0]);
    }

    public String[] ListDirsAndFilesUri()
    {
        return dirsAndFilesUri.toArray(new String[0]);

    }

    /**
     * Clears the previous listing and leaves server-scan mode, so the callbacks fill the lists
     * again.
     */
    public void Browse(String path)
    {

        dirsAndFilesTitle.clear();
        dirsAndFilesType.clear();
        dirsAndFilesUri.clear();
        scanningServers = false;
        final Uri uri = Uri.parse(path);
        mMediaBrowser.browse(uri, MediaBrowser.Flag.Interact);
    }

    @Override
    public void onMediaAdded(int index, Media media)
    {
        // During a server scan, only directory entries are reported. Each one sends two messages,
        // first its title and then its URI.
        if (scanningServers)
        {
            if (media.getType()==Media.Type.Directory)
            {
                UnityPlayer.UnitySendMessage("Canvas","AddServer",media.getMeta(Media.Meta.Title));
                UnityPlayer.UnitySendMessage("Canvas","AddServerURI",media.getUri().toString());
            }

        }
        else
        {
            // All three lists grow together, which keeps title, type and URI aligned by index.
            dirsAndFilesTitle.add(media.getMeta(Media.Meta.Title));
            dirsAndFilesType.add(String.valueOf(media.getType()));
            dirsAndFilesUri.add(media.getUri().toString());
        }

    }


    @Override
    public void onBrowseEnd() {
        // isBrowser and lite are boxed and are set only by SetBrowser. The message names the Unity
        // object and method, and "ea" is a fixed payload.
        if (isBrowser)
        {
            UnityPlayer.UnitySendMessage("Canvas","BrowseEnd","ea");
        }
        else if (lite)
        {
            UnityPlayer.UnitySendMessage("Player","BrowseEndLite","ea");
        }
        else
        {
            UnityPlayer.UnitySendMessage("Player","BrowseEnd","ea");
        }

    }

    /**
     * The context must be an Activity. Styled clipboard text is returned as its plain characters.
     */
    public static String GetClipboardText(Context context)
    {
        ClipboardManager myClipboard = (ClipboardManager) ((Activity) context).getSystemService(Context.CLIPBOARD_SERVICE);
        CharSequence text = myClipboard.getText();
        return text != null ? text.toString() : null;
    }


}
