/*
 * Downloads one APK over HTTP on a caller-given executor into the app's external downloads
 * directory, then opens the system installer on it through a FileProvider content URI. Status and
 * progress are two fields written only by setStatus, which also tells the listener. The worker
 * thread never calls setStatus directly: it posts each change through mainHandler. A task goes
 * from IDLE to DOWNLOADING and then to DOWNLOADED (and the installer opens at once) or to FAILED.
 * The caller passes package broadcasts in, which move the task to INSTALLED and back to
 * DOWNLOADED.
 */
package task;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Executor;

/**
 * Downloads one APK into the app's own files, then hands it to the system installer.
 */
public class PackageTask {

    public static final int STATUS_FAILED = -1;
    public static final int STATUS_IDLE = 0;
    public static final int STATUS_DOWNLOADING = 1;
    public static final int STATUS_DOWNLOADED = 2;
    public static final int STATUS_INSTALLED = 3;

    // Told on the main thread when the status or progress changes.
    public interface Listener {
        void onTaskChanged(PackageTask task);
    }

    private final Context context;
    private final String url;
    private final String adKey;
    private final String clickId;
    private final String packageName;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Starts IDLE and changes only through setStatus.
     */
    private int status = STATUS_IDLE;
    /**
     * A percent from 0 to 100 that a failure leaves at its last value instead of resetting.
     */
    private int progress;
    /**
     * Set on the main thread once a download succeeds; install() reads it, so install() needs a
     * finished download first.
     */
    private File file;
    private Listener listener;

    public PackageTask(Context context, String url, String adKey, String clickId, String packageName) {
        this.context = context;
        this.url = url;
        this.adKey = adKey;
        this.clickId = clickId;
        this.packageName = packageName;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public int getStatus() {
        return status;
    }

    public int getProgress() {
        return progress;
    }

    public String getAdKey() {
        return adKey;
    }

    public String getClickId() {
        return clickId;
    }

    public String getPackageName() {
        return packageName;
    }

    /**
     * DOWNLOADING at 0 is reported on the caller's thread before any work is queued, so the
     * listener sees the change at once.
     */
    public void start(Executor executor) {
        setStatus(STATUS_DOWNLOADING, 0);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final File apk = download();
                    // The file is stored, the status set and the installer opened inside one
                    // main-thread post, so install() always finds file already set.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            file = apk;
                            setStatus(STATUS_DOWNLOADED, 100);
                            install();
                        }
                    });
                } catch (IOException e) {
                    e.printStackTrace();
                    // The failure is posted with the current progress value, not reset to 0.
                    post(STATUS_FAILED, progress);
                }
            }
        });
    }

    private File download() throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            // Any final status other than 200 throws, which start() reports as FAILED.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
            }
            // This is -1 when the server sends no length; no progress is then posted, and the task
            // jumps from 0 to 100 on success.
            long total = connection.getContentLength();
            File dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
            // The name comes from the URL's hash, so a second download of the same URL overwrites
            // the same file.
            File apk = new File(dir, "calrizo_" + Integer.toHexString(url.hashCode()) + ".apk");
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(apk)) {
                byte[] buffer = new byte[8192];
                long done = 0;
                int percent = 0;
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    done += count;
                    // A post is made only when the whole percent changes, computed in long
                    // arithmetic. For 1,000,000 bytes, 8192 done gives 0 and 16384 gives 1, so
                    // there are at most about 100 posts.
                    if (total > 0 && done * 100 / total != percent) {
                        percent = (int) (done * 100 / total);
                        post(STATUS_DOWNLOADING, percent);
                    }
                }
            }
            return apk;
        } finally {
            // Runs after the streams are closed, on success and on failure alike.
            connection.disconnect();
        }
    }

    /**
     * The authority is the app's package name plus .fileprovider and must match a declared
     * FileProvider. The read grant lets the installer open the content URI, and NEW_TASK allows
     * starting from a non-activity context.
     */
    public void install() {
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(intent);
    }

    /**
     * A null or different package name leaves the status alone and returns false.
     */
    public boolean onPackageInstalled(String installedPackage) {
        if (installedPackage == null || !installedPackage.equals(packageName)) {
            return false;
        }
        setStatus(STATUS_INSTALLED, 100);
        return true;
    }

    /**
     * Sets DOWNLOADED at 100 whatever the current status is, so callers decide which tasks a
     * removal applies to.
     */
    public void onPackageRemoved() {
        setStatus(STATUS_DOWNLOADED, 100);
    }

    /**
     * The worker uses this so that every change reaches setStatus on the main thread, in posting
     * order.
     */
    private void post(final int newStatus, final int newProgress) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                setStatus(newStatus, newProgress);
            }
        });
    }

    /**
     * Both fields are set before the listener runs, so getStatus and getProgress agree inside the
     * callback.
     */
    private void setStatus(int newStatus, int newProgress) {
        status = newStatus;
        progress = newProgress;
        if (listener != null) {
            listener.onTaskChanged(this);
        }
    }
}
