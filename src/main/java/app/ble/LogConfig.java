/*
 * Creates timestamped log and dump files under Downloads/UpgradeTool and remembers the latest file
 * for each key. init must run first, because the Android Context sits in a static field; before
 * that, createDownloadFile throws Kotlin's uninitialized-property exception. On API 29 and up, the
 * file is inserted into MediaStore Downloads and its path is read back from the _data column. On
 * older versions, the path is built from the parent of the app's external files directory. dumpLog
 * picks a folder and extension from the key, returns early when that key already holds a file of
 * the same name, and writes a text header for non-binary logs.
 */
package app.ble;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import kotlin.io.FilesKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public final class LogConfig {

    /**
     * Maps each dumpLog key to the last file created for it; it is static, so all callers share
     * it.
     */
    public static HashMap<String, File> dumpFiles = new HashMap<>();
    public static final LogConfig INSTANCE = new LogConfig();
    public static Context context;

    public final void init(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        LogConfig.context = context;
    }

    /**
     * Returns null when the MediaStore insert fails, the row has no path, external storage is
     * unavailable, or the file cannot be made; a null subFolderName puts the file directly in
     * UpgradeTool.
     */
    public final File createDownloadFile(String fileName, String subFolderName) {
        Intrinsics.checkNotNullParameter(fileName, "fileName");
        if (Build.VERSION.SDK_INT >= 29) {
            ContentValues contentValues = new ContentValues();
            // "_display_name" and "relative_path" are the MediaStore columns for the file name and
            // the folder within shared storage.
            contentValues.put("_display_name", fileName);
            if (subFolderName == null) {
                contentValues.put("relative_path", Environment.DIRECTORY_DOWNLOADS + "/UpgradeTool/");
            } else {
                contentValues.put("relative_path", Environment.DIRECTORY_DOWNLOADS + "/UpgradeTool/" + subFolderName + "/");
            }
            Context appContext = context;
            if (appContext == null) {
                Intrinsics.throwUninitializedPropertyAccessException("context");
                appContext = null;
            }
            return dataFile(appContext.getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, contentValues));
        }
        Context appContext = context;
        if (appContext == null) {
            Intrinsics.throwUninitializedPropertyAccessException("context");
            appContext = null;
        }
        // getExternalFilesDir(null) gives null when shared storage is not available, which ends
        // the method with null.
        File externalFilesDir = appContext.getExternalFilesDir(null);
        if (externalFilesDir == null) {
            return null;
        }
        String absolutePath;
        // step up to the parent directory while the path still ends with /Android
        do {
            externalFilesDir = externalFilesDir.getParentFile();
            Intrinsics.checkNotNull(externalFilesDir);
            absolutePath = externalFilesDir.getAbsolutePath();
            Intrinsics.checkNotNullExpressionValue(absolutePath, "getAbsolutePath(...)");
        } while (StringsKt.endsWith(absolutePath, "/Android", false));
        if (subFolderName == null) {
            String filePath = externalFilesDir.getAbsolutePath() + "/" + Environment.DIRECTORY_DOWNLOADS + "/UpgradeTool/" + fileName;
            return createdFile(filePath);
        }
        String filePath = externalFilesDir.getAbsolutePath() + "/" + Environment.DIRECTORY_DOWNLOADS + "/UpgradeTool/" + subFolderName + "/" + fileName;
        return createdFile(filePath);
    }

    /**
     * The file at path, made with its folders when missing, or null when it cannot be made.
     */
    private static File createdFile(String path) {
        File file = new File(path);
        try {
            File parent = file.getParentFile();
            // A missing parent folder that mkdirs cannot create ends with null before any file is
            // attempted.
            if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
                return null;
            }
            // An existing file is returned as it is, so later appends add to its current content.
            return file.exists() || file.createNewFile() ? file : null;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * The file that the MediaStore row names in its _data column, made when missing, or null.
     */
    private static File dataFile(Uri uri) {
        if (uri == null) {
            return null;
        }
        // try-with-resources closes the cursor on every path; this lookup also relies on init
        // having set context.
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{"_data"}, null, null, null)) {
            if (cursor == null || !cursor.moveToFirst() || cursor.getString(0) == null) {
                return null;
            }
            return createdFile(cursor.getString(0));
        }
    }

    /**
     * Bit 1 of mask marks title as skipped, so the header is titled "Log".
     */
    public static String buildLogHeader$default(LogConfig config, String title, int mask, Object handler) {
        if ((mask & 1) != 0) {
            title = "Log";
        }
        return config.buildLogHeader(title);
    }

    public final String buildLogHeader(String title) {
        Intrinsics.checkNotNullParameter(title, "title");
        LogBuilder logBuilder = new LogBuilder(title);
        // The stamp uses the pattern yyyy_MM_dd-HH_mm_ss in the default time zone, and a new
        // formatter is built on each call.
        String format = new SimpleDateFormat("yyyy_MM_dd-HH_mm_ss").format(new Date());
        Intrinsics.checkNotNullExpressionValue(format, "format(...)");
        logBuilder.append("Create Time", format);
        return logBuilder.toString();
    }

    public final void dumpLog(String key) {
        Intrinsics.checkNotNullParameter(key, "key");
        // Example: "DUMP_LOG_KEY_LEFT" gives folder "Dump Log" and a name ending in "_left.bin",
        // while "Upgrade Log" gives folder "Upgrade Log" and a name ending in ".txt".
        String folderName = (Intrinsics.areEqual(key, "DUMP_LOG_KEY_LEFT") || Intrinsics.areEqual(key, "DUMP_LOG_KEY_RIGHT")) ? "Dump Log" : key;
        String extension = Intrinsics.areEqual(key, "DUMP_LOG_KEY_LEFT") ? "_left.bin" : Intrinsics.areEqual(key, "DUMP_LOG_KEY_RIGHT") ? "_right.bin" : ".txt";
        String fileName = new SimpleDateFormat("yyyy_MM_dd-HH_mm_ss").format(new Date(System.currentTimeMillis())) + extension;
        // Names have one-second resolution, so a second call for the same key within the same
        // second keeps the existing file.
        if (dumpFiles.get(key) != null) {
            File file = dumpFiles.get(key);
            Intrinsics.checkNotNull(file);
            if (file.getName().equals(fileName)) {
                return;
            }
        }
        File dumpFile = INSTANCE.createDownloadFile(fileName, folderName);
        if (dumpFile == null) {
            // When creation fails, the map keeps pointing at the previous file for this key.
            return;
        }
        dumpFiles.put(key, dumpFile);
        // binary dumps get no text header
        if (!Intrinsics.areEqual(key, "DUMP_LOG_KEY_LEFT") && !Intrinsics.areEqual(key, "DUMP_LOG_KEY_RIGHT")) {
            // The header is appended in UTF-8 only after the file is stored in the map, using the
            // default "Log" title.
            FilesKt.appendText(dumpFile, buildLogHeader$default(INSTANCE, null, 1, null), Charsets.UTF_8);
        }
    }
}
