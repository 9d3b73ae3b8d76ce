/*
 * Static helpers for local files and Android storage. They create, copy, delete, measure and count
 * files and directories, and turn paths and URIs into one another. The Android part finds
 * secondary external storage roots and maps a document tree URI to a filesystem path by asking
 * StorageManager for its volumes through reflection. countFiles and countFilesRecursively share
 * the static counter sFileCount. Most methods return false, null or -1 on failure instead of
 * throwing.
 */
package util.files;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.storage.StorageManager;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.text.format.Formatter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;

import util.IoUtils;

@SuppressWarnings("unused")
public class FileUtil {

    public static final String TAG = "FileUtil";

    /**
     * Size of the read buffer in copyStream: 32 KiB per read.
     */
    private static final int BUFFER_SIZE = 32768;

    /**
     * Volume id that document tree URIs use for the primary storage volume, matched in
     * getVolumePath.
     */
    private static final String PRIMARY_VOLUME = "primary";

    /**
     * Running total for countFiles. countFilesRecursively only adds to it, so countFiles clears it
     * before each walk and calls must not overlap.
     */
    private static int sFileCount = 0;

    ///////////////////////////////////////////////////////////////////////////
    // 建立目錄
    ///////////////////////////////////////////////////////////////////////////

    public static boolean createDirectory(String filePath) {
        File file = new File(filePath);
        // A path that already exists counts as success even if it is a regular file; otherwise
        // mkdirs also creates any missing parents.
        return !file.exists() ? file.mkdirs() : true;
    }

    ///////////////////////////////////////////////////////////////////////////
    // 建立檔案
    ///////////////////////////////////////////////////////////////////////////

    public static boolean createNewFile2(String filePath1) {
        boolean exists = false;
        try {
            // createNewFile returns false when the file already exists. An IOException, for
            // example from a missing parent directory, is caught below and also gives false.
            exists = new File(filePath1).createNewFile();
        } catch (Exception e) {
            e.printStackTrace();
            exists = false;
        }
        return exists;
    }

    public static boolean createFileIfAbsent(String filePath) {
        // Returns true for a path that already exists, so callers can't tell "created" from
        // "already there".
        if (!exists2(filePath)) {
            return createNewFile2(filePath);
        }
        return true;
    }

    public static boolean exists2(String filePath) {
        return new File(filePath).exists();
    }

    ///////////////////////////////////////////////////////////////////////////
    // 複製檔案
    ///////////////////////////////////////////////////////////////////////////

    // 複製檔案
    public static boolean copyFileByPath(String srcPath, String destPath) {
        return copyFile(new File(srcPath), new File(destPath));
    }

    public static boolean copyFile(File srcFile, File destFile) {
        boolean returnValue = false;

        FileInputStream inputStream = null;
        FileOutputStream outputStream = null;

        try {
            inputStream = new FileInputStream(srcFile);
            outputStream = new FileOutputStream(destFile);

            // copyStream closes both streams itself. The finally block below closes them again
            // quietly, which also covers the case where opening the output failed after the input
            // was opened.
            returnValue = copyStream(inputStream, outputStream);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            IoUtils.closeQuietly(outputStream);
            IoUtils.closeQuietly(inputStream);
        }

        return returnValue;
    }

    public static boolean copyStream(FileInputStream inputStream, OutputStream outputStream) {
        try {
            byte[] data = new byte[BUFFER_SIZE];
            int count;

            // read returns -1 at end of stream, which ends the loop. Each pass writes only the
            // count bytes actually read, never the whole buffer.
            while ((count = inputStream.read(data)) > 0) {
                outputStream.write(data, 0, count);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            // The caller's streams are closed here on success and on failure, so they can't be
            // used after this call.
            IoUtils.closeQuietly(outputStream);
            IoUtils.closeQuietly(inputStream);
        }
        return true;
    }

    ///////////////////////////////////////////////////////////////////////////
    // 刪除檔案
    ///////////////////////////////////////////////////////////////////////////

    public static boolean deleteRecursivelyByPath(String filePath) {
        File file = new File(filePath);
        return deleteRecursively(file);
    }

    public static boolean deleteRecursively(File file) {
        // A missing path is not a directory, so it goes to deleteRegularFile, which returns false
        // for it.
        if (file.isDirectory()) {
            return deleteDirectory(file);
        } else {
            return deleteRegularFile(file);
        }
    }

    // 刪除目錄
    public static boolean deleteDirectoryByPath(String dir) {
        return deleteDirectory(new File(dir));
    }

    public static boolean deleteDirectory(File dir) {
        boolean returnValue = false;

        if (dir != null && dir.exists()) {
            File[] files = dir.listFiles();
            // listFiles gives null when the directory can't be listed. That case returns true
            // without deleting anything.
            if (files == null) {
                return true;
            }
            for (int i = 0; i < files.length; i++) {
                if (files[i].isDirectory()) {
                    // Results for children are ignored. A failure inside only shows up because
                    // dir.delete() below fails on a non-empty directory.
                    deleteDirectory(files[i]);
                } else {
                    deleteRegularFile(files[i]);
                }
            }
            // The return value reflects only the deletion of this directory. A null or missing dir
            // gives false.
            returnValue = dir.delete();
        }

        return returnValue;
    }

    // 刪除檔案
    public static boolean deleteRegularFileByPath(String filePath) {
        return deleteRegularFile(new File(filePath));
    }

    public static boolean deleteRegularFile(File file) {
        // False for null, for directories and for paths that don't exist; only regular files are
        // deleted.
        return file != null && file.isFile() ? file.delete() : false;
    }

    ///////////////////////////////////////////////////////////////////////////
    // 取得檔案
    ///////////////////////////////////////////////////////////////////////////

    public static Uri getFileUri(File file) {
        return file != null ? Uri.fromFile(file) : null;
    }

    // 取得檔案大小
    public static long getFileLength(File file) {
        // -1 marks a null file. File.length gives 0 for a file that doesn't exist, so 0 can't tell
        // "empty" from "missing".
        return file != null ? file.length() : -1L;
    }

    public static long getFileLengthByPath(String path) {
        return getFileLength(new File(path));
    }

    public static File getParentDirectory(File file) {
        if (file == null) return null;

        // A directory is returned as itself, not as its parent. A path that doesn't exist is
        // treated as a file.
        if (file.isDirectory()) return file;

        String fileName = file.getName();
        String absolutePath = file.getAbsolutePath();
        // Removes the name from the end of the absolute path. For /data/x/a.txt the name a.txt is
        // cut to give /data/x/, and the line below drops the trailing slash to give /data/x.
        absolutePath = absolutePath.substring(0, absolutePath.length() - fileName.length());
        if (absolutePath.endsWith("/")) absolutePath = absolutePath.substring(0, absolutePath.length() - 1);

        return new File(absolutePath);
    }

    ///////////////////////////////////////////////////////////////////////////
    // 判斷檔案是否存在
    ///////////////////////////////////////////////////////////////////////////

    public static boolean fileExistsSafely(String filePath) {
        boolean exists = false;
        try {
            File file = new File(filePath);
            // Catching Throwable also covers a null path, where the File constructor throws
            // NullPointerException, so the result is false instead of a crash.
            exists = file.exists();
        } catch (Throwable e) {
            e.printStackTrace();
            exists = false;
        }
        return exists;
    }

    ///////////////////////////////////////////////////////////////////////////
    // 取得檔名
    ///////////////////////////////////////////////////////////////////////////

    public static String getFileName(String url) {
        // Keeps the text after the last slash: dir/sub/b.png gives b.png. With no slash,
        // lastIndexOf is -1, so the whole string comes back.
        return url == null ? null : url.substring(url.lastIndexOf("/") + 1);
    }

    ///////////////////////////////////////////////////////////////////////////
    // 其他
    ///////////////////////////////////////////////////////////////////////////

    public static long getDirectorySize(File directory) {
        long result = 0;
        File[] files = directory.listFiles();
        if (files != null) {
            for (File file : files) {
                // Entries that are not regular files are walked as directories. An unlistable
                // directory or a non-directory gives null from listFiles and adds 0.
                result += file.isFile() ? file.length() : getDirectorySize(file);
            }
        }
        return result;
    }

    public static int countFiles(File directory) {
        sFileCount = 0;
        countFilesRecursively(directory);
        return sFileCount;
    }

    public static int getDirectoryDepth(File directory) {
        if (directory == null) return -1;

        // Counts path segments. /storage/emulated/0 splits into an empty first token plus three
        // names, so the depth is 4 - 1 = 3.
        String[] tokens = directory.getAbsolutePath().split("/");
        return tokens != null ? tokens.length - 1 : -1;
    }

    public static boolean isEmptyDirectory(File file) {
        String[] fileList = file.list();
        // list() is null for a non-directory or an unreadable one, and that gives false, so only a
        // listable directory with no entries is empty.
        return fileList != null && fileList.length == 0 ? true : false;
    }

    @TargetApi(19)
    public static boolean isInExternalStorage(File file, Context context) {
        // getExternalStorageRoots leaves out the volume holding the app's own primary external
        // files dir, so files on that volume give false here.
        return getExternalStorageRoot(file, context.getApplicationContext()) != null;
    }

    public static boolean isLocalUri(String url) {
        return url != null && !url.startsWith("http://") && !url.startsWith("https://");
    }

    public static boolean isMediaUri(String url) {
        return (url.startsWith(MediaStore.Audio.Media.INTERNAL_CONTENT_URI.toString()) || url.startsWith(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.toString()) || url.startsWith(
            MediaStore.Video.Media.INTERNAL_CONTENT_URI.toString()) || url.startsWith(MediaStore.Video.Media.EXTERNAL_CONTENT_URI.toString()));
    }

    public static boolean isZipFile(File file) {
        // The extension is compared exactly, so .ZIP does not match, and a directory named x.zip
        // fails the isFile check.
        return file.isFile() && getFileExtension(file.getAbsolutePath())
                                                      .equals(".zip");
    }

    ///////////////////////////////////////////////////////////////////////////
    // Android 專用方法
    ///////////////////////////////////////////////////////////////////////////

    @TargetApi(11)
    public static Uri getMediaStoreUri(String path, Context context) {
        ContentResolver contentResolver = context.getContentResolver();
        Uri uri = MediaStore.Files.getContentUri("external");
        // Looks up MediaStore rows whose _data column equals the path. Newest first, so the first
        // row is the most recently added one.
        Cursor cursor = contentResolver.query(uri, new String[] {"_id"}, "_data = ?", new String[] {path}, "date_added desc");
        cursor.moveToFirst();

        // No matching row: a new row holding only the path is inserted, and the URI from insert is
        // returned instead of a looked-up id.
        if (cursor.isAfterLast()) {
            cursor.close();
            ContentValues values = new ContentValues();
            values.put(MediaStore.Files.FileColumns.DATA, path);
            return contentResolver.insert(MediaStore.Files.getContentUri("external"), values);
        }

        int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
        // Builds the item URI by appending the found _id to the external files content URI.
        Uri retUri = MediaStore.Files.getContentUri("external").buildUpon().appendPath(Integer.toString(id)).build();
        cursor.close();
        return retUri;
    }

    public static boolean canWriteFile(File file) {
        // Records whether the file existed so that a file created only by this probe can be
        // removed afterwards.
        final boolean fileCreated = file.exists();
        FileOutputStream fileOutputStream = null;
        try {
            // Append mode leaves any existing content intact. An open that fails, for example
            // because of permissions or a missing parent, gives false at once.
            fileOutputStream = new FileOutputStream(file, true);
        } catch (FileNotFoundException e) {
            return false;
        }
        try {
            fileOutputStream.close();
        } catch (IOException e) {
        }
        boolean result = file.canWrite();
        if (!fileCreated) {
            // Deletes the empty file that opening the stream created, so the probe leaves no
            // trace.
            file.delete();
        }
        return result;
    }

    @TargetApi(19)
    public static String getExternalStorageRoot(File file, Context context) {
        for (String root : getExternalStorageRoots(context)) {
            try {
                String canonicalPath = file.getCanonicalPath();
                // Matches the root itself or a path below it. Checking root plus a separator keeps
                // /storage/X from matching /storage/XY/file.
                if (canonicalPath.equals(root) || canonicalPath.startsWith(root + File.separator)) {
                    return root;
                }
            } catch (IOException e) {
                // A path that can't be made canonical ends the search with null instead of trying
                // the other roots.
                return null;
            }
        }
        return null;
    }

    @TargetApi(19)
    private static String[] getExternalStorageRoots(Context context) {
        ArrayList<String> volumes = new ArrayList<>();
        // Lists one app-specific external files dir per mounted volume, using VOLUME_EXTERNAL as
        // the type subdirectory. Entries are null for volumes that are not available.
        for (File file : context.getExternalFilesDirs(MediaStore.VOLUME_EXTERNAL)) {
            // Skips the entry equal to the app's main external files dir, so only secondary
            // volumes stay.
            if (file == null || file.equals(context.getExternalFilesDir(MediaStore.VOLUME_EXTERNAL))) {
                continue;
            }

            int index = file.getAbsolutePath()
                            .lastIndexOf("/Android/data");
            // A dir without /Android/data in its path gives no root and is not added.
            if (index < 0) {
                String message = "Unexpected external file dir: " + file.getAbsolutePath();
            } else {
                String volume = file.getAbsolutePath()
                                    .substring(0, index);
                try {
                    // Canonicalised so that getExternalStorageRoot can compare it with canonical
                    // file paths. If this fails, the uncanonicalised path is kept.
                    volume = new File(volume).getCanonicalPath();
                } catch (IOException e) {
                    // ignore
                }
                volumes.add(volume);
            }
        }

        return volumes.toArray(new String[0]);
    }

    @TargetApi(21)
    private static String getTreeVolumeId(final Uri treeUri) {
        String documentId = DocumentsContract.getTreeDocumentId(treeUri);
        String[] divided = documentId.split(":");
        // A tree document id is volume and path split by a colon: primary:Music/Rock gives
        // primary.
        return divided.length > 0 ? divided[0] : null;
    }

    @TargetApi(21)
    private static String getTreeRelativePath(final Uri treeUri) {
        String documentId = DocumentsContract.getTreeDocumentId(treeUri);
        String[] divided = documentId.split(":");
        // primary:Music/Rock gives Music/Rock. An id with nothing after the colon gives the
        // separator, which getTreeFullPath then reduces to the volume root.
        return divided.length >= 2 && divided[1] != null ? divided[1] : File.separator;
    }

    public static String getTreeFullPath(final Uri treeUri, Context context) {
        if (treeUri == null) {
            return null;
        }

        String treeVolumeId = getTreeVolumeId(treeUri);
        String volumePath = getVolumePath(treeVolumeId, context);
        if (volumePath == null) {
            // A volume that can't be resolved, including any device below API 21, gives the root
            // separator, not null.
            return File.separator;
        }

        if (volumePath.endsWith(File.separator)) {
            volumePath = volumePath.substring(0, volumePath.length() - 1);
        }

        String treeRelativePath = getTreeRelativePath(treeUri);
        if (treeRelativePath.endsWith(File.separator)) {
            treeRelativePath = treeRelativePath.substring(0, treeRelativePath.length() - 1);
        }

        // An empty relative path, for example from the separator default, means the tree is the
        // whole volume.
        if (treeRelativePath == null || treeRelativePath.length() <= 0) {
            return volumePath;
        }

        if (treeRelativePath.startsWith(File.separator)) {
            return volumePath + treeRelativePath;
        }

        // Joins with a single separator: volume /storage/emulated/0 and Music/Rock give
        // /storage/emulated/0/Music/Rock.
        return volumePath + File.separator + treeRelativePath;
    }

    private static String getVolumePath(final String volumeId, Context context) {
        if (Build.VERSION.SDK_INT < 21) {
            return null;
        }

        try {
            StorageManager mStorageManager = (StorageManager)context.getSystemService(Context.STORAGE_SERVICE);

            // StorageVolume and StorageManager.getVolumeList are reached through reflection. Any
            // failure in lookup or invoke falls to the catch below and gives null.
            Class<?> storageVolumeClazz = Class.forName("android.os.storage.StorageVolume");
            Method getVolumeList = mStorageManager.getClass()
                                                  .getMethod("getVolumeList");
            Method getUuid = storageVolumeClazz.getMethod("getUuid");
            Method getPath = storageVolumeClazz.getMethod("getPath");
            Method isPrimary = storageVolumeClazz.getMethod("isPrimary");
            Object result = getVolumeList.invoke(mStorageManager);

            // getVolumeList returns an array, so it is walked with java.lang.reflect.Array because
            // its element type is only known at run time.
            final int length = Array.getLength(result);
            for (int i = 0; i < length; i++) {
                Object storageVolumeElement = Array.get(result, i);
                String uuid = (String)getUuid.invoke(storageVolumeElement);
                Boolean primary = (Boolean)isPrimary.invoke(storageVolumeElement);

                // primary volume?
                if (primary && PRIMARY_VOLUME.equals(volumeId)) {
                    return (String)getPath.invoke(storageVolumeElement);
                }

                // other volumes?
                if (uuid != null) {
                    if (uuid.equals(volumeId)) {
                        return (String)getPath.invoke(storageVolumeElement);
                    }
                }
            }

            // not found.
            return null;
        } catch (Exception ex) {
            return null;
        }
    }

    public static String getPathHash(String filePath) {
        // The value depends only on the path string through File.hashCode, not on file contents.
        // The same path always gives the same string.
        return String.valueOf(new File(filePath).hashCode());
    }

    public static String formatDate(Context context, long time) {
        // Formats the date part only, in the short date format of the context's locale and user
        // settings.
        return DateFormat.getDateFormat(context)
                         .format(new Date(time));
    }

    public static String formatFileSize(Context context, long size) {
        return Formatter.formatFileSize(context, size);
    }

    public static String getFileExtension(String filePath) {
        if (filePath == null) {
            return null;
        }

        int dotPos = filePath.lastIndexOf(".");
        // Returns the extension with its dot: photo.jpg gives .jpg. A path without a dot gives an
        // empty string, and null gives null.
        return dotPos >= 0 ? filePath.substring(dotPos) : "";
    }

    public static File uriToFile(Uri uri) {
        String path = null;
        // Only the URI path is used and its scheme is ignored. A null URI or a URI without a path
        // gives null.
        if (uri != null && (path = uri.getPath()) != null) return new File(path);

        return null;
    }

    public static File childFile(File parent, String child) {
        return childFileByPath(parent.getAbsolutePath(), child);
    }

    public static File childFileByPath(String parent, String child) {
        // Adds a slash only when needed: /a/ and /a both join with b to give /a/b.
        String separator = parent.endsWith("/") ? "" : "/";
        return new File(parent + separator + child);
    }

    ///////////////////////////////////////////////////////////////////////////
    // 私有方法
    ///////////////////////////////////////////////////////////////////////////

    private static void countFilesRecursively(File file) {
        // Anything that is not a directory counts as one file, including the starting file itself
        // and paths that don't exist. Directories themselves are never counted.
        if (file.isDirectory() == false) {
            ++sFileCount;
            return;
        }

        // An unlistable directory adds nothing, and stops the loop below from iterating a null
        // array.
        if (file.list() == null) {
            return;
        }

        for (final String child : file.list()) {
            countFilesRecursively(new File(file.getAbsolutePath() + File.separator + child));
        }
    }
}
