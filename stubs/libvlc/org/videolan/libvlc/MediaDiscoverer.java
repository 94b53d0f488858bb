// Stand-in for org.videolan.libvlc.MediaDiscoverer of libvlc-all 3.1.12 (see LibVLC.java in this
// folder): only the listener that VideoPlayer implements.
package org.videolan.libvlc;

public class MediaDiscoverer {

    public static class Event {
    }

    public interface EventListener {
        void onEvent(Event event);
    }
}
