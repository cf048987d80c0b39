/*
 * When its broadcast arrives, it lowers the shared badge counter, pushes that count to the
 * launcher badge provider, and opens MainActivity with the intent's extras string, the same way
 * JiguangReceiver opens a notification.
 */
package com.zalmevel.eoffice.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.zalmevel.eoffice.MainActivity;

public class TouchuanReceiver extends BroadcastReceiver {
	public static int num = 0;
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.e("push1", "我被点击啦！！！ ");
		// The counter only drops while it is above 1: 3 becomes 2, but 1 and 0 stay as they are.
		if(num>1){
			num--;
		}
		Bundle bundle= new Bundle();  
		bundle.putString("package", "com.zalmevel.eoffice");//包名  
		bundle.putString("class", "com.zalmevel.eoffice.WelcomeActivity");//activity的全路径名  
		bundle.putInt("badgenumber",num);//显示消息的个数  
		context.getContentResolver().call(Uri.parse("content://com.huawei.android.launcher.settings/badge/"), "change_badge",  
		                null, bundle);
		String extras = intent.getStringExtra("extras");  
		
		  Intent mIntent = new Intent(context,MainActivity.class);
		  mIntent.putExtra("extras", extras);
		  mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
		  mIntent.setAction("1234");
		  context.startActivity(mIntent);
	}

}
