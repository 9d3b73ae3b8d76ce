/*
 * Carries one audio slice through prediction: decodePcm fills its location, 1-based position and
 * raw samples, then predictPcm adds the normalized samples and the classifier's labels with their
 * confidences.
 */
package util.predictor;

import java.util.ArrayList;
import java.util.Arrays;

import kotlin.Pair;

public class PredictPcmRes {
    public String pcmUri;
    public long sliceCount;
    public int sliceIndex;
    public Short[] pcmShorts;
    public float[] normalizedFloats;
    /**
     * Label list and parallel confidence list. classifySlice compares them position by position,
     * up to the first 10 pairs.
     */
    public Pair<ArrayList<String>, ArrayList<Float>> labelAcc;

    @Override
    public String toString() {
        // Prints the full sample arrays, which holds 15600 entries for each slice.
        return "PredictPcmRes{" +
                ", hashCode='" + hashCode() +
                ", pcmUri='" + pcmUri + '\'' +
                ", durIdx=" + sliceIndex +
                ", durCnt=" + sliceCount +
                ", pcmShorts=" + Arrays.toString(pcmShorts) +
                ", normalizedFloats=" + Arrays.toString(normalizedFloats) +
                ", pair=" + labelAcc +
                '}';
    }
}
