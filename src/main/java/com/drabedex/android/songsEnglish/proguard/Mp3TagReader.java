/*
 * Finds the comment text stored in an MP3 file. parse opens the file read-only and first tries the
 * ID3v2 tag at the start, walking its frames and joining every non-empty COMM text. Only when that
 * yields nothing does it read the ID3v1 block in the last 128 bytes. getComment then returns
 * whatever the latest parse left in the one shared field.
 */
package com.drabedex.android.songsEnglish.proguard;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;

/**
 * Reads the comment of an MP3's ID3 tag (v2.2 to v2.4 COMM frames, else the v1 comment field);
 * the app keeps a song's sid there.
 */
public class Mp3TagReader {
    private static final Charset LATIN1 = Charset.forName("ISO-8859-1");
    private static final Charset UTF16 = Charset.forName("UTF-16");
    private static final Charset UTF16BE = Charset.forName("UTF-16BE");
    private static final Charset UTF8 = Charset.forName("UTF-8");

    private final String path;
    private String comment;

    public Mp3TagReader(String path) {
        this.path = path;
    }

    /** Reads the tag; throws when the file cannot be read. */
    public void parse() throws IOException {
        comment = null;
        RandomAccessFile file = new RandomAccessFile(new File(path), "r");
        try {
            byte[] header = new byte[10];
            // A file shorter than 10 bytes leaves the header all zero, so the ID3 check below
            // fails.
            if (file.length() >= 10) {
                file.readFully(header);
            }
            if (header[0] == 'I' && header[1] == 'D' && header[2] == '3') {
                // The syncsafe size counts only the bytes after the 10-byte header, and it is
                // clamped to what the file holds so readFully cannot run past the end. Byte 3 is
                // the major version and byte 5 the flags.
                int size = syncsafe(header, 6);
                byte[] tag = new byte[(int) Math.min(size, file.length() - 10)];
                file.readFully(tag);
                comment = readV2Comment(tag, header[3], header[5]);
            }
            if (comment == null && file.length() >= 128) {
                byte[] v1 = new byte[128];
                file.seek(file.length() - 128);
                file.readFully(v1);
                if (v1[0] == 'T' && v1[1] == 'A' && v1[2] == 'G') {
                    // In a v1 block the comment field is the 30 bytes at offset 97, padded with
                    // zeros or spaces that trimZeros strips.
                    String text = trimZeros(new String(v1, 97, 30, LATIN1));
                    comment = text.length() > 0 ? text : null;
                }
            }
        } finally {
            file.close();
        }
    }

    /** The comment text, several COMM frames joined by newlines; null when the file has none. */
    public String getComment() {
        return comment;
    }

    private static String readV2Comment(byte[] tag, int version, int flags) {
        int pos = 0;
        if ((flags & 0x40) != 0 && version >= 3 && tag.length >= 4) {
            // Extended header: v2.4 counts itself in its syncsafe size, v2.3 does not.
            pos = version == 4 ? syncsafe(tag, 0) : 4 + be32(tag, 0);
        }
        // v2.2 frames have 3-letter ids and 6-byte headers, while v2.3 and v2.4 frames use
        // 4-letter ids and 10-byte headers.
        int idLen = version == 2 ? 3 : 4;
        int headLen = version == 2 ? 6 : 10;
        StringBuilder out = null;
        // A zero byte where an id should start marks padding, so the walk ends there.
        while (pos + headLen <= tag.length && tag[pos] != 0) {
            String id = new String(tag, pos, idLen, LATIN1);
            int size;
            // The frame size is a 24-bit big-endian value in v2.2, syncsafe in v2.4 and a plain
            // 32-bit value in v2.3. A 32-bit size with its top bit set comes out negative and ends
            // the walk below.
            if (version == 2) {
                size = ((tag[pos + 3] & 0xff) << 16) | ((tag[pos + 4] & 0xff) << 8) | (tag[pos + 5] & 0xff);
            } else if (version == 4) {
                size = syncsafe(tag, pos + 4);
            } else {
                size = be32(tag, pos + 4);
            }
            int start = pos + headLen;
            if (size < 0 || start + size > tag.length) {
                break;
            }
            // A COMM body needs more than the encoding byte and the 3-byte language to hold any
            // text.
            if ((id.equals("COMM") || id.equals("COM")) && size > 4) {
                String text = commText(tag, start, size);
                if (text.length() > 0) {
                    out = out == null ? new StringBuilder(text) : out.append('\n').append(text);
                }
            }
            pos = start + size;
        }
        return out == null ? null : out.toString();
    }

    /** COMM body: encoding, language, a terminated description, then the text. */
    private static String commText(byte[] tag, int start, int size) {
        int enc = tag[start];
        int end = start + size;
        // Skips the encoding and the language, then steps over the description to just past its
        // terminator: one zero byte, or two for the UTF-16 encodings 1 and 2.
        int p = start + 4;
        boolean wide = enc == 1 || enc == 2;
        while (p < end) {
            if (!wide && tag[p] == 0) {
                p += 1;
                break;
            }
            if (wide && p + 1 < end && tag[p] == 0 && tag[p + 1] == 0) {
                p += 2;
                break;
            }
            p += wide ? 2 : 1;
        }
        // A two-byte step from the last byte lands one past end. With no terminator at all, p ends
        // equal to end and the text is empty.
        if (p > end) {
            return "";
        }
        Charset cs = enc == 1 ? UTF16 : enc == 2 ? UTF16BE : enc == 3 ? UTF8 : LATIN1;
        return trimZeros(new String(tag, p, end - p, cs));
    }

    private static String trimZeros(String s) {
        int end = s.length();
        while (end > 0 && (s.charAt(end - 1) == 0 || s.charAt(end - 1) == ' ')) {
            end--;
        }
        return s.substring(0, end);
    }

    /**
     * Each byte contributes 7 bits, so the bytes 00 00 02 01 give (2 << 7) | 1 = 257.
     */
    private static int syncsafe(byte[] b, int off) {
        return ((b[off] & 0x7f) << 21) | ((b[off + 1] & 0x7f) << 14) | ((b[off + 2] & 0x7f) << 7) | (b[off + 3] & 0x7f);
    }

    private static int be32(byte[] b, int off) {
        return ((b[off] & 0xff) << 24) | ((b[off + 1] & 0xff) << 16) | ((b[off + 2] & 0xff) << 8) | (b[off + 3] & 0xff);
    }
}
