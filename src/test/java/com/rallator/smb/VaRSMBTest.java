/*
 * Tests VaRSMB.ListFiles against the local smbd that SambaServer starts once before all tests of
 * the class and stops after them.
 */
package com.rallator.smb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class VaRSMBTest {

    private static SambaServer samba;

    @BeforeClass
    public static void startSamba() throws Exception {
        samba = new SambaServer();
    }

    @AfterClass
    public static void stopSamba() throws Exception {
        samba.close();
    }

    @Test
    public void listFilesGivesThePathsOfTheFolderEntries() throws Exception {
        String[] paths = new VaRSMB().ListFiles("smb://127.0.0.1/media/");

        // Sorted first because the listing order is not fixed; folder entries end in "/".
        Arrays.sort(paths);
        assertArrayEquals(new String[] {"smb://127.0.0.1/media/a.mp4", "smb://127.0.0.1/media/b.mp4",
                "smb://127.0.0.1/media/folder/"}, paths);
    }

    @Test
    public void aListingErrorGivesAnEmptyArray() throws Exception {
        // A share that doesn't exist must give an empty array, not an exception.
        assertEquals(0, new VaRSMB().ListFiles("smb://127.0.0.1/missing/").length);
    }
}
