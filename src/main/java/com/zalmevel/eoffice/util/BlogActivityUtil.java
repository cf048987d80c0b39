/*
 * Tracks open picture-selection activities in a shared list so they can all be finished together.
 */
package com.zalmevel.eoffice.util;

import android.app.Activity;

import com.zalmevel.eoffice.SelectPictureActivity;
import com.zalmevel.eoffice.SelectPictureBucketActivity;

import java.util.LinkedList;

/**
 * Activity退出和关闭
 */
public class BlogActivityUtil {
	
	/**所有的Activity*/
	private static LinkedList<Activity> activitys;
	/**实例*/
	private static BlogActivityUtil instance = null;
	
	private BlogActivityUtil(){}
	
	public static BlogActivityUtil getInstance(){
		if(instance == null){
			instance = new BlogActivityUtil();
			activitys = new LinkedList<Activity>();
		}
		return instance;
	}
	
	/**
	 * 添加选择图片相关的Activity
	 */
	public void addActivity(Activity activity){
		// Other activity types are ignored. If the same activity is added twice, it is finished
		// once, since finish is skipped once it is already finishing.
		if(activity instanceof SelectPictureActivity|| activity instanceof SelectPictureBucketActivity){
			activitys.add(activity);
		}
	}
	
	/**
	 * 关闭所有已添加的Activity
	 */
	public void closeActivity(){
		while (activitys.size() != 0) {
			// Removes from the head, so activities finish in the order they were added and the
			// list ends empty.
			Activity acy = activitys.poll();
			if(!acy.isFinishing()){
				acy.finish();
			}
		}
	}
	
}
