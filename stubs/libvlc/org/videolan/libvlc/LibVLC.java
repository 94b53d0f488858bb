// Stand-in for org.videolan.libvlc.LibVLC of org.videolan.android:libvlc-all 3.1.12, on the test and
// example class path only: the real one loads a native media engine that cannot run on the JVM.
// The main code compiles against the real AAR; these classes keep the signatures that it links to.
package org.videolan.libvlc;

import android.content.Context;

import java.util.ArrayList;

public class LibVLC {

    public LibVLC(Context context, ArrayList<String> options) {
    }

    /**
     * Frees nothing here; the real release frees libvlc's native instance.
     */
    public void release() {
    }
}
