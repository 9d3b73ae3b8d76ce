/*
 * Backs up sections and reports the outcome: startBackup queues doBackup on TaskRunner, and
 * doBackup queries sections, passes them to BackupHelper for upload, then classifies the returned
 * counts as all done, all failed or partial. A single running flag is raised on entry to doBackup,
 * cleared in its finally block, and read through isRunning.
 */
package com.evdavan.aio.backup;

import android.content.Context;
import android.content.res.Resources;

import app.audio.db.SampleDbHelper;

import com.evdavan.aio.R;
import com.evdavan.aio.vip.BackupHelper;

import org.greenrobot.eventbus.EventBus;

import java.util.List;

import util.TaskRunner;
import util.analytics.FirebaseEventUtil;
import util.android.widget.ToastUtils;
import android.widget.Toast;

/**
 * Singleton that backs up recent sections on the TaskRunner queue keyed by
 * BackupHelper.BACKUP_TASK_KEY, then reports the result through EventBus, analytics and a toast.
 */
public class BackupTask {

    private static final String TAG = "SyncTask";

    /**
     * Volatile so the double-checked locking in getInstance publishes a fully built instance to
     * other threads.
     */
    private static volatile BackupTask instance;

    private BackupTask() {}

    public static BackupTask getInstance() {
        if (instance == null) {
            synchronized (BackupTask.class) {
                if (instance == null) {
                    instance = new BackupTask();
                }
            }
        }

        return instance;
    }

    /**
     * Raised only when doBackup starts, so it reads false while the task is still waiting in the
     * queue.
     */
    private boolean running;

    private void doBackup(final Context context) {
        running = true;
        int backupSize = 0;
        int failCount = 0;
        try {
            List sections = SampleDbHelper.getInstance(context).querySections(30);
            // The code treats sections.size() minus index 0 as the remaining count, and index 1 as
            // the failures among them.
            int[] result = BackupHelper.uploadSectionsAndSounds(context, sections);
            failCount = result[1];
            backupSize = result[0];

            String message = "doSync: sections.size / failCount / backedUpCount -- " + sections.size() + " / " + failCount + " / " + backupSize;

            EventBus.getDefault().post(new BackupEvent(failCount));

            // With 10 sections, {10, 0} leaves 0 remaining and logs Backup_Already_Done, while {4,
            // 0} leaves 6 and logs Backup_All_Success; both show the same toast.
            if (failCount == 0) {
                int totalBackupSize = sections.size() - backupSize;
                if (totalBackupSize == 0) {
                    FirebaseEventUtil.sendSimpleEvent(context, "Backup_Already_Done");
                } else {
                    FirebaseEventUtil.sendSimpleEvent(context, "Backup_All_Success");
                }
                ToastUtils.showToast(context, context.getResources().getString(R.string.record_toast_backup_all_success), Toast.LENGTH_SHORT);
            } else if (failCount == sections.size() - backupSize) {
                FirebaseEventUtil.sendSimpleEvent(context, "Backup_All_Fail");
                ToastUtils.showToast(context, context.getResources().getString(R.string.record_toast_backup_all_fail), Toast.LENGTH_SHORT);
            } else {
                FirebaseEventUtil.sendSimpleEvent(context, "Backup_Part_Success");
                ToastUtils.showToast(context, context.getResources().getString(R.string.record_toast_backup_fail,
                        (sections.size() - backupSize) - failCount), Toast.LENGTH_SHORT);
            }

        } catch (Resources.NotFoundException e) {
            // Reached only for a missing string resource, after the event has already been posted;
            // other exceptions leave doBackup, though finally still clears running.
            e.printStackTrace();
        } finally {
            running = false;
        }
    }

    public void startBackup(final Context context) {
        if (context == null) {
            return;
        }

        TaskRunner.execute(BackupHelper.BACKUP_TASK_KEY, () -> doBackup(context));
    }

    public boolean isRunning() {
        return running;
    }

    public static class BackupEvent {
        public int failCount;

        BackupEvent(int count) {
            failCount = count;
        }
    }
}
