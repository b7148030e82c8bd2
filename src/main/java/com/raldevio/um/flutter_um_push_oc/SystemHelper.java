/*
 * Static helpers over PackageManager and ActivityManager: checking whether a package is installed,
 * telling whether the app's own process is in the foreground, and moving the app's task to the
 * front. setTopApp uses isRunningForeground as its guard, and the plugin's click handler calls
 * both.
 */
package com.raldevio.um.flutter_um_push_oc;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.Iterator;
import java.util.List;

public class SystemHelper {
    /**
     * pkgName must be non-null; a blank name after trimming returns false without a lookup,
     * otherwise the installed packages are scanned for an exact name match.
     */
    public static boolean appIsExist(Context context,String pkgName){
        if(!"".equals(pkgName.trim())){
            PackageManager packageManager = context.getPackageManager();
            List<PackageInfo> pinfo = packageManager.getInstalledPackages(PackageManager.GET_UNINSTALLED_PACKAGES);//获取所有已安装程序的包信息
            for ( int j = 0; j < pinfo.size(); j++ ) {
                if (pinfo.get(j).packageName.equals(pkgName)) {
                    return true;
                }
            }
            return false;
        }
        else
            return false;
    }

    public static void setTopApp(Context context) {
        //如果app不在前台，则将其任务移到前台
        if (!isRunningForeground(context)) {
            // Get the Activity Manager
            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            // Looks at no more than 100 running tasks.
            List<ActivityManager.RunningTaskInfo> taskList = manager.getRunningTasks(100);

            ActivityManager.RunningTaskInfo runningTaskInfo = null;
            Iterator<ActivityManager.RunningTaskInfo> i = taskList.iterator();
            while( i.hasNext()) {
                runningTaskInfo = i.next();

                // The first task whose top activity belongs to this app's package is brought to
                // the front, and the break stops the loop there.
                if(runningTaskInfo.topActivity.getPackageName().equals(context.getPackageName())) {
                    // Move the task to the top using the ID found before
                    manager.moveTaskToFront(runningTaskInfo.id, 0);
                    break;
                }
            }
        }
    }


    /**
     * Returns true only if some running process has foreground importance and the same process
     * name as this app; for example, the app's own process with background importance gives false.
     */
    public static boolean isRunningForeground(Context context)
    {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses)
        {
            if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                    && appProcess.processName.equals(context.getApplicationInfo().processName))
            {
                return true;
            }
        }
        return false;
    }


}
