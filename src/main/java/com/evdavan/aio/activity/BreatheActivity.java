/*
 * Runs a timed guided-breathing session. The BreatheView drives the session and reports each phase
 * and the elapsed progress back through a listener. The activity turns those callbacks into a step
 * label with a countdown, a progress bar and a short audio cue per phase, played on cuePlayer,
 * while breathPlayer is reset at holds, pauses and the end of the session. The session starts on
 * its own in onCreate, and the "mode" and "duration" extras pick the styling and length. The
 * shared `state` field records the last reported phase, and the back button, the start/stop button
 * and the end-of-session dialog all use it to choose between finishing at once and asking for
 * confirmation. releasePlayers() frees both players and resets the view on every exit path.
 */
package com.evdavan.aio.activity;

import android.content.res.AssetFileDescriptor;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.LinearLayoutCompat;

import app.logging.core.Log2;

import com.afollestad.materialdialogs.MaterialDialog;
import com.evdavan.aio.R;
import com.evdavan.aio.music.MusicPlayerUtils;
import com.evdavan.view.BreatheView;
import com.evdavan.view.BreathingDialog;

import java.io.IOException;

import util.AppStartup;
import util.DialogUtil;
import util.StatusBarUtil;
import util.StatusBarHelper;
import util.android.support.CommonActivity;
import util.analytics.FirebaseEventUtil;
import util.ui.PreferenceUtil;

public class BreatheActivity extends CommonActivity {

    MediaPlayer breathPlayer;

    MediaPlayer cuePlayer;

    TextView titleText;

    TextView breathingTitleText;

    TextView desContent;

    ProgressBar progressBar;

    BreatheView breatheView;

    LinearLayoutCompat rootLayout;

    TextView stateText, startTitleText;

    /**
     * True from startSession() until the view reports state -2. It decides whether the start
     * button starts a session or asks to stop one.
     */
    private boolean running = false;

    /**
     * Length of the session in minutes; onCreate replaces it with the "duration" extra (default
     * 3), which becomes 180 seconds for the view.
     */
    private int durationMinutes = 1;

    /**
     * Breathing style: 0, 1 or 2 select the styling in applyMode(). onCreate replaces it with the
     * "mode" extra (default 2).
     */
    private int mode = 0;

    // -1: not started, -2: session ended, 0..3: current breathing step
    private int state = -1;

    /**
     * Last asset loaded into breathPlayer. A request for the same file is ignored, so a repeated
     * callback does not restart the track.
     */
    private String loopFileName = "";

    /**
     * Last asset loaded into cuePlayer. Only a change of file restarts the cue, so repeated
     * callbacks for the same phase play the cue once. Moving from exhale back to a hold reloads
     * hold.mp3, because the previous file differs.
     */
    private String cueFileName = "";

    private void startSession() {
        breatheView.start();

        // Other app audio is paused so it does not play over the breathing cues.
        MusicPlayerUtils.INSTANCE.pause();
        running = true;
        startTitleText.setText(R.string.breathe_stop);
    }

    /**
     * The null checks make repeated calls harmless: the finish paths call this and onDestroy calls
     * it again, and the second call only resets the view. After this, both players are null until
     * the activity is recreated.
     */
    private void releasePlayers() {
        if (breathPlayer != null) {
            breathPlayer.stop();
            breathPlayer.release();
            breathPlayer = null;
        }
        if (cuePlayer != null) {
            cuePlayer.stop();
            cuePlayer.release();
            cuePlayer = null;
        }
        if (breatheView != null) {
            breatheView.reset();
        }
    }

    private void resetBreathPlayer() {
        if (breathPlayer == null) {
            return;
        }
        // A failed reset is logged and tried once more. If the second attempt also throws, the
        // exception propagates to the caller.
        try {
            breathPlayer.reset();
        } catch (Exception e) {
            Log2.e(e.getMessage());
            breathPlayer.reset();
        }
    }

    /**
     * The view is paused and the loop player reset before the dialog opens. Cancel resumes the
     * view, which is why the view's own state is kept. Confirm releases everything and closes the
     * screen.
     */
    private void showExitDialog(boolean stop) {
        breatheView.pause();

        resetBreathPlayer();
        FirebaseEventUtil.sendSimpleEvent(getContext(), "breath_end_dialog");
        DialogUtil.showDialog(getActivity(), -1, R.string.breathe_exit_dialog_content, R.string.record_fragment_delete_dlg_yes, R.string.sleeping_time_dlg_cancel, false, new MaterialDialog.ButtonCallback() {
            @Override
            public void onNegative(MaterialDialog dialog) {
                FirebaseEventUtil.sendSimpleEvent(getContext(), "breath_end_cancel");
                breatheView.resume();
            }

            @Override
            public void onPositive(MaterialDialog dialog) {
                FirebaseEventUtil.sendSimpleEvent(getContext(), "breath_end_ok");
                releasePlayers();
                finish();
            }
        });
    }

    /**
     * Modes 0 and 1 restyle the title, colours, progress bar and background. Mode 2 sets only the
     * texts and view colours and keeps the layout's progress tint and background. Any other value
     * changes nothing.
     */
    private void applyMode() {
        switch (mode) {
            case 0:
                titleText.setText(R.string.deep_breathing);
                breathingTitleText.setText(R.string.deep_breathing_title);
                breathingTitleText.setTextColor(Color.parseColor("#8833FF"));
                desContent.setText(R.string.deep_breathing_des);
                breatheView.setColors(Color.parseColor("#CF6BA6"), Color.parseColor("#7356DD"));
                progressBar.setProgressTintList(ColorStateList.valueOf(Color.parseColor("#8833FF")));
                progressBar.setProgressBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#338833FF")));
                rootLayout.setBackgroundResource(R.drawable.bg_deep_breathing);
                // Each mode shows its description only on the first visit: the flag is stored the
                // first time, and later visits start with the text hidden. The "des" button can
                // still toggle it.
                if (!PreferenceUtil.getBooleanPref("deep_breathing", false)) {
                    desContent.setVisibility(View.VISIBLE);
                    PreferenceUtil.putBooleanPref("deep_breathing", true);
                } else {
                    desContent.setVisibility(View.GONE);
                }
                break;
            case 1:
                titleText.setText(R.string.box_breathing);
                breathingTitleText.setText(R.string.box_breathing_title);
                breathingTitleText.setTextColor(Color.parseColor("#09BCB6"));
                desContent.setText(R.string.box_breathing_des);
                breatheView.setColors(Color.parseColor("#C7BA4A"), Color.parseColor("#00BBB7"));
                progressBar.setProgressTintList(ColorStateList.valueOf(Color.parseColor("#09BCB6")));
                progressBar.setProgressBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#3309BCB6")));
                rootLayout.setBackgroundResource(R.drawable.bg_box_breathing);
                if (!PreferenceUtil.getBooleanPref("box_breathing", false)) {
                    desContent.setVisibility(View.VISIBLE);
                    PreferenceUtil.putBooleanPref("box_breathing", true);
                } else {
                    desContent.setVisibility(View.GONE);
                }
                break;
            case 2:
                titleText.setText(R.string.calming_breathing);
                breathingTitleText.setText(R.string.calming_breathing_title);
                breathingTitleText.setTextColor(Color.parseColor("#338EFF"));
                desContent.setText(R.string.calming_breathing_des);
                breatheView.setColors(Color.parseColor("#62FCB7"), Color.parseColor("#3B76FA"));
                if (!PreferenceUtil.getBooleanPref("calming_breathing", false)) {
                    desContent.setVisibility(View.VISIBLE);
                    PreferenceUtil.putBooleanPref("calming_breathing", true);
                } else {
                    desContent.setVisibility(View.GONE);
                }
                break;
        }
    }

    private void handleBackRequest() {

        // State -1 means no phase has been reported yet and -2 means the session has stopped, so
        // there is nothing to interrupt and the screen closes at once. Mid-phase, the user has to
        // confirm.
        if (state == -1 || state == -2) {
            releasePlayers();
            finish();
        } else {
            showExitDialog(false);
        }
    }

    private void onStartClicked(View view) {
        // After a session ends, running is false and this button starts a new session instead of
        // closing the screen.
        if (running ) {
            if (state == -1 || state == -2) {
                releasePlayers();
                finish();
            } else {
                FirebaseEventUtil.sendSimpleEvent(getContext(), "breath_end_click");
                showExitDialog(true);
            }

        } else {
            startSession();
        }
    }

    private void onBackClicked(View view) {
        handleBackRequest();
    }

    private void toggleDescription(View view) {
        if (desContent.getVisibility() == View.VISIBLE) {
            desContent.setVisibility(View.GONE);
        } else {
            desContent.setVisibility(View.VISIBLE);
        }
    }

    private void playLoopingTrack(String fileName) {
        try {
            if (loopFileName.equals(fileName))
                return;
            loopFileName = fileName;
            // The player has to be reset to its idle state before a new data source can be set.
            // This works the same whether or not a track is already loaded.
            breathPlayer.reset();
            AssetFileDescriptor fileDescriptor = getAssets().openFd(fileName);
            try {
                // Uses the asset's offset and length, because an asset descriptor points into the
                // shared APK file rather than to a standalone file. The descriptor is closed
                // straight after the data source is set.
                breathPlayer.setDataSource(fileDescriptor.getFileDescriptor(), fileDescriptor.getStartOffset(), fileDescriptor.getLength());
            } finally {
                fileDescriptor.close();
            }
            breathPlayer.prepareAsync();
            breathPlayer.setLooping(true);
            // Preparation is asynchronous, so playback starts from the prepared callback instead
            // of right after prepareAsync().
            breathPlayer.setOnPreparedListener(MediaPlayer::start);
        } catch (IOException e) {
            Log2.e(e.getMessage());
        }
    }

    private void playCueTrack(String fileName) {
        try {
            if (cueFileName.equals(fileName))
                return;
            cueFileName = fileName;
            cuePlayer.reset();
            AssetFileDescriptor fileDescriptor = getAssets().openFd(fileName);
            // Here the start-on-prepared listener is set before prepareAsync(), so it is already
            // in place when preparation completes.
            cuePlayer.setOnPreparedListener(MediaPlayer::start);
            try {
                cuePlayer.setDataSource(fileDescriptor.getFileDescriptor(), fileDescriptor.getStartOffset(), fileDescriptor.getLength());
            } finally {
                fileDescriptor.close();
            }
            cuePlayer.prepareAsync();
        } catch (IOException e) {
            Log2.e(e.getMessage());
        }
    }

    @Override
    public void onBackPressed() {
        handleBackRequest();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        StatusBarHelper.makeStatusBarTransparent(this);
        int statusHeight = StatusBarUtil.getStatusBarHeight(getContext());
        View rootView = findViewById(R.id.root);
        // The status bar is made transparent, so its height is added to the root's existing top
        // padding to keep the content below it.
        rootView.setPadding(rootView.getPaddingLeft(), statusHeight +rootView.getPaddingTop(), rootView.getPaddingRight(), rootView.getPaddingBottom());

        durationMinutes = getIntent().getIntExtra("duration", 3);
        mode = getIntent().getIntExtra("mode", 2);


        titleText = findViewById(R.id.title_text);
        breathingTitleText = findViewById(R.id.breathing_title);
        desContent = findViewById(R.id.des_content);
        progressBar = findViewById(R.id.progress);
        breatheView = findViewById(R.id.breathe);
        stateText = findViewById(R.id.state);
        startTitleText = findViewById(R.id.start_title);
        rootLayout = findViewById(R.id.root);

        FirebaseEventUtil.sendSimpleEvent(getContext(), "breath_pgshow");

        breathPlayer = new MediaPlayer();

        cuePlayer = new MediaPlayer();

        // The view takes the length in seconds: for example, duration 3 gives 180.
        breatheView.setMode(mode, durationMinutes * 60);

        applyMode();

        breatheView.setListener(new BreatheView.BreatheListener() {
            @Override
            public void onPhaseChanged(int state, int time) {
                BreatheActivity.this.state = state;
                // -2: the session has stopped; a time of -2 means it ran to completion
                if (state == -2) {
                    resetBreathPlayer();
                    running = false;
                    stateText.setText(" ");
                    startTitleText.setText(R.string.breathe_start);
                    if (time == -2) {
                        FirebaseEventUtil.sendSimpleEvent(getContext(), "breath_over_dialog_show");
                        new BreathingDialog(BreatheActivity.this).setListener(new BreathingDialog.Callback() {
                            @Override
                            public void onStart() {
                                FirebaseEventUtil.sendSimpleEvent(getContext(), "breath_over_sleep");
                                // Choosing sleep ends the app session, sets the MainActivity flag
                                // so it returns to the sleep page, and closes this screen.
                                AppStartup.getInstance().finishSession();
                                releasePlayers();
                                MainActivity.shouldResumeSleepPage = true;
                                finish();
                            }

                            @Override
                            public void cancel() {
                                // Choosing "again" repeats what startSession() does and restarts
                                // the same mode and duration.
                                breatheView.start();
                                running = true;
                                MusicPlayerUtils.INSTANCE.pause();
                                startTitleText.setText(R.string.breathe_stop);
                                FirebaseEventUtil.sendSimpleEvent(getContext(), "breath_over_again");
                            }
                        }).show();
                    }
                    return;
                }
                String stepLabel = "";
                // Phases 0 to 3 are inhale, hold, exhale and hold; both holds play the same cue
                // and also reset breathPlayer.
                switch (state) {
                    case 0:
                        stepLabel = getString(R.string.breathe_inhale);
                        playCueTrack("inhale.mp3");
                        break;
                    case 1:
                        stepLabel = getString(R.string.breathe_hold);
                        playCueTrack("hold.mp3");
                        resetBreathPlayer();
                        break;
                    case 2:
                        stepLabel = getString(R.string.breathe_exhale);
                        playCueTrack("exhale.mp3");
                        break;
                    case 3:
                        stepLabel = getString(R.string.breathe_hold);
                        playCueTrack("hold.mp3");
                        resetBreathPlayer();
                        break;
                }
                // A state outside 0..3 leaves the label empty, so only the raw time is shown. A
                // known phase shows the label and the count on two lines, for example "Inhale"
                // then "4". A time of 0 or less blanks the text.
                if (TextUtils.isEmpty(stepLabel)) {
                    stateText.setText("" + time);
                } else {
                    if (time <= 0){
                        stateText.setText("");
                    }else {
                        stateText.setText(stepLabel + "\n" + time);
                    }

                }
            }

            @Override
            public void onProgress(int second, int totalSecond) {
                // The maximum is set on every tick, so the bar follows whatever total the view
                // reports, for example 30 of 180 fills a sixth.
                progressBar.setMax(totalSecond);
                progressBar.setProgress(second);
            }
        });

        findViewById(R.id.start).setOnClickListener(this::onStartClicked);

        findViewById(R.id.back_image).setOnClickListener(this::onBackClicked);

        findViewById(R.id.des).setOnClickListener(this::toggleDescription);

        // The session starts as soon as the screen opens, without waiting for the start button.
        startSession();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases both players if the activity is destroyed without going through one of the
        // finish paths that already released them.
        releasePlayers();
    }

    @Override
    protected boolean enableImmersiveMode() {
        return false;
    }

    @Override
    protected int getContentViewLayoutRes() {
        return R.layout.activity_breathe;
    }

    @Override
    protected String getTag() {
        return "BreatheActivity";
    }
}
