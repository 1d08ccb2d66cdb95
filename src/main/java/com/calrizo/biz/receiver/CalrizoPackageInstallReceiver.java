/*
 * Listens for package-added and package-removed broadcasts and passes the package name, read from
 * the intent's data URI, to the PackageTask objects held by TaskManager. On an add, tasks are
 * offered the name in map iteration order until one reports that it handled it. On a removal,
 * every task in the downloaded or installed state whose package name matches is notified. Any
 * exception is caught and printed, so a bad task cannot crash the receiver.
 */
package com.calrizo.biz.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Map;

import task.PackageTask;

import task.TaskManager;

public class CalrizoPackageInstallReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // Both broadcasts carry the package as the data URI, so without an action or data
            // there is no package name to match.
            if (intent.getAction() == null || intent.getData() == null) {
                return;
            }
            if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction())) { //安装成功（replace）会执行该回调
                Map<String, PackageTask> taskMap = TaskManager.getInstance().getTasks();
                if (taskMap == null || taskMap.isEmpty()) {
                    return;
                }
                String packageName = intent.getData().getSchemeSpecificPart();
                // 找到第一个处理了该安装包的任务后停止
                for (Map.Entry<String, PackageTask> entry : taskMap.entrySet()) {
                    PackageTask downloadTask = entry.getValue();
                    // A task returns true from onPackageInstalled when it handled the package, and
                    // later tasks in the map are then skipped.
                    if (downloadTask != null && downloadTask.onPackageInstalled(packageName)) {
                        break;
                    }
                }
            } else if (Intent.ACTION_PACKAGE_REMOVED.equals(intent.getAction())) { //移除成功时执行卸载回调
                String removedPackageName = intent.getData().getSchemeSpecificPart();
                if (removedPackageName == null) {
                    return;
                }
                Map<String, PackageTask> taskMap = TaskManager.getInstance().getTasks();
                if (taskMap != null && taskMap.size() > 0) {
                    for (Map.Entry<String, PackageTask> entry : taskMap.entrySet()) {
                        PackageTask downloadTask = entry.getValue();
                        // Tasks in any other state are not notified, even when their package name
                        // matches the removed one.
                        if (downloadTask != null && (downloadTask.getStatus() == PackageTask.STATUS_DOWNLOADED || downloadTask.getStatus() == PackageTask.STATUS_INSTALLED)) {
                            String packageName = downloadTask.getPackageName();
                            if (removedPackageName.equals(packageName)) {
                                downloadTask.onPackageRemoved();
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
