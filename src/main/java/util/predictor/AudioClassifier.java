package util.predictor;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

import kotlin.Pair;

/**
 * Classifies one slice of SLICE_SAMPLES normalized samples with the sound model
 * (ModelPredictor.MODEL_FILE_NAME) and returns the ten best class names with their scores, best
 * first, as ModelPredictor.classifySlice reads them (the rank counts there).
 */
public class AudioClassifier {

    private static final int TOP_N = 10;

    private final AudioModel model;

    public AudioClassifier(Context context, boolean useGpu) {
        model = AudioModel.load(context, ModelPredictor.MODEL_FILE_NAME, useGpu);
    }

    public Pair<ArrayList<String>, ArrayList<Float>> classify(float[] samples) {
        final float[] scores = model.run(samples);
        String[] labels = model.getLabels();
        Integer[] order = new Integer[scores.length];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        Arrays.sort(order, new Comparator<Integer>() {
            @Override
            public int compare(Integer a, Integer b) {
                return Float.compare(scores[b], scores[a]);
            }
        });
        ArrayList<String> topLabels = new ArrayList<>();
        ArrayList<Float> topScores = new ArrayList<>();
        // Classes the model gives no score are left out, so they take no place in the ranking.
        for (int i = 0; i < order.length && topLabels.size() < TOP_N && scores[order[i]] > 0; i++) {
            topLabels.add(labels[order[i]]);
            topScores.add(scores[order[i]]);
        }
        return new Pair<>(topLabels, topScores);
    }
}
