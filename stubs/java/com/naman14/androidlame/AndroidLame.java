// Replacement of TAndroidLame (com.naman14.androidlame) for this build: a CBR MP3 encoder handing on to
// jump3r (de.sciss:jump3r, a pure-Java LAME). After flush() the next encode() starts a new, independent MP3 stream.
package com.naman14.androidlame;

import de.sciss.jump3r.mp3.BitStream;
import de.sciss.jump3r.mp3.GainAnalysis;
import de.sciss.jump3r.mp3.ID3Tag;
import de.sciss.jump3r.mp3.Lame;
import de.sciss.jump3r.mp3.LameGlobalFlags;
import de.sciss.jump3r.mp3.MPEGMode;
import de.sciss.jump3r.mp3.Presets;
import de.sciss.jump3r.mp3.Quantize;
import de.sciss.jump3r.mp3.QuantizePVT;
import de.sciss.jump3r.mp3.Reservoir;
import de.sciss.jump3r.mp3.Takehiro;
import de.sciss.jump3r.mp3.VBRTag;
import de.sciss.jump3r.mp3.Version;
import de.sciss.jump3r.mpg.Common;
import de.sciss.jump3r.mpg.Interface;
import de.sciss.jump3r.mpg.MPGLib;

public class AndroidLame {
    private final LameBuilder builder;
    private Lame lame;
    private LameGlobalFlags gfp;
    private int[] left = new int[0];
    private int[] right = new int[0];

    public AndroidLame(LameBuilder builder) {
        this.builder = builder;
        open();
    }

    /** Sets up one encoder: jump3r's modules wired together, then LAME's parameters. */
    private void open() {
        Lame lame = new Lame();
        GainAnalysis ga = new GainAnalysis();
        BitStream bs = new BitStream();
        Presets presets = new Presets();
        QuantizePVT qupvt = new QuantizePVT();
        Quantize qu = new Quantize();
        VBRTag vbr = new VBRTag();
        Version ver = new Version();
        ID3Tag id3 = new ID3Tag();
        Reservoir rv = new Reservoir();
        Takehiro tak = new Takehiro();
        MPGLib mpg = new MPGLib();
        Interface intf = new Interface();
        Common common = new Common();
        lame.setModules(ga, bs, presets, qupvt, qu, vbr, ver, id3, mpg);
        bs.setModules(ga, mpg, ver, vbr);
        id3.setModules(bs, ver);
        presets.setModules(lame);
        qu.setModules(bs, rv, qupvt, tak);
        qupvt.setModules(tak, rv, lame.enc.psy);
        rv.setModules(bs);
        tak.setModules(qupvt);
        vbr.setModules(lame, bs, ver);
        mpg.setModules(intf, common);
        intf.setModules(vbr, common);

        LameGlobalFlags gfp = lame.lame_init();
        // encode() always takes a left and a right channel; one output channel means a mono MP3,
        // any other count keeps LAME's stereo modes.
        gfp.num_channels = 2;
        if (builder.outChannels == 1) gfp.mode = MPEGMode.MONO;
        gfp.in_samplerate = builder.inSampleRate;
        if (builder.outSampleRate > 0) gfp.out_samplerate = builder.outSampleRate;
        gfp.brate = builder.outBitrate;
        gfp.bWriteVbrTag = false; // a stream, not a file: no Xing/Info frame to patch afterwards
        gfp.write_id3tag_automatic = false;
        if (lame.lame_init_params(gfp) < 0) throw new IllegalArgumentException("LAME rejected the settings");
        this.lame = lame;
        this.gfp = gfp;
    }

    /** Encodes samples 16-bit samples per channel; returns the number of MP3 bytes put in mp3buf (negative on error). */
    public int encode(short[] buffer_l, short[] buffer_r, int samples, byte[] mp3buf) {
        if (gfp == null) open();
        if (left.length < samples) {
            left = new int[samples];
            right = new int[samples];
        }
        for (int i = 0; i < samples; i++) {
            left[i] = buffer_l[i] << 16;
            right[i] = buffer_r[i] << 16;
        }
        return lame.lame_encode_buffer_int(gfp, left, right, samples, mp3buf, 0, mp3buf.length);
    }

    /** Writes the frames still held by the encoder and ends the stream; returns the number of bytes. */
    public int flush(byte[] mp3buf) {
        if (gfp == null) return 0;
        int n = lame.lame_encode_flush(gfp, mp3buf, 0, mp3buf.length);
        close();
        return n;
    }

    public void close() {
        if (gfp != null) lame.lame_close(gfp);
        gfp = null;
        lame = null;
    }
}
