/*
 * Builds the file lists shown on screen and works out names, paths and hashes of files. listFiles
 * and listFilesFromTree scan one folder and keep the files whose name ends in the given extension.
 * They append one JSON object each through addEntry, and buildEntries later turns that JSONArray
 * into list-adapter rows, reading the same "file_name", "file_time" and "file_size" keys. The
 * other helpers map between paths, content Uris and download targets.
 */
package files;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.OpenableColumns;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import state.AppState;
import util.HexUtil;

/**
 * Listing, naming and addressing the user's files.
 */
public final class FileUtils {
    /** The app's FileProvider; its external-path is named "external". */
    public static final String AUTHORITY = "com.mydomain.provider";

    /** Appends the files of dir ending in "." + ext, by name, through the document API. */
    public static void listFilesFromTree(Context context, String dir, JSONArray out, String ext) {
        DocumentFile[] documents = DocumentFile.fromFile(new File(dir)).listFiles();
        // String.valueOf turns a null name into "null", so the comparator never dereferences null;
        // the order is by name and case-sensitive.
        Arrays.sort(documents, (a, b) -> String.valueOf(a.getName()).compareTo(String.valueOf(b.getName())));
        for (DocumentFile document : documents) {
            if (document.isFile() && matches(document.getName(), ext)) {
                addEntry(out, document.getName(), new File(dir, document.getName()).getAbsolutePath(), document.length(), document.lastModified());
            }
        }
    }

    /** Appends the files of dir ending in "." + ext, by name. */
    public static void listFiles(String dir, String ext, JSONArray out) {
        // listFiles answers null when dir is missing, is not a directory or cannot be read; the
        // early return leaves out untouched.
        File[] files = new File(dir).listFiles();
        if (files == null) {
            return;
        }
        // File's natural order compares whole paths, which here share one folder, so this orders
        // the files by name.
        Arrays.sort(files);
        for (File file : files) {
            if (file.isFile() && matches(file.getName(), ext)) {
                addEntry(out, file.getName(), file.getAbsolutePath(), file.length(), file.lastModified());
            }
        }
    }

    private static boolean matches(String name, String ext) {
        // The match ignores case and needs the dot: "Scan.PDF" matches ext "pdf", but a file named
        // just "pdf" does not.
        return name != null && name.toLowerCase(Locale.ROOT).endsWith("." + ext.toLowerCase(Locale.ROOT));
    }

    private static void addEntry(JSONArray out, String name, String path, long size, long modified) {
        JSONObject entry = new JSONObject();
        try {
            entry.put("file_name", name);
            entry.put("file_path", path);
            entry.put("file_old_size", String.valueOf(size));
            entry.put("file_time", new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(new Date(modified)));
            // Sizes from 1 MiB up show in MB, smaller ones in KB, with one decimal either way:
            // 1572864 bytes gives "1.5 MB" and 1048575 gives "1024.0 KB".
            entry.put("file_size", size >= 1024 * 1024 ? String.format(Locale.ROOT, "%.1f MB", size / 1048576.0)
                    : String.format(Locale.ROOT, "%.1f KB", size / 1024.0));
        } catch (JSONException ignored) {
        }
        out.put(entry);
    }

    /** One list row per file, in order: icon, name, time and size. */
    public static void buildEntries(ArrayList<HashMap<String, Object>> rows, JSONArray files, int iconRes) {
        for (int i = 0; i < files.length(); i++) {
            JSONObject file = files.optJSONObject(i);
            HashMap<String, Object> row = new HashMap<>();
            row.put("file_pic", iconRes);
            // optString gives an empty string for a missing key, so a partial entry still yields a
            // row.
            row.put("file_name", file.optString("file_name"));
            row.put("file_time", file.optString("file_time"));
            row.put("file_size", file.optString("file_size"));
            rows.add(row);
        }
    }

    /** The name the provider gives the file, else the Uri's last segment. */
    public static String getFileName(Context context, Uri uri) {
        try (Cursor cursor = context.getContentResolver().query(uri, new String[] {OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            // A null cursor is skipped here and needs no closing, because try-with-resources does
            // not close a null resource.
            if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null) {
                return cursor.getString(0);
            }
        } catch (RuntimeException ignored) {
        }
        // Reached when the provider gives no name or the query throws; the result may itself be
        // null.
        return uri.getLastPathSegment();
    }

    /** The app's content Uri of a file under the external storage. */
    public static String toContentUri(String path) {
        String root = Environment.getExternalStorageDirectory().getAbsolutePath();
        // Only a path under the storage root loses that root. With root "/storage/emulated/0",
        // "/storage/emulated/0/Download/a b.pdf" becomes "Download/a b.pdf" and then the encoded
        // path "/external/Download/a%20b.pdf". Any other path is appended whole.
        String relative = path.startsWith(root + "/") ? path.substring(root.length() + 1) : path;
        return new Uri.Builder().scheme("content").authority(AUTHORITY)
                .encodedPath("/external/" + Uri.encode(relative, "/")).build().toString();
    }

    /** Where the file at url is downloaded to: the downloads folder, under the URL's name. */
    public static File createDownloadFile(String url) {
        String name = Uri.parse(url).getLastPathSegment();
        File folder = new File(AppState.PATH_DEFAULT);
        folder.mkdirs();
        // A URL with no last segment lands in "download"; an existing file of that name is
        // overwritten when DownloadTask writes to it.
        return new File(folder, name == null || name.isEmpty() ? "download" : name);
    }

    /** The hex MD5 of the content at uri. */
    public static String fileMd5(Context context, Uri uri) throws IOException, NoSuchAlgorithmException {
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                md5.update(buffer, 0, n);
            }
        }
        return HexUtil.toHex(md5.digest());
    }

    private FileUtils() {
    }
}
