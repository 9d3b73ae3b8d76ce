// Replacement of WcvCodec (com.reinhard.wcvcodec) for this build: MP3 to raw PCM, handing on to JLayer (javazoom:jlayer).
package com.reinhard.wcvcodec;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.SampleBuffer;

public final class WcvCodec {
    private WcvCodec() {
    }

    /**
     * Decodes mp3Path into pcmPath as 16-bit little-endian stereo frames (left, right) at the MP3's
     * own sample rate; a mono MP3 gives the same sample on both channels. Returns 0 on success, -1 on failure.
     */
    public static int decodeMp3ToPcm(String mp3Path, String pcmPath) {
        Bitstream bitstream = null;
        try (InputStream in = new BufferedInputStream(new FileInputStream(mp3Path));
             OutputStream out = new BufferedOutputStream(new FileOutputStream(pcmPath))) {
            bitstream = new Bitstream(in);
            Decoder decoder = new Decoder();
            Header header;
            while ((header = bitstream.readFrame()) != null) {
                SampleBuffer frame = (SampleBuffer) decoder.decodeFrame(header, bitstream);
                short[] samples = frame.getBuffer();
                int stereo = frame.getChannelCount() == 2 ? 1 : 0;
                for (int i = 0; i < frame.getBufferLength(); i++) {
                    short s = samples[i];
                    for (int copy = stereo; copy < 2; copy++) { // mono: written twice
                        out.write(s & 0xff);
                        out.write((s >> 8) & 0xff);
                    }
                }
                bitstream.closeFrame();
            }
            return 0;
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        } finally {
            if (bitstream != null) {
                try {
                    bitstream.close();
                } catch (Exception ignored) {
                }
            }
        }
    }
}
