/*
 * Shows the details of one recorded noise clip and lets the user play it, boost its loudness,
 * label it, mark it as a favorite, delete it, save or open it, and share it. The constructor first
 * works out whether the clip is already saved, then wires every view and registers playback
 * listeners on the shared SoundPlayer singleton; dismissing the dialog unregisters them and
 * releases the player. The passed-in AudioEntity is updated in place (playing, saved, favorite,
 * label and cached waveform), and label, favorite and delete outcomes are reported through
 * NoiseDetailListener. Label, save and folder features are gated on VipSettings.isVip(), and
 * non-VIP taps open the VIP page instead.
 */
package com.evdavan.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.PermissionChecker;

import app.logging.core.Log2;
import app.audio.db.Mp3DbHelper;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.reflect.TypeToken;
import com.evdavan.aio.R;
import com.evdavan.aio.activity.AboutActivity;
import com.evdavan.aio.bean.ManageAudioEntity;
import com.evdavan.aio.viewmodel.AudioItemViewModel;
import com.evdavan.aio.vip.NoiseVipActivity;
import com.evdavan.aio.vip.VipSettings;
import com.evdavan.control.play.Mp3Paths;
import com.evdavan.control.play.SoundPlayer;

import java.util.ArrayList;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

import util.DialogUtil;
import util.FeedbackHelper;
import util.JsonUtil;
import util.NotificationHelper;
import util.TimeFormatter;
import util.analytics.FirebaseEventUtil;
import util.files.FileUtil;
import util.rxview.DensityUtil;
import util.navigation.LocaleUtil;
import util.ui.PreferenceUtil;

public class NoiseDetailDialog extends Dialog {

    /**
     * Used for MediaStore queries, permission requests and starting other activities, so
     * permission and document results arrive at this activity rather than at the dialog.
     */
    private Activity activity;
    AudioItemViewModel audioViewModel;
    /**
     * The same object the caller passed in; every state change in this dialog is written straight
     * onto it.
     */
    ManageAudioEntity.AudioEntity audioEntity;
    RecordVoiceProgress voiceProgress;
    ImageView playerImage;
    MaterialProgressBar progressBar;
    TextView volumeRatioText;
    AppCompatSeekBar volumeSeekBar;

    private View contentView;
    private NoiseDetailListener listener;


    /**
     * When direct is true, playback starts as soon as the views are set up.
     */
    public NoiseDetailDialog(@NonNull Context context, Activity activity, ManageAudioEntity.AudioEntity audioEntity, boolean direct) {
        super(context, R.style.join_dialog);
        this.activity = activity;
        this.audioEntity = audioEntity;
        this.audioViewModel = new AudioItemViewModel();

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        contentView = inflater.inflate(R.layout.audio_item_layout, null, false);
        setContentView(contentView, new ViewGroup.LayoutParams(DensityUtil.dpToPx(context, 320), ViewGroup.LayoutParams.MATCH_PARENT));
        contentView.findViewById(R.id.close).setOnClickListener(view -> onCloseClicked(view));

        // On API 29 and up the clip counts as saved when MediaStore has an audio entry with the
        // same display name; below that, a fixed path on external storage is checked for the file.
        if (android.os.Build.VERSION.SDK_INT >= 29) {
            Uri uri2 = queryFileUri(audioEntity.fileName);
            audioEntity.isSaved = uri2 != null;
        } else {
            audioEntity.isSaved = FileUtil.exists2("/sdcard/evdavan/sleepnoises/" + audioEntity.fileName);
        }

        // Must run after isSaved is set, because updateSaveIcon inside it reads that flag to pick
        // the save or folder icon.
        setupViews(direct);

        setCanceledOnTouchOutside(false);

        // Runs after setupViews, so the gain on the shared SoundPlayer is reset to 0 even when
        // playback has already started; a boost left over from an earlier dialog does not carry
        // over.
        volumeSeokBar();
    }

    private void onCloseClicked(View view) {
        dismiss();
    }

    private void volumeSeokBar(){
        volumeRatioText = contentView.findViewById(R.id.volume_ratio);
        volumeSeekBar = contentView.findViewById(R.id.volume_gain);
        volumeSeekBar.setProgress(0);
        SoundPlayer.getInstance().setLoudnessGain(0);

        volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                SoundPlayer.getInstance().setLoudnessGain(i);
                // Integer math maps progress to a percentage of 3000: for example 1500 gives
                // 150000 / 3000 = 50, shown as "50%", and 29 gives 0, shown as "0%".
                volumeRatioText.setText(i*100/3000+"%");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    private void setupViews(boolean play) {
        // The array order defines the stored label numbers: position i is saved as labelIndex i +
        // 1, so reordering these entries changes what every stored index means.
        CheckBox[] labels = new CheckBox[]{
                contentView.findViewById(R.id.dream_talk),
                contentView.findViewById(R.id.snoring),
                contentView.findViewById(R.id.flatulence),
                contentView.findViewById(R.id.bruxism),
                contentView.findViewById(R.id.coughing),
                contentView.findViewById(R.id.animals),
                contentView.findViewById(R.id.environment),
                contentView.findViewById(R.id.footsteps),
                contentView.findViewById(R.id.other),
                contentView.findViewById(R.id.baby_crying),
                contentView.findViewById(R.id.laughter),
                contentView.findViewById(R.id.sigh),
                contentView.findViewById(R.id.breathing),
        };

        TextView dateText = contentView.findViewById(R.id.date_text);
        progressBar = contentView.findViewById(R.id.progress);
        voiceProgress = contentView.findViewById(R.id.progress_view);

        dateText.setText(TimeFormatter.formatTime(audioEntity.createDate));

        playerImage = contentView.findViewById(R.id.player_image);
        playerImage.setSelected(audioEntity.isPlaying);

        ImageView recordImage = contentView.findViewById(R.id.favorite_image);
        recordImage.setSelected(audioEntity.isFavorite);

        TextView durText = contentView.findViewById(R.id.dur_text);
        durText.setText(NotificationHelper.formatDurationShort(audioEntity.totalDur));

        // label indexes are 1-based, 0 means no label
        if (audioEntity.labelIndex > 0 && audioEntity.labelIndex <= labels.length) {
            // Label indexes run from 1, so for example labelIndex 2 checks labels[1], the snoring
            // box; 0 or an out-of-range value leaves every box unchecked.
            labels[audioEntity.labelIndex - 1].setChecked(true);
        }

        updateSaveIcon();


        if (VipSettings.isVip()) {
            contentView.findViewById(R.id.vip_image).setVisibility(View.GONE);
        }

        // This local finds the same view id as the voiceProgress field, so both refer to one
        // waveform view.
        RecordVoiceProgress voiceProgress = contentView.findViewById(R.id.progress_view);
        float[] reals;
        // The JSON list of floats is parsed only once and cached in audioEntity.reals; when
        // realTimeNoise is empty and nothing is cached, setVoice gets null.
        if (!TextUtils.isEmpty(audioEntity.realTimeNoise) && audioEntity.reals == null) {
            ArrayList<Float> list = JsonUtil.gson.fromJson(audioEntity.realTimeNoise, new TypeToken<ArrayList<Float>>() {
            }.getType());
            reals = new float[list.size()];
            for (int i = 0; i < list.size(); i++) {
                reals[i] = list.get(i);
            }
            audioEntity.reals = reals;
        }
        voiceProgress.setVoice(audioEntity.reals);
        voiceProgress.setMax(audioEntity.max);
        voiceProgress.setProgress(0f);

        // finalI copies the loop index so each lambda captures its own fixed position.
        for (int i = 0; i < labels.length; i++) {
            int finalI = i;
            labels[i].setOnCheckedChangeListener((btn, check) -> onLabelChecked(labels, finalI, btn, check));
        }

        contentView.findViewById(R.id.del_image).setOnClickListener(view -> confirmDelete(view));
        contentView.findViewById(R.id.volume_image).setOnClickListener(view -> toggleVolumeGain(view));
        recordImage.setOnClickListener(view -> toggleFavorite(recordImage, view));
        contentView.findViewById(R.id.mp3_progress_container).setOnClickListener(view -> togglePlayback(view));
        contentView.findViewById(R.id.save_container).setOnClickListener(view -> saveAudio(view));
        contentView.findViewById(R.id.share_container).setOnClickListener(view -> shareClicked(view));

        // The same listener instances are removed in onDialogDismissed, so the singleton stops
        // calling into this dialog after it closes.
        SoundPlayer.getInstance().statusListeners.add(statusListener);
        SoundPlayer.getInstance().progressListeners.add(progressListener);

        setOnDismissListener(dialog -> onDialogDismissed(dialog));

        // This event is sent each time the dialog is built, whether or not playback starts.
        FirebaseEventUtil.sendSimpleEvent(getContext(), "Re_Dtls_Noise_btnplay");
        if (play) {
            String fileUrl = com.evdavan.control.play.Mp3Paths.findMp3Path(getContext(), audioEntity.fileName);
            audioEntity.isPlaying = true;
            SoundPlayer.getInstance().playUrl(getContext(), fileUrl);
            FirebaseEventUtil.sendSimpleEvent(getContext(), "Noise_auto_play");
        }
        contentView.findViewById(R.id.volume_faq).setOnClickListener(view -> showVolumeFaq(view));
    }

    private void onLabelChecked(CheckBox[] labels, int position, CompoundButton btn, boolean check) {
        // Ignores changes the user did not make by touch, such as the setChecked calls below and
        // the initial check in setupViews, so those calls do not loop back into database writes or
        // listener callbacks.
        if (!btn.isPressed()) {
            return;
        }

        // Non-VIP users get the VIP page, and their tick is undone at once.
        if (!VipSettings.isVip()) {
            openVipPage();
            btn.setChecked(false);
        } else {
            // Unchecking the current label clears it to 0 both in memory and in the database.
            if (!check) {
                audioEntity.labelIndex = 0;
                Mp3DbHelper.getInstance(getContext()).updateLabelIndex(audioEntity.mp3Id, 0);

                if (listener != null) {
                    listener.onLabelChanged(audioEntity.labelIndex);
                }
            } else {
                // Enforces a single selection by unchecking every other box; those programmatic
                // unchecks return early at the isPressed test.
                for (int j = 0; j < labels.length; j++) {
                    if (labels[j] != labels[position]) {
                        labels[j].setChecked(false);
                    }
                }

                // Converts to the 1-based stored form, for example position 0 becomes labelIndex
                // 1.
                audioEntity.labelIndex = position + 1;
                if (listener != null) {
                    listener.onLabelChanged(audioEntity.labelIndex);
                }

                Mp3DbHelper.getInstance(getContext()).updateLabelIndex(audioEntity.mp3Id, position + 1);

                FirebaseEventUtil.sendSimpleEvent(getContext(), "sound_label_" + FeedbackHelper.soundTypeName(position + 1));
            }
        }
    }

    /**
     * Clears the view model, marks the clip as stopped and releases the shared player, so closing
     * the dialog always stops playback.
     */
    private void onDialogDismissed(DialogInterface dialog) {
        audioViewModel.onCleared();

        audioEntity.isPlaying = false;
        SoundPlayer.getInstance().statusListeners.remove(statusListener);
        SoundPlayer.getInstance().progressListeners.remove(progressListener);
        SoundPlayer.getInstance().release();
    }

    private void showVolumeFaq(View view) {
        DialogUtil.showDialog(activity, R.string.question_dialog_volume_faq_title, R.string.question_dialog_volume_faq_content, -1, R.string.sleeping_activity_low_battery_button,
                -1, R.color.dialog_btn_text, R.color.base_dlg_bg, true,
                null, null);
    }

    /**
     * The dialog itself deletes nothing: on confirm it hands the entity to the listener and
     * closes.
     */
    private void confirmDelete(View view) {
        FirebaseEventUtil.sendSimpleEvent(getContext(), "Re_Dtls_Noise_btndelete");
        DialogUtil.showDialog(activity, -1, R.string.result_activity_mp3_delete_content, R.string.result_activity_mp3_delete_pos,
                R.string.sleeping_time_dlg_cancel, new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        FirebaseEventUtil.sendSimpleEvent(getContext(), "Re_Dtls_Noise_Popup_btnCancel");
                    }

                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        FirebaseEventUtil.sendSimpleEvent(getContext(), "Re_Dtls_Noise_Popup_btnDelete");

                        if (listener != null) {
                            listener.onDelete(audioEntity);
                        }

                        dismiss();
                    }
                });
    }

    /**
     * Shows or hides the volume gain panel; its seek bar keeps its value while hidden.
     */
    private void toggleVolumeGain(View view) {
        if (contentView.findViewById(R.id.volume_gain_layout).getVisibility() == View.VISIBLE){
            contentView.findViewById(R.id.volume_gain_layout).setVisibility(View.GONE);
        } else {
            contentView.findViewById(R.id.volume_gain_layout).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Only the entity and the icon change here; the listener receives the entity carrying the new
     * favorite value.
     */
    private void toggleFavorite(ImageView favorite, View view) {
        audioEntity.isFavorite = !audioEntity.isFavorite;
        favorite.setSelected(audioEntity.isFavorite);
        if (listener != null) {
            listener.onFavoriteChanged(audioEntity);
        }
    }

    /**
     * isPlaying is flipped at once on the tap, and onPlayStatusChanged later sets it again from
     * the player's reported state.
     */
    private void togglePlayback(View view) {
        if (audioEntity.isPlaying) {
            SoundPlayer.getInstance().stopPlayback();
            voiceProgress.setProgress(0f);
            audioEntity.isPlaying = false;

        } else {
            String fileUrl = com.evdavan.control.play.Mp3Paths.findMp3Path(getContext(), audioEntity.fileName);

            audioEntity.isPlaying = true;

            SoundPlayer.getInstance().playUrl(getContext(), fileUrl);

            FirebaseEventUtil.sendSimpleEvent(getContext(), "Re_Dtls_Noise_btnplay");
        }
    }

    /**
     * fid is the result of resolveAudioPath; an empty or null value counts as failure. The
     * progress bar shown by shareClicked is hidden in either case.
     */
    private void onShareResult(String fid) {
        if (!TextUtils.isEmpty(fid)) {
            FirebaseEventUtil.sendSimpleEvent(getContext(), "Re_Dtls_Noise_Share_Success");
            shareAudio(audioEntity, fid);
        } else {
            FirebaseEventUtil.sendSimpleEvent(getContext(), "Re_Dtls_Noise_Share_Fail");
            Toast.makeText(getContext(), R.string.result_activity_share_fail, Toast.LENGTH_LONG).show();
        }
        progressBar.setVisibility(View.GONE);
    }

    /**
     * On success the saved path is appended to the toast text, and the icon switches to the folder
     * form via updateSaveIcon.
     */
    private void onSaveResult(String path) {
        String msg;
        if (TextUtils.isEmpty(path)) {
            audioEntity.isSaved = false;
            msg = getContext().getResources().getString(R.string.result_activity_toast_save_fail);
            FirebaseEventUtil.sendSimpleEvent(getContext(), "Re_Dtls_Noise_btnSave_Fail");
        } else {
            audioEntity.isSaved = true;
            msg = getContext().getResources().getString(R.string.result_activity_toast_save_succ) + path;
            FirebaseEventUtil.sendSimpleEvent(getContext(), "Re_Dtls_Noise_btnSave_Success");
        }
        updateSaveIcon();
        Toast.makeText(getContext(), msg, Toast.LENGTH_LONG).show();
    }

    private void shareAudio(ManageAudioEntity.AudioEntity mp3Model, String fid) {
        // Integer division drops any remainder, for example 65400 becomes "65".
        String duration = String.valueOf(mp3Model.totalDur / 1000);
        // Keeps only the first two letters, lower-cased; for example a value starting "EN" gives
        // "en".
        String lang = LocaleUtil.getLanguage(getContext()).substring(0, 2).toLowerCase();
        // The share text is the title line, the content line, then the share template filled with
        // fid, duration and language in that order.
        AboutActivity.shareText(getContext(), "",
                activity.getString(R.string.result_activity_mp3_share_title) + "\n"
                        + activity.getString(R.string.result_activity_mp3_share_content) + "\n" + String.format(activity.getString(R.string.result_activity_mp3_share), fid, duration, lang));
    }

    /**
     * Playback is stopped before the path is resolved, and the spinner stays visible until
     * onShareResult runs.
     */
    private void shareClicked(View view) {
        FirebaseEventUtil.sendSimpleEvent(getContext(), "Re_Dtls_Noise_btnShare");
        progressBar.setVisibility(View.VISIBLE);
        SoundPlayer.getInstance().stopPlayback();
        audioViewModel.resolveAudioPath(audioEntity, getContext(), path -> onShareResult(path));
    }

    /**
     * For VIP users a saved clip opens the file chooser; an unsaved one is saved only when read
     * permission is already granted, and otherwise a permission request goes to the activity
     * without starting the save.
     */
    private void saveAudio(View view) {
        if (VipSettings.isVip()) {
            if (audioEntity.isSaved) {
                openFileChooser(audioEntity);
            } else {
                if (!hasStoragePermission(getContext())) {
                    ActivityCompat.requestPermissions(activity, PERMISSIONS, REQUEST_PERMISSION);
                } else {
                    audioViewModel.saveAudio(audioEntity, getContext(), path -> onSaveResult(path));
                }
            }
        } else {
            openVipPage();
        }
    }

    /**
     * Request codes for the permission request and the document picker; the results are delivered
     * to the activity, not to this dialog.
     */
    public static final int REQUEST_PERMISSION = 0x20f;
    public static final int REQUEST_OPEN_DOCUMENT = 0x3eb;
    public static final String[] PERMISSIONS = {"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"};

    /**
     * Treats the read permission alone as enough to save.
     */
    private boolean hasStoragePermission(Context context) {
        int readPermission = PermissionChecker.checkSelfPermission(context, "android.permission.READ_EXTERNAL_STORAGE");
        return readPermission == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The folder icon appears only for VIP users with a saved clip, matching the case in which
     * saveAudio opens the file chooser; any exception is printed and ignored.
     */
    private void updateSaveIcon() {
        try {
            if (contentView == null) {
                return;
            }
            ImageView saveImage = contentView.findViewById(R.id.save_image);
            saveImage.setImageResource(
                    VipSettings.isVip() && audioEntity.isSaved ? R.drawable.vip_result_activity_ic_folder : R.drawable.vip_result_activity_mp3_save
            );
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 拉起文件选择器
     */
    private void openFileChooser(ManageAudioEntity.AudioEntity audioEntity) {
        // A Throwable is caught so that a failed launch, for example when no app can handle the
        // intent, leaves the dialog open.
        try {
            Intent mintent = new Intent("android.intent.action.OPEN_DOCUMENT");
            mintent.addCategory("android.intent.category.OPENABLE");
            Uri uri;
            if (Build.VERSION.SDK_INT >= 29) {
                String path = queryFilePath(audioEntity.fileName);
                // The chooser starts in Music when the MediaStore path contains "Music", and in
                // the evdavan folder otherwise.
                if (!TextUtils.isEmpty(path) && path.contains("Music")) {
                    // Initial location when the clip's MediaStore path contains "Music".
                    uri = Uri.parse("content://com.android.externalstorage.documents/document/primary:Music");
                } else {
                    uri = Uri.parse("content://com.android.externalstorage.documents/document/primary:evdavan");
                }
            } else {
                uri = Uri.parse("content://com.android.externalstorage.documents/document/primary:evdavan");
            }

            // EXTRA_INITIAL_URI exists from API 26, so newer systems get an unfiltered chooser
            // that starts at the folder, while older ones receive the folder as data with an audio
            // type filter.
            if (Build.VERSION.SDK_INT >= 26) {
                mintent.setType("*/*");
                mintent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, uri);
            } else {
                mintent.setDataAndType(uri, "audio/*");
            }

            activity.startActivityForResult(mintent, REQUEST_OPEN_DOCUMENT);

            FirebaseEventUtil.sendSimpleEvent(getContext(), "Re_Dtls_Noise_btnOpen");
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * 查询单个文件的Uri路径
     */
    private Uri queryFileUri(String fileName) {
        // Looks up the clip by display name and builds a content URI from the first matching row's
        // id; it returns null when nothing matches or when the query throws.
        Uri uri = null;
        try {
            String[] columns = new String[]{MediaStore.Audio.Media._ID};
            String where = MediaStore.Audio.Media.DISPLAY_NAME + "=?";
            String[] whereArgs = new String[]{fileName};
            ContentResolver resolver = activity.getContentResolver();
            Uri baseUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            Cursor cursor = resolver.query(baseUri, columns, where, whereArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                long id = cursor.getLong(0);
                uri = ContentUris.withAppendedId(baseUri, id);
                Log2.print("selectSingle 查询成功，Uri路径 : " + uri);
            } else {
                Log2.print("selectSingle 查询失败");
            }
            if (cursor != null) {
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return uri;
    }

    /**
     * 查询单个文件的Path路径
     */
    private String queryFilePath(String fileName) {
        // Returns the DATA column of the first row with this display name, or null. Unlike
        // queryFileUri, an exception from the query itself is not caught here and reaches the
        // caller.
        String path = null;
        String[] columns = new String[]{MediaStore.Audio.AudioColumns.DATA};
        String where = MediaStore.Audio.AudioColumns.DISPLAY_NAME + "=?";
        String[] whereArgs = new String[]{fileName};
        ContentResolver resolver = activity.getContentResolver();
        Uri baseUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        Cursor cursor = resolver.query(baseUri, columns, where, whereArgs, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                path = cursor.getString(0);
            } else {
                Log2.print("queryPath 查询失败");
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return path;
    }

    /**
     * Sets the "noise_pro" preference from 0 to 1 on the first visit; any other stored value is
     * left unchanged.
     */
    private void openVipPage() {
        if (PreferenceUtil.getIntPref("noise_pro", 0) == 0) {
            PreferenceUtil.putIntPref("noise_pro", 1);
        }
        activity.startActivity(new Intent(activity, NoiseVipActivity.class));
    }

    public NoiseDetailDialog setListener(NoiseDetailListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * Field initializers run before the constructor body, so both listeners exist by the time
     * setupViews registers them.
     */
    private final SoundPlayer.StatusListener statusListener = status -> onPlayStatusChanged(status);
    private final SoundPlayer.PlaybackListener progressListener = new SoundPlayer.PlaybackListener() {
        @Override
        public void onProgress(int curr, int total) {
            // The maximum is reset on every tick from the player's total, replacing the value set
            // from audioEntity.max.
            voiceProgress.setMax(total);
            voiceProgress.setProgress(curr);
        }

        @Override
        public void onCompleted() {
        }


        @Override
        public void stop() {

        }
    };

    /**
     * Any state other than Playing counts as stopped and rewinds the waveform; errors from the
     * view updates are printed and ignored.
     */
    private void onPlayStatusChanged(SoundPlayer.PlayState status) {
        try {
            if (status == SoundPlayer.PlayState.Playing) {
                audioEntity.isPlaying = true;
            } else {
                audioEntity.isPlaying = false;
                voiceProgress.setProgress(0f);
            }
            playerImage.setSelected(audioEntity.isPlaying);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    /**
     * Callbacks through which the dialog reports deletion, favorite changes and the new 1-based
     * label (0 for none).
     */
    public interface NoiseDetailListener {
        void onDelete(ManageAudioEntity.AudioEntity audioEntity);

        void onFavoriteChanged(ManageAudioEntity.AudioEntity audioEntity);

        void onLabelChanged(int labelIndex);
    }
}
