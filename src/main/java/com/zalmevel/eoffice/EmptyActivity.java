/*
 * Routes a launch: if the app already has a task with real content, MainActivity is started, and
 * otherwise WelcomeActivity starts in a new task. The choice comes from isRunning, which scans the
 * running tasks the system reports.
 */
package com.zalmevel.eoffice;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;

import java.util.List;

public class EmptyActivity extends Activity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean isRunning = isRunning(this);
        if (isRunning) {
            Intent mIntent = new Intent(this, MainActivity.class);
            mIntent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            startActivity(mIntent);
        } else {
            Log.e("push", "启动service-WelcomeActivity");
            Intent loginIntent = new Intent(this, WelcomeActivity.class);
            // FLAG_ACTIVITY_NEW_TASK lets WelcomeActivity start as the root of its own task.
            loginIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(loginIntent);
        }
    }

    /**
     * True when any task's top activity belongs to this package, not counting a task that holds
     * this activity alone. Any exception gives false, which leads to WelcomeActivity.
     */
    private boolean isRunning(Context context) {
        boolean isAppRunning = false;
        try {
            String MY_PKG_NAME = context.getPackageName();
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            // Integer.MAX_VALUE asks for as many running tasks as the system will report, not only
            // the most recent one.
            List<ActivityManager.RunningTaskInfo> runningTaskInfos = am.getRunningTasks(Integer.MAX_VALUE);
            for (ActivityManager.RunningTaskInfo info : runningTaskInfos) {
                if (MY_PKG_NAME.equals(info.topActivity.getPackageName())
                        && (info.numActivities > 1 || !EmptyActivity.class.getName().equals(info.topActivity.getClassName()))) {
                    isAppRunning = true;
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isAppRunning;
    }
}
