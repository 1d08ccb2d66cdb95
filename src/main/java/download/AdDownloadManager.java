package download;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.text.TextUtils;

import com.calrizo.biz.receiver.CalrizoPackageInstallReceiver;

import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import task.PackageTask;
import task.TaskManager;

public class AdDownloadManager {

    private static final AdDownloadManager INSTANCE = new AdDownloadManager();

    private final ExecutorService executor = Executors.newCachedThreadPool();
    private Context receiverContext;

    public static AdDownloadManager getInstance() {
        return INSTANCE;
    }

    /**
     * Opens the app that handles the scheme; false when none does.
     */
    public boolean openScheme(Context context, String scheme, String adKey) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(scheme));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    /**
     * The task of the URL: a new download when there is none or the last one failed, the installer
     * again when it is downloaded, else the task as it runs.
     */
    public PackageTask startDownload(Context context, String url, String adKey, String packageName) {
        registerInstallReceiver(context.getApplicationContext());
        PackageTask task = TaskManager.getInstance().getTasks().get(url);
        if (task == null || task.getStatus() == PackageTask.STATUS_FAILED) {
            task = new PackageTask(context.getApplicationContext(), url, adKey, TaskManager.getInstance().getClickId(adKey), packageName);
            TaskManager.getInstance().getTasks().put(url, task);
            task.start(executor);
        } else if (task.getStatus() == PackageTask.STATUS_DOWNLOADED) {
            task.install();
        }
        return task;
    }

    /**
     * The ad's landing page stopped: its failed downloads are dropped, so none is kept for it.
     */
    public void onActivityStop(String adKey) {
        for (Iterator<PackageTask> tasks = TaskManager.getInstance().getTasks().values().iterator(); tasks.hasNext(); ) {
            PackageTask task = tasks.next();
            if (TextUtils.equals(adKey, task.getAdKey()) && task.getStatus() == PackageTask.STATUS_FAILED) {
                tasks.remove();
            }
        }
    }

    // Package broadcasts reach a receiver only when it is registered at run time.
    private void registerInstallReceiver(Context context) {
        if (receiverContext == context) {
            return;
        }
        receiverContext = context;
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addDataScheme("package");
        context.registerReceiver(new CalrizoPackageInstallReceiver(), filter);
    }
}
