/*
 * Builds an app ad's details panel, which stays hidden until show hands it the activity, and
 * drives a download task from it. A button click, or show when startNow is set, calls download. On
 * older Android versions download first asks for the storage permission and resumes through
 * onPermissionResult. It then gets a task from the download manager and listens to it, and
 * onTaskChanged turns the task's status into the button's text. show must run before any download,
 * because download uses the activity it stores.
 */
package detail;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.calrizo.R;
import com.calrizo.ad.activity.CalrizoAppPermissionsActivity;
import com.calrizo.tbs.activity.X5DetailWebActivity;

import download.AdDownloadManager;
import image.ImageLoader;
import listener.ViewClickListener;
import sdk.TianmuSdk;
import task.PackageTask;

/**
 * The download panel of an app ad: the app's details, links to its permissions, agreement and
 * privacy pages, and a download button that shows the download's progress and state.
 */
public class AppDetailView extends FrameLayout implements PackageTask.Listener {

    /**
     * The host activity must pass its permission results to onPermissionResult, or the download
     * never resumes after the request.
     */
    public static final int REQUEST_STORAGE = 1001;

    private final String downloadUrl;
    private final String adKey;
    private final String appPackageName;
    private final boolean startNow;
    private final TextView downloadButton;
    private Activity activity;
    private PackageTask task;
    /**
     * Set only while our request is pending, so a result with the same code that we did not ask
     * for does nothing.
     */
    private boolean waitingPermission;

    public AppDetailView(Context context, String downloadUrl, String adKey, String imageUrl, String title, String desc, String appPackageName,
                         String appVersion, String appDeveloper, final String appPermissionsInfo, final String appAgreementUrl,
                         final String appPrivacyAuthUrl, boolean startNow) {
        super(context);
        this.downloadUrl = downloadUrl;
        this.adKey = adKey;
        this.appPackageName = appPackageName;
        this.startNow = startNow;
        LayoutInflater.from(context).inflate(R.layout.calrizo_view_app_detail, this, true);
        setVisibility(GONE);
        ((TextView) findViewById(R.id.calrizo_library_tv_app_title)).setText(title);
        ((TextView) findViewById(R.id.calrizo_library_tv_app_desc)).setText(desc);
        ((TextView) findViewById(R.id.calrizo_library_tv_app_version)).setText("版本：" + appVersion);
        ((TextView) findViewById(R.id.calrizo_library_tv_app_developer)).setText("开发者：" + appDeveloper);
        ImageLoader imageLoader = TianmuSdk.getInstance().getImageLoader();
        // No icon is loaded when the URL is null or the host gave the SDK no image loader.
        if (imageUrl != null && imageLoader != null) {
            imageLoader.loadImage(context, imageUrl, (ImageView) findViewById(R.id.calrizo_library_iv_app_icon));
        }
        ViewClickListener linkListener = new ViewClickListener() {
            @Override
            public void onViewClick(View view) {
                // One listener serves three links: permissions opens its own screen, agreement
                // opens its URL, and any other id falls to the privacy URL.
                if (view.getId() == R.id.calrizo_library_tv_app_permissions) {
                    CalrizoAppPermissionsActivity.start(getContext(), appPermissionsInfo);
                } else {
                    X5DetailWebActivity.launch(getContext(), view.getId() == R.id.calrizo_library_tv_app_agreement ? appAgreementUrl : appPrivacyAuthUrl);
                }
            }
        };
        findViewById(R.id.calrizo_library_tv_app_permissions).setOnClickListener(linkListener);
        findViewById(R.id.calrizo_library_tv_app_agreement).setOnClickListener(linkListener);
        findViewById(R.id.calrizo_library_tv_app_privacy).setOnClickListener(linkListener);
        downloadButton = findViewById(R.id.calrizo_library_tv_app_download);
        downloadButton.setOnClickListener(new ViewClickListener() {
            @Override
            public void onViewClick(View view) {
                download();
            }
        });
    }

    public void show(Activity activity) {
        this.activity = activity;
        setVisibility(VISIBLE);
        // With startNow the download begins as soon as the panel appears, without a click.
        if (startNow) {
            download();
        }
    }

    public void onPermissionResult(int requestCode) {
        if (requestCode == REQUEST_STORAGE && waitingPermission) {
            // Cleared first; download sets it again if the permission is still missing.
            waitingPermission = false;
            download();
        }
    }

    public void release() {
        if (task != null) {
            // Stops the task's updates from reaching this view; the task reference itself is kept.
            task.setListener(null);
        }
    }

    private void download() {
        // Before Android 10 the app's files on shared storage are written with the storage permission.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && ContextCompat.checkSelfPermission(activity,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            waitingPermission = true;
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_STORAGE);
            // onPermissionResult calls download again, which re-checks and asks again if the
            // permission is still denied.
            return;
        }
        // The manager may return a new, running or finished task for the same URL, so the button
        // shows its current state at once.
        task = AdDownloadManager.getInstance().startDownload(activity, downloadUrl, adKey, appPackageName);
        task.setListener(this);
        onTaskChanged(task);
    }

    @Override
    public void onTaskChanged(PackageTask task) {
        switch (task.getStatus()) {
            case PackageTask.STATUS_DOWNLOADING:
                // The progress is shown as a percentage, e.g. a progress of 42 shows "下载中 42%".
                downloadButton.setText("下载中 " + task.getProgress() + "%");
                break;
            case PackageTask.STATUS_DOWNLOADED:
                downloadButton.setText("立即安装");
                break;
            case PackageTask.STATUS_INSTALLED:
                downloadButton.setText("已安装");
                break;
            case PackageTask.STATUS_FAILED:
                downloadButton.setText("下载失败，点击重试");
                break;
            // Any status not listed above shows the plain download label.
            default:
                downloadButton.setText("立即下载");
        }
    }
}
