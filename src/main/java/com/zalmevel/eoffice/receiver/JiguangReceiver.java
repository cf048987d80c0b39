/*
 * Handles push broadcasts by their action strings. A received notification has its title, alert
 * text and extra string logged, and a custom message is only logged. An opened notification
 * forwards its extra string to MainActivity in a new task. isAppOnForeground is a separate query
 * over the running processes that onReceive does not call.
 */
package com.zalmevel.eoffice.receiver;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.zalmevel.eoffice.MainActivity;

import java.util.List;

/**
 * 自定义极光推送接收器
 */
public class JiguangReceiver extends BroadcastReceiver {
	private static final String TAG = "JiguangReceiver";

	/**
	 * Fetched on the first broadcast this instance gets and reused after that.
	 */
	private NotificationManager nm;

	@Override
	public void onReceive(Context context, Intent intent) {

		if (nm == null) {
			nm = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
		}

		Bundle bundle = intent.getExtras();
		if ("cn.jpush.android.intent.NOTIFICATION_RECEIVED".equals(intent.getAction())) {
			  Log.e(TAG, "接受到推送下来的通知");
			  receivingNotification(context, bundle);
		} else if ("cn.jpush.android.intent.MESSAGE_RECEIVED".equals(intent.getAction())) {
			  Log.e(TAG, "接受到推送下来的自定义消息");
		} 
		
		// This check is separate from the chain above, so every action except NOTIFICATION_OPENED
		// also reaches the unhandled log, including the two received actions.
		if ("cn.jpush.android.intent.NOTIFICATION_OPENED".equals(intent.getAction())) {
			  Log.e(TAG, "用户点击打开了通知");
			  openNotification(context, bundle);
		} else {
			  Log.e(TAG, "Unhandled intent - " + intent.getAction());
		}
	}

	/**
	 * 接受到推送下来的通知
	 */
	private void receivingNotification(Context context, Bundle bundle) {
		String title = bundle.getString("cn.jpush.android.NOTIFICATION_CONTENT_TITLE");  
		Log.e(TAG, " title : " + title);  
		
		String message = bundle.getString("cn.jpush.android.ALERT");  
		Log.e(TAG, "message : " + message);

		String extras = bundle.getString("cn.jpush.android.EXTRA");  
		Log.e(TAG, "extras : " + extras); 
	}
	
	
	/**
	 * 用户点击打开了通知
	 */
	private void openNotification(Context context, Bundle bundle) {
		String extras = bundle.getString("cn.jpush.android.EXTRA");  
		  // NEW_TASK is needed because a receiver context is not an activity. The action and the
		  // extras key match TouchuanReceiver's, so MainActivity gets the same intent shape from
		  // both receivers.
		  Intent mIntent = new Intent(context,MainActivity.class);
		  mIntent.putExtra("extras", extras);
		  mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
		  mIntent.setAction("1234");
		  context.startActivity(mIntent);
	}
	
	/**
     * 判断本应用是否在前台运行
     */
    public boolean isAppOnForeground(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        String packageName = context.getPackageName();
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        // A null process list is treated as not in the foreground.
        if (appProcesses == null) {
            return false;
        }

        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            // Only an entry named exactly like the package with foreground importance counts, so a
            // process that is merely visible returns false.
            if (appProcess.processName.equals(packageName) && appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return true;
            }
        }
        return false;
    }
	
}
