/*
 * Plain JUnit tests of Mp3TagReader on files built byte by byte in a temporary folder. One file
 * has an ID3v2.3 tag holding a title frame and a UTF-16 comment frame, one has only an ID3v1 tag
 * at its end, and one has no tag. parse is called before getComment reads the result.
 */
package com.drabedex.android.songsEnglish.proguard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class Mp3TagReaderTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private String write(byte[] data) throws IOException {
        File f = tmp.newFile();
        FileOutputStream out = new FileOutputStream(f);
        out.write(data);
        out.close();
        return f.getPath();
    }

    /**
     * Writes an ID3v2.3 frame: the four-character id, a four-byte big-endian size with only its
     * low two bytes filled, two flag bytes, then the body; bodies must therefore stay below 65536
     * bytes.
     */
    private static void frame(ByteArrayOutputStream out, String id, byte[] body) throws IOException {
        out.write(id.getBytes("ISO-8859-1"));
        out.write(new byte[]{0, 0, (byte) (body.length >> 8), (byte) body.length, 0, 0});
        out.write(body);
    }

    @Test
    public void readsTheSidFromAnId3v2CommentFrame() throws Exception {
        ByteArrayOutputStream frames = new ByteArrayOutputStream();
        frame(frames, "TIT2", "\0Song".getBytes("ISO-8859-1"));
        // UTF-16 with a BOM, an empty description ended by two zero bytes, then the text.
        ByteArrayOutputStream comm = new ByteArrayOutputStream();
        comm.write(new byte[]{1, 'c', 'h', 'i', (byte) 0xFF, (byte) 0xFE, 0, 0});
        comm.write("sid=4711".getBytes("UTF-16"));
        frame(frames, "COMM", comm.toByteArray());
        byte[] body = frames.toByteArray();
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        // The ten-byte header is ID3, version 3, no flags and a size held in the last byte alone,
        // which works only below 128. The frames take 15 and 36 bytes, so the size is 51 plus the
        // 10 padding bytes written after them, 61.
        file.write(new byte[]{'I', 'D', '3', 3, 0, 0, 0, 0, 0, (byte) (body.length + 10)});
        file.write(body);
        file.write(new byte[10]);
        // Audio bytes follow the padding, as they would in a real file.
        file.write(new byte[]{(byte) 0xFF, (byte) 0xFB, 0, 0});
        Mp3TagReader reader = new Mp3TagReader(write(file.toByteArray()));
        reader.parse();
        assertEquals("sid=4711", reader.getComment());
    }

    @Test
    public void fallsBackToTheId3v1CommentAndReportsNone() throws Exception {
        byte[] data = new byte[400];
        byte[] tag = new byte[128];
        tag[0] = 'T';
        tag[1] = 'A';
        tag[2] = 'G';
        // ID3v1 puts TAG at the start of the last 128 bytes and the comment at offset 97.
        System.arraycopy("4711".getBytes("ISO-8859-1"), 0, tag, 97, 4);
        System.arraycopy(tag, 0, data, data.length - 128, 128);
        Mp3TagReader reader = new Mp3TagReader(write(data));
        reader.parse();
        assertEquals("4711", reader.getComment());

        // 200 zero bytes hold neither an ID3 header nor a TAG block, so getComment gives null.
        reader = new Mp3TagReader(write(new byte[200]));
        reader.parse();
        assertNull(reader.getComment());
    }
}
