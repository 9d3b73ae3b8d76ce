// Replacement of the TensorFlow Lite sound model (model_v8.1.tflite) and its runtime for this build: a plain stand-in that scores a few sound classes from simple measures of the samples it is given (level, zero crossings, loudness variation).
package util.predictor;

import android.content.Context;

public class AudioModel {

    private static final String[] LABELS = {
            "Silence", "Snoring", "Snort", "Speech", "Breathing", "Television", "Noise"
    };
    /**
     * Samples per loudness frame: the slice of 15600 gives 39 frames.
     */
    private static final int FRAME = 400;

    private AudioModel() {
    }

    public static AudioModel load(Context context, String modelFileName, boolean useGpu) {
        return new AudioModel();
    }

    public String[] getLabels() {
        return LABELS;
    }

    /**
     * One score in [0, 1] per label of getLabels().
     */
    public float[] run(float[] samples) {
        int n = samples == null ? 0 : samples.length;
        // per frame: loudness and zero crossings; the crossing rate (pitch, low for snores) is
        // weighted by frame energy so that quiet gaps between sounds do not count
        int frames = n / FRAME;
        double energy = 0;
        double weightedZcr = 0;
        double sum = 0;
        double sumSq = 0;
        for (int f = 0; f < frames; f++) {
            double e = 0;
            int crossings = 0;
            for (int i = f * FRAME; i < (f + 1) * FRAME; i++) {
                e += samples[i] * samples[i];
                if (i > f * FRAME && (samples[i] >= 0) != (samples[i - 1] >= 0)) {
                    crossings++;
                }
            }
            energy += e;
            weightedZcr += e * crossings / (FRAME - 1);
            double frameRms = Math.sqrt(e / FRAME);
            sum += frameRms;
            sumSq += frameRms * frameRms;
        }
        double rms = frames == 0 ? 0 : Math.sqrt(energy / (frames * FRAME));
        // level in dB below full scale
        double level = 20 * Math.log10(Math.max(rms, 1e-9));
        double zcr = energy <= 0 ? 0 : weightedZcr / energy;
        // variation of the frame loudness: bursts (snores, syllables) vary, steady sound does not
        double mean = frames == 0 ? 0 : sum / frames;
        double variance = frames == 0 ? 0 : Math.max(0, sumSq / frames - mean * mean);
        double variation = mean <= 0 ? 0 : Math.sqrt(variance) / mean;

        double loud = ramp(level, -50, -30);
        double quiet = 1 - ramp(level, -65, -50);
        double low = 1 - ramp(zcr, 0.03, 0.045);
        double mid = ramp(zcr, 0.03, 0.045) * (1 - ramp(zcr, 0.2, 0.35));
        double high = ramp(zcr, 0.15, 0.35);
        double bursts = ramp(variation, 0.3, 1.0);
        double steady = 1 - ramp(variation, 0.2, 0.6);

        float[] scores = new float[LABELS.length];
        scores[0] = (float) quiet;
        scores[1] = (float) (loud * low * bursts);
        scores[2] = (float) (loud * low * (1 - bursts) * 0.8);
        scores[3] = (float) (loud * mid * bursts);
        scores[4] = (float) ((1 - quiet) * (1 - loud) * high * bursts);
        scores[5] = (float) (loud * mid * steady);
        scores[6] = (float) ((1 - quiet) * high * steady);
        return scores;
    }

    private static double ramp(double value, double from, double to) {
        if (value <= from) {
            return 0;
        }
        if (value >= to) {
            return 1;
        }
        return (value - from) / (to - from);
    }
}
