/*
 * Saves a copy of an audio file into shared music storage and resolves a backup identifier for it,
 * each as one RxJava task that runs on an io thread and gives a single string to AudioCallback on
 * the main thread. Any exception inside a task reaches the error handler, which passes "" to the
 * callback. Both methods store their subscription in the inherited disposable field, so starting a
 * second task replaces the reference and only the latest one is disposed when the view model is
 * cleared.
 */
package com.evdavan.aio.viewmodel;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;

import app.logging.core.Log2;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import com.evdavan.aio.bean.ManageAudioEntity;
import com.evdavan.aio.vip.BackupHelper;
import com.evdavan.control.play.Mp3Paths;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;

import util.files.FileUtil;

public class AudioItemViewModel extends BaseViewModel {

    /**
     * Copies the audio file for audio.fileName into the shared Music/evdavan/sleepnoises
     * folder. The callback gets the saved location, which starts with a space, or "" if nothing
     * was copied or any step threw.
     */
    public void saveAudio(ManageAudioEntity.AudioEntity audio, Context ctx, AudioCallback callback) {
        // subscribeOn(Schedulers.io()) moves this file work off the caller's thread, and
        // observeOn(mainThread) makes the callback run on the main thread.
        disposable = Observable.<String>create(emitter -> {
            // From Android Q the copy goes through a MediaStore entry placed by RELATIVE_PATH.
            // Older versions copy straight to a fixed /sdcard path.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                String savePath = "";
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, audio.fileName);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_MUSIC + "/evdavan/sleepnoises/");
                ContentResolver resolver = ctx.getContentResolver();
                // A null Uri means no entry was created, so nothing is copied and "" is emitted.
                Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (uri != null) {
                    String path = Mp3Paths.findMp3Path(ctx, audio.fileName);
                    FileInputStream in = new FileInputStream(path);
                    OutputStream dos = resolver.openOutputStream(uri);
                    // copyStream's boolean alone decides whether a path is reported. A false
                    // result still emits "".
                    boolean copyOk = FileUtil.copyStream(in, dos);
                    if (copyOk)
                        savePath = (" " + Environment.DIRECTORY_MUSIC + "/evdavan/sleepnoises/" + audio.fileName);
                }
                emitter.onNext(savePath);
            } else {
                // The directory result is only logged, and the copy below is attempted either way.
                Log2.log("SaveTask, ensureDir = " + FileUtil.createDirectory("/sdcard/evdavan/sleepnoises/"));
                String srcFile = Mp3Paths.findMp3Path(ctx, audio.fileName);
                String dstFile = "/sdcard/evdavan/sleepnoises/" + audio.fileName;
                String savePath = "";
                // An existing destination file is left untouched and yields "", the same result as
                // a failed copy.
                if (!FileUtil.exists2(dstFile))
                    if (FileUtil.copyFileByPath(srcFile, dstFile))
                        savePath = " /evdavan/sleepnoises/" + audio.fileName;
                emitter.onNext(savePath);
            }
            // Exactly one onNext precedes completion, so the callback runs once per call.
            emitter.onComplete();
        }).observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io()).subscribe(callback::onResult, throwable -> callback.onResult(""));
    }

    /**
     * The callback gets "" when the source file is absent. Otherwise it gets querySoundFid's
     * result, or uploadSound's when the first is empty.
     */
    public void resolveAudioPath(ManageAudioEntity.AudioEntity audio, Context ctx, AudioCallback callback) {
        disposable = Observable.<String>create(emitter -> {
            // The existence check below keeps a missing source from being queried or uploaded.
            File sysFile = new File(Mp3Paths.findMp3Path(ctx, audio.fileName));
            String audioPath = "";
            boolean exists = sysFile.exists();
            if (exists) {
                audioPath = BackupHelper.querySoundFid(ctx, sysFile);
                // TextUtils.isEmpty treats null and "" alike, so either result from the query
                // triggers an upload.
                if (TextUtils.isEmpty(audioPath))
                    audioPath = BackupHelper.uploadSound(ctx, sysFile);
            }
            emitter.onNext(audioPath);
            emitter.onComplete();
        }).observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io()).subscribe(callback::onResult, throwable -> callback.onResult(""));
    }

    /**
     * Only delegates, so clearing disposes just the most recent task through BaseViewModel.
     */
    @Override
    public void onCleared() {
        super.onCleared();
    }

    /**
     * Receives a saved location or a resolved identifier, always on the main thread and never null
     * from these tasks.
     */
    public interface AudioCallback {
        void onResult(String path);
    }
}
