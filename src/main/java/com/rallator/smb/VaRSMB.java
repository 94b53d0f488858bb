/*
 * Lists an SMB directory through jCIFS and returns the full path of each entry.
 */
package com.rallator.smb;

import jcifs.smb.SmbFile;

public class VaRSMB {

    public String[] ListFiles(String url) throws Exception {

        SmbFile[] files = new SmbFile[0];

        SmbFile smbFile = new SmbFile(url);
        // A listing failure is only printed and leaves the empty array, so the result is empty;
        // errors from the SmbFile constructor still propagate.
        try {
            files = smbFile.listFiles();
        } catch(Exception e) {
            e.printStackTrace();
        }

        String[] nombres = new String[files.length];

        for (int i=0; i < files.length; i++) {

            nombres[i] = files[i].getPath();

        }

        return nombres;

    }


}
