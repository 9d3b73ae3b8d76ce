package util.download;

import androidx.lifecycle.MutableLiveData;

import java.io.File;

import util.TaskRunner;

/**
 * Downloads a URL into a file in the background and posts its state to a LiveData: the progress
 * 0..100 while it runs, then 101 when the file is complete, or -1 when it failed.
 * It runs on FileDownloader, whose cancel() stops it too.
 */
public class DownloadClient {

    public static final int STATUS_DONE = 101;
    public static final int STATUS_FAILED = -1;

    private static final DownloadClient INSTANCE = new DownloadClient();

    public static DownloadClient getInstance() {
        return INSTANCE;
    }

    /**
     * Downloads url to the file path. Unless overwrite is set, a file already at the path counts
     * as downloaded and nothing is fetched.
     */
    public void download(String url, String path, MutableLiveData<Integer> progress, boolean overwrite) {
        File file = new File(path);
        if (!overwrite && file.exists()) {
            progress.postValue(STATUS_DONE);
            return;
        }
        TaskRunner.execute("DownloadClient", () -> FileDownloader.getInstance().download(url, file.getParent(), file.getName(),
                new FileDownloader.DownloadListener() {
                    @Override
                    public void onDownloading(int value) {
                        progress.postValue(value);
                    }

                    @Override
                    public void onDownloadSuccess(String savedPath) {
                        progress.postValue(STATUS_DONE);
                    }

                    @Override
                    public void onDownloadFailed() {
                        progress.postValue(STATUS_FAILED);
                    }

                    @Override
                    public void onSingleComplete(int completeNumber, int totalNumber, int singleProgress, boolean result, String content, float rateDownload) {
                    }
                }));
    }
}
