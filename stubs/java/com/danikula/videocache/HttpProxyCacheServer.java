// Replacement of AndroidVideoCache (com.danikula.videocache) for this build: a local HTTP proxy on 127.0.0.1 that
// downloads each origin URL once (with the injected headers) into the cache directory and serves it while it
// arrives and afterwards from the file, with byte ranges ("Range: bytes=N-").
package com.danikula.videocache;

import android.content.Context;
import android.net.Uri;

import com.danikula.videocache.file.FileNameGenerator;
import com.danikula.videocache.headers.HeaderInjector;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HttpProxyCacheServer {
    private static final Pattern RANGE = Pattern.compile("^Range:\\s*bytes=(\\d+)-", Pattern.CASE_INSENSITIVE);
    private static final String TEMP_SUFFIX = ".download";

    private final File cacheDirectory;
    private final FileNameGenerator fileNameGenerator;
    private final HeaderInjector headerInjector;
    private final boolean limitByCount; // the last of maxCacheSize / maxCacheFilesCount set applies
    private final long maxCacheSize;
    private final int maxCacheFilesCount;
    private final ServerSocket serverSocket;
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "video-cache");
        t.setDaemon(true);
        return t;
    });
    /** Downloads running now, by cache file path. */
    private final Map<String, Download> downloads = new HashMap<>();
    private volatile boolean closed;

    private HttpProxyCacheServer(Builder builder) {
        cacheDirectory = builder.cacheDirectory;
        fileNameGenerator = builder.fileNameGenerator;
        headerInjector = builder.headerInjector;
        limitByCount = builder.limitByCount;
        maxCacheSize = builder.maxCacheSize;
        maxCacheFilesCount = builder.maxCacheFilesCount;
        cacheDirectory.mkdirs();
        try {
            serverSocket = new ServerSocket(0, 8, InetAddress.getByName("127.0.0.1"));
        } catch (IOException e) {
            throw new IllegalStateException("Error starting local proxy server", e);
        }
        Thread acceptor = new Thread(this::acceptLoop, "video-cache-accept");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** A file:// URL when the file is fully cached, else the proxy's URL for it. */
    public String getProxyUrl(String url) {
        File file = cacheFile(url);
        if (file.exists()) {
            file.setLastModified(System.currentTimeMillis());
            return Uri.fromFile(file).toString();
        }
        // Hands out the proxy URL without checking that the server answers, where the library
        // first pings its proxy and returns the original URL when the ping fails.
        try {
            return "http://127.0.0.1:" + serverSocket.getLocalPort() + "/" + URLEncoder.encode(url, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    public void shutdown() {
        closed = true;
        try {
            serverSocket.close();
        } catch (IOException ignored) {
        }
        pool.shutdownNow();
        synchronized (downloads) {
            for (Download d : downloads.values()) {
                synchronized (d) {
                    d.notifyAll();
                }
            }
        }
    }

    private File cacheFile(String url) {
        return new File(cacheDirectory, fileNameGenerator.generate(url));
    }

    private void acceptLoop() {
        while (!closed) {
            try {
                Socket socket = serverSocket.accept();
                pool.execute(() -> serve(socket));
            } catch (IOException | RejectedExecutionException e) {
                if (!closed) e.printStackTrace();
            }
        }
    }

    private void serve(Socket socket) {
        RandomAccessFile raf = null;
        try (Socket s = socket) {
            InputStream in = s.getInputStream();
            String[] request = readLine(in).split(" ");
            long offset = -1;
            for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
                Matcher m = RANGE.matcher(line);
                if (m.find()) offset = Long.parseLong(m.group(1));
            }
            String url = URLDecoder.decode(request[1].substring(1), "UTF-8");
            File file = cacheFile(url);
            Download download;
            synchronized (downloads) {
                download = downloads.get(file.getPath());
                if (download == null && !file.exists()) {
                    download = new Download(url, file);
                    downloads.put(file.getPath(), download);
                    pool.execute(download);
                }
            }
            long length;
            String mime;
            if (download == null) {
                raf = new RandomAccessFile(file, "r");
                file.setLastModified(System.currentTimeMillis());
                length = raf.length();
                mime = URLConnection.guessContentTypeFromName(file.getName());
            } else {
                synchronized (download) {
                    while (download.length < 0 && download.error == null && !closed) download.wait();
                    if (download.error != null || closed) {
                        s.getOutputStream().write("HTTP/1.1 502 Bad Gateway\r\nContent-Length: 0\r\n\r\n".getBytes("ISO-8859-1"));
                        return;
                    }
                    raf = new RandomAccessFile(download.done ? download.file : download.temp, "r");
                    length = download.length;
                    mime = download.mime;
                }
            }
            boolean partial = offset >= 0;
            offset = Math.min(Math.max(offset, 0), length);
            OutputStream out = new BufferedOutputStream(s.getOutputStream());
            String head = (partial ? "HTTP/1.1 206 Partial Content\r\n" : "HTTP/1.1 200 OK\r\n")
                    + "Accept-Ranges: bytes\r\nContent-Length: " + (length - offset) + "\r\n"
                    + (partial ? "Content-Range: bytes " + offset + "-" + (length - 1) + "/" + length + "\r\n" : "")
                    + "Content-Type: " + (mime != null ? mime : "application/octet-stream") + "\r\n"
                    + "Connection: close\r\n\r\n";
            out.write(head.getBytes("ISO-8859-1"));
            byte[] buffer = new byte[8192];
            for (long pos = offset; pos < length; ) {
                long available = download == null ? length : download.awaitAvailable(pos);
                raf.seek(pos);
                int n = raf.read(buffer, 0, (int) Math.min(buffer.length, available - pos));
                if (n < 0) break;
                out.write(buffer, 0, n);
                pos += n;
            }
            out.flush();
        } catch (Exception e) {
            // the player closed the connection (a seek, a stop) or the origin failed: drop this connection
        } finally {
            if (raf != null) {
                try {
                    raf.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c < 0) throw new IOException("connection closed");
            if (c != '\r') line.write(c);
        }
        return line.toString("ISO-8859-1");
    }

    /** Deletes the least recently used files (never keep) while the cache is over its limit. */
    private void trimCache(File keep) {
        File[] files = cacheDirectory.listFiles(f -> f.isFile() && !f.getName().endsWith(TEMP_SUFFIX));
        if (files == null) return;
        Arrays.sort(files, Comparator.comparingLong(File::lastModified));
        long total = 0;
        for (File f : files) total += f.length();
        int count = files.length;
        for (File f : files) {
            if (limitByCount ? count <= maxCacheFilesCount : total <= maxCacheSize) break;
            if (f.equals(keep)) continue;
            long size = f.length();
            if (f.delete()) {
                count--;
                total -= size;
            }
        }
    }

    /** One origin fetch into "<file>.download", renamed to the cache file when complete. */
    private final class Download implements Runnable {
        final String url;
        final File file;
        final File temp;
        long length = -1; // known once the origin answered; guarded by this
        long written;
        boolean done;
        IOException error;
        String mime;

        Download(String url, File file) {
            this.url = url;
            this.file = file;
            this.temp = new File(file.getPath() + TEMP_SUFFIX);
        }

        synchronized long awaitAvailable(long pos) throws IOException, InterruptedException {
            while (written <= pos && error == null && !closed) wait();
            if (error != null) throw error;
            if (closed) throw new IOException("proxy shut down");
            return written;
        }

        @Override
        public void run() {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(url).openConnection();
                if (headerInjector != null) {
                    for (Map.Entry<String, String> header : headerInjector.addHeaders(url).entrySet()) {
                        connection.setRequestProperty(header.getKey(), header.getValue());
                    }
                }
                int code = connection.getResponseCode();
                if (code / 100 != 2) throw new IOException("HTTP " + code + " for " + url);
                long contentLength = connection.getContentLengthLong();
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
                    synchronized (this) {
                        mime = connection.getContentType();
                        length = contentLength; // -1 (unknown) keeps readers waiting until the end
                        notifyAll();
                    }
                    byte[] buffer = new byte[8192];
                    for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
                        if (closed) throw new IOException("proxy shut down");
                        out.write(buffer, 0, n);
                        synchronized (this) {
                            written += n;
                            notifyAll();
                        }
                    }
                }
                synchronized (this) {
                    if (contentLength >= 0 && written != contentLength) throw new IOException("truncated: " + url);
                    if (!temp.renameTo(file)) throw new IOException("cannot rename " + temp);
                    length = written;
                    done = true;
                    notifyAll();
                }
                trimCache(file);
            } catch (IOException e) {
                temp.delete();
                synchronized (this) {
                    error = e;
                    notifyAll();
                }
            } finally {
                if (connection != null) connection.disconnect();
                synchronized (downloads) {
                    downloads.remove(file.getPath());
                }
            }
        }
    }

    public static final class Builder {
        private File cacheDirectory;
        /**
         * The default names each file by a name-based UUID of the URL's bytes with no extension,
         * unlike the library's Md5FileNameGenerator, which appends the URL's extension. So serve
         * guesses no MIME type from a cached file's name and answers application/octet-stream,
         * while a running download passes on the origin's Content-Type.
         */
        private FileNameGenerator fileNameGenerator = url -> UUID.nameUUIDFromBytes(url.getBytes()).toString();
        private HeaderInjector headerInjector;
        private boolean limitByCount;
        private long maxCacheSize = 512L * 1024 * 1024;
        private int maxCacheFilesCount;

        public Builder(Context context) {
            cacheDirectory = new File(context.getCacheDir(), "video-cache");
        }

        public Builder cacheDirectory(File file) {
            cacheDirectory = file;
            return this;
        }

        public Builder fileNameGenerator(FileNameGenerator generator) {
            fileNameGenerator = generator;
            return this;
        }

        public Builder maxCacheSize(long maxSize) {
            maxCacheSize = maxSize;
            limitByCount = false;
            return this;
        }

        public Builder maxCacheFilesCount(int count) {
            maxCacheFilesCount = count;
            limitByCount = true;
            return this;
        }

        public Builder headerInjection(HeaderInjector injector) {
            headerInjector = injector;
            return this;
        }

        public HttpProxyCacheServer build() {
            return new HttpProxyCacheServer(this);
        }
    }
}
