/*
 * Static state shared by the screens and their worker threads. An upload starts with setFileName,
 * which registers its key and time and starts a new job. startPolling then launches an
 * UploadWorker that captures that job and polls until isUnderWay turns false. The screen's handler
 * ends the job through saveCode, setStatus(1) or clearState, and currentTaskId reports "timeout"
 * once the limit passes. Methods that touch the key, the job and tasks are synchronized on the
 * class, and the two flags read across threads are volatile.
 */
package state;

import android.app.ProgressDialog;
import android.os.Environment;
import android.os.Handler;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.io.File;
import java.util.HashMap;
import java.util.Timer;
import java.util.UUID;

import permission.PermissionHelper;
import ui.UploadWorker;

/**
 * What the app's screens share: the server, the folders, the message codes and the bookkeeping of
 * the one conversion task under way.
 */
public final class AppState {
    /**
     * The server's root, no trailing "/": the stand-in server on this machine, set with the system
     * property magictools.server (tests point it at the port they start it on).
     */
    public static String BASE_URL = System.getProperty("magictools.server", "http://127.0.0.1:8080");
    /** Upload keys are FILE_PREFIX + "_" + request code; the prefix tells this install apart. */
    public static final String FILE_PREFIX = UUID.randomUUID().toString().replace("-", "");

    /** Where downloads land. */
    public static String PATH_DEFAULT = publicFolder(Environment.DIRECTORY_DOWNLOADS);
    /**
     * The public Documents folder, built the same way as PATH_DEFAULT.
     */
    public static String PATH_FIRST = publicFolder(Environment.DIRECTORY_DOCUMENTS);
    /**
     * The storage root itself, the same root that toContentUri strips.
     */
    public static String PATH_SECOND = Environment.getExternalStorageDirectory().getAbsolutePath();
    /** The public Pictures folder, ending with "/". */
    public static String imageSaveDir = publicFolder(Environment.DIRECTORY_PICTURES) + "/";
    public static final int MAX_PDF_SIZE_MB = 8;
    /** How long a task may take before pollers report a timeout ("大约3分钟"). */
    public static long TASK_TIME_LIMIT_MS = 3 * 60 * 1000L;

    // message codes: each handler tells these apart, so no two it tests are equal
    public static final int MSG_CONTENT_RESULT = 0;
    public static final int MSG_DOWNLOAD_DONE = 20;
    public static final int MSG_PROGRESS = 21;
    public static final int MSG_TIMEOUT = 22;
    public static final int MSG_VERSION = 23;
    public static final int MSG_UPDATING = 24;
    public static final int MSG_INSTALL = 25;
    public static final int REQ_PDF_1 = 1;
    public static final int REQ_PDF_2 = 2;
    public static final int REQ_PDF_3 = 3;
    public static final int REQ_PDF_4 = 4;
    public static final int REQ_PDF_5 = 5;
    public static final int REQ_PDF_6 = 6;
    public static final int REQ_MEDIA_1 = 7;
    public static final int REQ_MEDIA_2 = 8;
    public static final int REQ_MERGE = 9;
    public static final int SCAN_REQUEST_CODE = 10;
    public static final int MSG_SIGN = 11;
    public static final int REQ_IMG_TO_WORD = 12;
    public static final int REQ_BACKGROUND = 13;
    public static final int SLOT_1 = 1;
    public static final int SLOT_2 = 2;
    public static final int SLOT_3 = 3;
    public static final int SLOT_4 = 4;
    public static final int SLOT_5 = 5;
    public static final int SLOT_6 = 6;
    public static final int SLOT_7 = 7;

    /** The feed's position, kept as "historyViewOffset" in the prefs "is". */
    public static int currentPage;
    /** Registered task keys with the time they were registered. */
    public static final HashMap<String, Long> tasks = new HashMap<>();
    /**
     * Volatile because UploadWorker's thread reads these while the screen's thread writes them;
     * checkStatusRemotely is read there without the class lock.
     */
    public static volatile boolean downloadDone;
    public static volatile boolean checkStatusRemotely;
    public static double progress;
    public static boolean taskCancelled;
    public static boolean taskDone;
    public static boolean busy;
    public static boolean aborted;
    public static boolean waiting;
    public static boolean permissionRequested;
    public static boolean permissionChecked;
    public static boolean frontScanFlag;
    public static boolean autoCropFlag;
    public static int rotationAngle;
    public static final boolean forceRationale = false;
    /**
     * Runs on a daemon thread, so it never keeps the process alive.
     */
    public static final Timer timer = new Timer(true);
    public static BottomNavigationView bottomNavView;
    public static PermissionHelper permissionHelper;

    /**
     * Key of the job registered last; it stays set after the job ends, and only its tasks entry is
     * removed.
     */
    private static String currentKey = "";
    /** Counts the registered jobs: each setFileName starts a new one, even under a key used before. */
    private static int job;
    /** The last download code. */
    public static String lastCode = "";

    /** A public folder of the shared storage, such as Download. */
    public static String publicFolder(String type) {
        return new File(Environment.getExternalStorageDirectory(), type).getAbsolutePath();
    }

    /** Registers an upload's key: polling starts over for it. */
    public static synchronized void setFileName(String key) {
        // Order matters: an UploadWorker built after this call captures the new job and key.
        // Registering a key again overwrites its time, which restarts the limit.
        currentKey = key;
        job++;
        tasks.put(key, System.currentTimeMillis());
        downloadDone = false;
        checkStatusRemotely = true;
        progress = 0;
    }

    /** The key under way, or "timeout" once it has taken longer than the limit. */
    public static synchronized String currentTaskId() {
        Long since = tasks.get(currentKey);
        // With the 3-minute limit, a key registered at time t answers "timeout" from t + 180001
        // ms. Once the key leaves tasks its time is unknown, and the key itself comes back.
        if (since != null && System.currentTimeMillis() - since > TASK_TIME_LIMIT_MS) {
            return "timeout";
        }
        return currentKey;
    }

    /** The job registered last. */
    public static synchronized int currentJob() {
        return job;
    }

    /** True while job is the one under way: registered last, neither done nor dropped. */
    public static synchronized boolean isUnderWay(int job) {
        // The parameter shadows the field, so AppState.job names the counter. After another
        // setFileName the counter moves on, and an older worker's job no longer matches.
        return job == AppState.job && tasks.containsKey(currentKey);
    }

    /** The job's status is "success": its result is fetched with code, so its status is not asked again. */
    public static synchronized void saveCode(String code) {
        lastCode = code;
        // The worker checks this flag before each status request, so the next round skips the
        // request.
        checkStatusRemotely = false;
    }

    /** 1: the result is here, polling stops. */
    public static synchronized void setStatus(int status) {
        // Any other status value changes nothing.
        if (status == 1) {
            downloadDone = true;
            tasks.remove(currentKey);
        }
    }

    /** The task failed: it is dropped and pollers end. */
    public static synchronized void clearState() {
        // Removing the key makes isUnderWay false, so the worker ends at its next check.
        tasks.remove(currentKey);
        checkStatusRemotely = false;
    }

    /** Shows the progress dialog and polls the task's status, replying to handler. */
    public static void startPolling(Handler handler, ProgressDialog dialog) {
        // The worker is built here and captures the job that is current now, so setFileName must
        // be called first.
        dialog.show();
        new UploadWorker(handler).start();
    }

    private AppState() {
    }
}
