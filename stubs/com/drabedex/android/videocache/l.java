// Stand-in for the video cache library's file naming: the song name and sid that the next cached stream is saved under.
package com.drabedex.android.videocache;

import java.io.File;
import java.security.MessageDigest;

public class l {

    private static String pendingName;
    private static String pendingSid;

    /** The next stream to cache is the song with this name, saved as "name.mp3" in the "mp3" folder. */
    public static synchronized void b(String name) {
        pendingName = name;
    }

    /** The next song's sid, added to its file name ("name-sid.mp3") when another song holds "name.mp3". */
    public static synchronized void a(String sid) {
        pendingSid = sid;
    }

    /**
     * The file that url is cached in under root, using up the pending name and sid: a song goes to
     * "mp3/name.mp3" (or "mp3/name-sid.mp3"), anything else to the hex MD5 of the URL plus the URL's
     * extension.
     */
    static synchronized File take(File root, String url) {
        String name = pendingName;
        String sid = pendingSid;
        pendingName = null;
        pendingSid = null;
        if (name != null && name.length() > 0) {
            File song = new File(new File(root, "mp3"), name + ".mp3");
            return song.exists() && sid != null ? new File(song.getParentFile(), name + "-" + sid + ".mp3") : song;
        }
        String last = url.substring(url.lastIndexOf('/') + 1);
        int dot = last.lastIndexOf('.');
        String extension = dot < 0 || last.length() - dot > 5 ? "" : last.substring(dot);
        return new File(root, md5(url) + extension);
    }

    private static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
