/*
 * Runs a real smbd as a child process for the SMB tests and stops it on close. The constructor
 * builds a temporary tree holding Samba's working folders and the share, and writes an smb.conf
 * that points every Samba folder into that tree. It then starts smbd in the foreground, with its
 * output in a log file, and polls port 445 until a connection succeeds. Callers create one
 * instance before their tests and must close it afterwards.
 */
package com.rallator.smb;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;

/**
 * Debian's smbd on 127.0.0.1:445 for the tests, sharing a folder as "media" to guests: two files,
 * a.mp4 and b.mp4, and a sub-folder, folder. jcifs 1.3 speaks only SMB1, so NT1 is allowed.
 */
public final class SambaServer implements AutoCloseable {

    public final File share;
    private final Process smbd;

    public SambaServer() throws Exception {
        File dir = Files.createTempDirectory("samba").toFile();
        share = new File(dir, "share");
        // "share/folder" also creates the share folder itself, so no separate mkdirs is needed for
        // it.
        for (String sub : new String[] {"pid", "lock", "state", "cache", "private", "ncalrpc", "log", "share/folder"})
            new File(dir, sub).mkdirs();
        // One-byte files are enough, since the tests only list names.
        Files.write(new File(share, "a.mp4").toPath(), new byte[] {1});
        Files.write(new File(share, "b.mp4").toPath(), new byte[] {2});
        // The guest is "nobody", and the temporary folder is the owner's alone.
        dir.setReadable(true, false);
        dir.setExecutable(true, false);

        String d = dir.getPath();
        File conf = new File(dir, "smb.conf");
        // "Bad User" maps unknown users to the guest, so the share opens without credentials; "lo"
        // with "bind interfaces only" keeps smbd on the loopback address.
        Files.write(conf.toPath(), String.join("\n",
                "[global]",
                "server min protocol = NT1",
                "map to guest = Bad User",
                "interfaces = lo",
                "bind interfaces only = yes",
                "load printers = no",
                "pid directory = " + d + "/pid",
                "lock directory = " + d + "/lock",
                "state directory = " + d + "/state",
                "cache directory = " + d + "/cache",
                "private dir = " + d + "/private",
                "ncalrpc dir = " + d + "/ncalrpc",
                "log file = " + d + "/log/smbd.log",
                "[media]",
                "path = " + share.getPath(),
                "guest ok = yes",
                "read only = yes",
                "").getBytes());

        // --foreground keeps smbd as this very child process, so destroy and waitFor in close
        // reach the server itself.
        smbd = new ProcessBuilder("/usr/sbin/smbd", "--foreground", "--debug-stdout", "-s", conf.getPath(), "-l", d + "/log")
                .redirectErrorStream(true).redirectOutput(new File(dir, "log/stdout")).start();
        // At most 200 tries 100 ms apart, so about 20 seconds before giving up.
        for (int i = 0; i < 200; i++) {
            // A dead process fails at once with the log location, instead of waiting out all 200
            // tries.
            if (!smbd.isAlive())
                throw new IOException("smbd exited; see " + d + "/log/stdout");
            try (Socket socket = new Socket("127.0.0.1", 445)) {
                // An accepted connection proves smbd is listening; the socket is closed again at
                // once by the try block.
                return;
            } catch (IOException notYet) {
                Thread.sleep(100);
            }
        }
        // Stops the still-running smbd before throwing, since no caller gets an object to close.
        close();
        throw new IOException("smbd did not open port 445; see " + d + "/log/stdout");
    }

    @Override
    public void close() throws InterruptedException {
        smbd.destroy();
        // Waiting for exit means port 445 is released before close returns.
        smbd.waitFor();
    }
}
