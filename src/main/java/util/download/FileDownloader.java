package util.download;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Downloads a URL into a file. download() works on the calling thread (callers run it off the
 * main thread) and reports to the listener. The file is written under a temporary name and
 * renamed when complete, so a failed or cancelled download leaves no partial file under the
 * real name.
 */
public class FileDownloader {

    public interface DownloadListener {
        /** Progress in percent, 0..100; reported each time it grows. */
        void onDownloading(int progress);

        void onDownloadSuccess(String path);

        void onDownloadFailed();

        /**
         * The end of one file of a batch: files done, files in all, that file's progress, whether
         * it succeeded, its path, and the average speed in KB/s.
         */
        void onSingleComplete(int completeNumber, int totalNumber, int singleProgress, boolean result, String content, float rateDownload);
    }

    private static final FileDownloader INSTANCE = new FileDownloader();

    private final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .build();

    private final Set<Call> calls = new HashSet<>();

    public static FileDownloader getInstance() {
        return INSTANCE;
    }

    /** Downloads url to dir/fileName. */
    public void download(String url, String dir, String fileName, DownloadListener listener) {
        File target = new File(dir, fileName);
        File temp = new File(dir, fileName + ".tmp");
        Call call = client.newCall(new Request.Builder().url(url).build());
        synchronized (calls) {
            calls.add(call);
        }
        long startTime = System.currentTimeMillis();
        long written = 0;
        boolean success = false;
        try (Response response = call.execute()) {
            ResponseBody body = response.body();
            if (!response.isSuccessful() || body == null) {
                throw new IOException("HTTP " + response.code());
            }
            File parent = target.getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            long total = body.contentLength();
            int lastProgress = -1;
            byte[] buffer = new byte[8192];
            try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(temp)) {
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    written += n;
                    if (total > 0) {
                        int progress = (int) (written * 100 / total);
                        if (progress > lastProgress) {
                            lastProgress = progress;
                            listener.onDownloading(progress);
                        }
                    }
                }
            }
            if (target.exists()) {
                target.delete();
            }
            if (!temp.renameTo(target)) {
                throw new IOException("rename failed: " + target);
            }
            success = true;
        } catch (IOException e) {
            e.printStackTrace();
            temp.delete();
        } finally {
            synchronized (calls) {
                calls.remove(call);
            }
        }
        float seconds = Math.max(1, System.currentTimeMillis() - startTime) / 1000f;
        listener.onSingleComplete(success ? 1 : 0, 1, success ? 100 : 0, success, target.getAbsolutePath(), written / 1024f / seconds);
        if (success) {
            listener.onDownloadSuccess(target.getAbsolutePath());
        } else {
            listener.onDownloadFailed();
        }
    }

    /** Stops the downloads under way; each of them then reports a failure. */
    public void cancel() {
        synchronized (calls) {
            for (Call call : calls) {
                call.cancel();
            }
            calls.clear();
        }
    }
}
