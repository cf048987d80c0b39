/*
 * A started service that, on its matching action, opens MainActivity when a task topped by this
 * package exists and WelcomeActivity otherwise. It keeps the first non-empty scope id it receives
 * and returns START_STICKY so the system restarts it. It also holds a handler that turns message 1
 * into a broadcast.
 */
package com.zalmevel.eoffice.service;

import android.app.ActivityManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.zalmevel.eoffice.WelcomeActivity;
import com.zalmevel.eoffice.util.StringUtil;

import java.util.List;

public class NotifyingService extends Service {  
	
	private final int Syn_Cal_Msg = 1001;
	private String scuduleScopeId;
  
    public NotifyingService() {  
    }  
  
    @Override  
    public IBinder onBind(Intent arg0) {  
        return null;  
    }  
	  
	/**
	 * Created without a Looper argument, it binds to the looper of the thread that builds the
	 * service. Message 1 sends the broadcast, and every message then gets the default dispatch.
	 */
	private final Handler mHandler = new Handler() {
		
		@Override
		public void dispatchMessage(Message msg) {
			if(msg.what != 1000){
			  if (msg.what == 1) {
				Intent intent = new Intent("com.ecology.view.organization");
				sendBroadcast(intent);
			   }
			}
			super.dispatchMessage(msg);
		}
	};
    
    //检测本应用是否位于某个任务的顶部
	private boolean isRunning(Context context) {
		 try
	        {
	            String packName = context.getPackageName();
	            // Any exception, such as one from a null topActivity, ends in false.
	            List<ActivityManager.RunningTaskInfo> tasksInfo = ((ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE)).getRunningTasks(Integer.MAX_VALUE);
	            for (ActivityManager.RunningTaskInfo info : tasksInfo) {

	                if (packName.equals(info.topActivity.getPackageName()))
	                    return true;
	            }
	        }
	        catch (Exception e)
	        {
	        	e.printStackTrace();
	        	return false;
	        }
	        return false;
		
	}
    
    @Override
	public void onCreate() {
		super.onCreate();
	}
    
    @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.e("push", "启动service");
		try {
    		// Once set, the id is kept across later starts even if they carry a different one.
    		if(StringUtil.isEmpty(scuduleScopeId)){
    			scuduleScopeId = intent.getStringExtra("scuduleScopeId");
    		}
			if(intent!=null&&"com.zalmevel.eoffice.service.NotifyingService".equals(intent.getAction())){
			    if(isRunning(this)){
			    	Log.e("push","启动service-Mainactivity");
					Intent intent1 = new Intent(); 
					// The MainActivity component name is built from the package name, so the class
					// must sit at that package root. NEW_TASK is needed because a service has no
					// activity task of its own.
					intent1.setComponent(new ComponentName(getPackageName(),getPackageName()+".MainActivity")); 
					intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);  
				    startActivity(intent1);
				}else{
					Log.e("push","启动service-WelcomeActivity");
					Intent intent1 = new Intent(NotifyingService.this, WelcomeActivity.class);
				    intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  
				    startActivity(intent1);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The system recreates the service after a kill and passes a null intent.
		return START_STICKY;
	}
}
