/*
 * Loads a bitmap for a view through three levels: a soft-reference memory cache keyed by url, a
 * file in the device photo folder named from photoId, and finally a download run through
 * ThreadPoolUtils. Each level that yields a bitmap fills the memory cache and reports through
 * ImageCallBack. Failed files are deleted so the next call tries again. The shared singleton keeps
 * the context of its first caller.
 */
package com.zalmevel.eoffice.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ProgressBar;

import com.zalmevel.eoffice.ActivityUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.SoftReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * 异步Bitmap加载器
 */
public class AsyncBitmapLoader {
	//图片缓存
	private Map<String, SoftReference<Bitmap>> imageCache = null;
	/**程序上下文*/
	private Context context;
	private static AsyncBitmapLoader instance;
	
	private AsyncBitmapLoader(Context context)
	{
		this.context = context;
		imageCache = Collections.synchronizedMap(new HashMap<String, SoftReference<Bitmap>>());
	}
	
	public static AsyncBitmapLoader getInstance(Context context)
	{
		// Once the instance exists, the contexts passed by later callers are ignored.
		if (instance == null) {
			instance = new AsyncBitmapLoader(context);
		}
		return instance;
	}
	
	/**
	 * 加载图片
	 * @param url 缓存索引
	 * @param photoId 照片id
	 * @param imageView 图片控件
	 * @param progressBar 加载进度条
	 * @param imageCallBack 加载完成回调接口
	 */
	public void loadBitmap(final String url, final String photoId, final View imageView, final ProgressBar progressBar, ImageCallBack imageCallBack) {
		if (imageCache != null && imageCache.containsKey(url)) {//如果缓存中有，取出来，并回调
			SoftReference<Bitmap> softReference = imageCache.get(url);
			// The cache holds soft references, so the bitmap can be gone after memory pressure. In
			// that case the entry is dropped and the disk lookup runs.
			Bitmap bitmap = softReference.get();
			if (bitmap != null) {
				if (imageCallBack != null) {
					imageCallBack.imageLoad(bitmap, imageView, progressBar);
				}
				return;
			} else {//如果为空，删除缓存
				imageCache.remove(url);
			}
		}
		//缓存中没有，到本地文件里找，找到回调
		File file_dir = new File(getFilePath());
		// Disk files are named by photoId while the memory cache uses url; for example, photoId 42
		// gives blog_42.jpg.
		final String fileName = "blog_"+photoId+".jpg";
		if(file_dir.exists()){
			File file = new File(file_dir,fileName);
			if (file.exists()) {
				try {
					Bitmap bitmap = Bimp.revitionImageSize(file.getAbsolutePath());
					
					if (bitmap != null) {
						// imageCache is synchronized, as it is written here and from pool threads
						// in MyRunnable.
						imageCache.put(url, new SoftReference<Bitmap>(bitmap));
						if (imageCallBack != null) {
							imageCallBack.imageLoad(bitmap, imageView, progressBar);
						}
						return;
					} else {//图片损坏，删除
						if(file.isFile()) file.delete();
					}
				} catch (IOException e) {
					if(file.isFile()) file.delete();
				}
			}
		}
		//没有本地缓存，异步加载
		if (progressBar != null) {
			// The bar is only shown here, and hiding it is left to the callback implementation.
			progressBar.setVisibility(View.VISIBLE);
		}
		// Callbacks from this path run on the thread that executes MyRunnable, not on the caller's
		// thread.
		ThreadPoolUtils.execute(new MyRunnable(context, url, fileName, imageView, progressBar, imageCallBack));
		
		
	}
	
	//下载图片并保存到本地的任务
	private class MyRunnable implements Runnable
	{
		private Context context;
		private String fileName;
		private String url;
		private ImageCallBack imageCallBack;
		private ProgressBar progressBar;
		private View imageView;
		
		public MyRunnable(Context context, String url, String fileName, View imageView ,ProgressBar progressBar, ImageCallBack imageCallBack)
		{
			this.context = context;
			this.fileName = fileName;
			this.url = url;
			this.imageView = imageView;
			this.progressBar = progressBar;
			this.imageCallBack = imageCallBack;
		}
		
		@Override
		public void run() 
		{
			InputStream is = null;
			try {
				File file = null;
				try {
					// The folder may not exist yet on the first download.
					File file_dir = new File(getFilePath());
					if(!file_dir.exists()){
						file_dir.mkdirs();
					}
					file = new File(file_dir,fileName);
					is = ApacheUtility.GetImageByUrl(url);
					
					// A null stream counts as a failed download: any old file of that name is
					// deleted and the error callback runs.
					if(is!=null){
						// Closed before decoding so the whole image is on disk when Bimp reads it,
						// and closed as well when the copy fails.
						try (OutputStream os = new FileOutputStream(file)) {
							int bytesRead = 0;
							byte[] buffer = new byte[4096];
							while ((bytesRead = is.read(buffer, 0, 4096)) != -1) {
								os.write(buffer, 0, bytesRead);
							}
						}
						//图片无法解码，删除并回调错误
						Bitmap bitmap = Bimp.revitionImageSize(file.getAbsolutePath());
						if (bitmap == null) {
							if(file.isFile()) file.delete();
							if (imageCallBack != null) {
								imageCallBack.imageLoadError(imageView, progressBar);
							}
							return;
						}
						//保存，回调
						imageCache.put(url, new SoftReference<Bitmap>(bitmap));
						if (imageCallBack != null) {
							imageCallBack.imageLoad(bitmap, imageView, progressBar);
						}
					}else{
						if(file.isFile()) file.delete();
						if (imageCallBack != null) {
							imageCallBack.imageLoadError(imageView, progressBar);
						}
					}
				} catch (Exception e) {
					// file is still null when the failure happens before it is assigned, hence the
					// check.
					if(file!=null&&file.isFile()) file.delete();
					if (imageCallBack != null) {
						imageCallBack.imageLoadError(imageView, progressBar);
					}
				}
			} finally {
				try {
					// The input stream is closed here on every path, including the early return
					// after a failed decode.
					if(is!=null){
						is.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
	};
	
	/**
	 * 获取文件存放路径
	 * @return 路径
	 */
	@SuppressLint("SdCardPath")
	private String getFilePath(){
		// Both the disk lookup and the download call this, so files written by MyRunnable are
		// found by later loadBitmap calls.
		String file_dic = ActivityUtil.getDeviceRootPath()+"/photo";
		return file_dic;
	}
	
	/**
	 * 加载图片完成后的回调接口
	 */
	public interface ImageCallBack {
		
		/**
		 * Receives the decoded bitmap along with the same view and progress bar that were passed
		 * to loadBitmap.
		 */
		void imageLoad(Bitmap bitmap, View imageView, ProgressBar progressBar);
		
		/**
		 * Called when the download, copy or decode fails. It is not called when a disk file fails
		 * to decode, since that path falls through to a download.
		 */
		void imageLoadError(View imageView, ProgressBar progressBar);
	}

}
