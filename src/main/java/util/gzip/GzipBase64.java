/*
 * Packs a string as Base64 of a 4-byte little-endian length header followed by gzip data, and
 * unpacks that format; decompress skips the header without reading it.
 */
package util.gzip;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class GzipBase64 {

    public static String compress(final String data) throws IOException {
        // The header holds the character count, e.g. "hello" gives bytes 05 00 00 00.
        byte[] lengthBytes = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(data.length()).array();
        ByteArrayOutputStream out = new ByteArrayOutputStream(data.length());
        GZIPOutputStream dout = new GZIPOutputStream(out);

        // Uses the platform default charset, UTF-8 on Android, matching the UTF-8 decode in
        // decompress.
        dout.write(data.getBytes());
        // Closing the gzip stream writes its trailer; reading out before this would give
        // incomplete data.
        dout.close();
        out.close();

        byte[] content = out.toByteArray();
        byte[] result = new byte[content.length + lengthBytes.length];
        System.arraycopy(lengthBytes, 0, result, 0, lengthBytes.length);
        System.arraycopy(out.toByteArray(), 0, result, lengthBytes.length, out.toByteArray().length);
        // Flag 0 is Base64.DEFAULT, which inserts line breaks in long output; decoding with flag 0
        // accepts them.
        return Base64.encodeToString(result, 0);
    }

    public static String decompress(final String base64Data) throws IOException {
        byte[] compressed = Base64.decode(base64Data, 0);

        // 字节数组需超过4个字节：前4个字节为长度信息
        if (compressed.length <= 4) {
            return "";
        }

        // The gzip stream starts at offset 4, past the header; a body that is not valid gzip makes
        // the GZIPInputStream constructor throw IOException.
        ByteArrayInputStream in = new ByteArrayInputStream(compressed, 4, compressed.length - 4);
        GZIPInputStream din = new GZIPInputStream(in);
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        // Copies one byte at a time until read returns -1; the finally block closes the gzip
        // stream even if a corrupt body throws mid-read.
        int i = 0;
        try {
            while (i != -1) {
                i = din.read();
                if (i != -1) {
                    out.write(i);
                }
            }
        } finally {
            din.close();
        }
        out.close();

        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
