/*
 * Lets the user draw with a finger, storing each stroke as a path and paint pair in a list used as
 * a stack and mirroring the strokes onto an off-screen bitmap. Down, move and up touch events
 * start, extend and finish a stroke, and the finished stroke is pushed onto the list. The bitmap
 * and its canvas are only created by the first onDraw, so touch-up, undo, clear and saving depend
 * on the view having been drawn once. Undo and clear rebuild the bitmap from the list. The
 * starting strokes come from page 0 of the shared HandSighManager stroke map.
 */
package com.zalmevel.eoffice.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.zalmevel.eoffice.ActivityUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GriffitiView extends View {
	private Paint mPaint;
	private Context mContext;   //上下文
	public Path mPath;  //笔画路径
	// 保存Path路径的集合,用List集合来模拟栈
	public List<DrawPath> mPaintList;
	// 当前的View的宽高
	private int mWidth, mHeight;
	// 画布
	private Canvas mCanvas;
	// 记录当前笔画
	private DrawPath mDrawPath;
	// 画布的画笔
	private Paint mBitmapPaint;
	// 画布的内容
	private Bitmap mBitmap;
	
	private float mX, mY;  //手指滑动位置
	private static final float TOUCH_TOLERANCE = 4;  //识别为滑动最小像素
	private int paintColor;  //画笔颜色
	private int paintSize;  //画笔大小

	public int manyCurIndex;
	//笔锋批注时每页笔画数据
	public Map<Integer, List<DrawPath>> pageDatas = new LinkedHashMap<Integer, List<DrawPath>>();

	// 笔迹数据管理类
	private HandSighManager manager = HandSighManager.getInstance();

	//绘制类
	public class DrawPath {
		public Path path;
		public Paint paint;  
	}
	
	public GriffitiView(Context context) {
		super(context);
		mContext = context;
		init();
	}

	public GriffitiView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		init();
	}

	public GriffitiView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		init();
	}
	
	/**
	 * 初始化各类参数
	 */
	public void init() {

		mPaintList = new ArrayList<DrawPath>();
		pageDatas = manager.getGriffitiDatas();
		// Only page key 0 is loaded, and its strokes are copied into a new list, so strokes added
		// or undone here do not change the list stored in the manager.
		if (pageDatas.get(0) != null) {
			mPaintList.addAll(pageDatas.get(0));
		}
		paintColor = FingerMatrix.colorValue;  //设置画笔颜色
		paintSize = FingerMatrix.penSizeValue;  //设置画笔大小
		mBitmapPaint = new Paint(Paint.DITHER_FLAG);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Both sizes are still zero only before the first draw, so the bitmap is sized once from
		// the laid-out view and every loaded stroke is replayed onto it.
		if (mWidth == 0 && mHeight == 0) {
			mWidth = getWidth();
			mHeight = getHeight();

			mBitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
			mCanvas = new Canvas(mBitmap);
			for (DrawPath drawPath : mPaintList) {
				mCanvas.drawPath(drawPath.path, drawPath.paint);
			}
		}
		// The screen is repainted from the stroke list on every frame, while the bitmap serves
		// redraws and saving.
		if (mPaintList != null) {
			for (DrawPath drawPath : mPaintList) {
				canvas.drawPath(drawPath.path, drawPath.paint);
			}
		}

		if (mPath != null) {
			canvas.drawPath(mPath, mPaint);
		}
	}

	//接收：触摸开始
	private void onTouchStart(float x, float y) {
		// Each stroke gets its own Paint built from FingerMatrix's current values, so later color
		// or size changes do not restyle strokes that are already stored.
		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeJoin(Paint.Join.ROUND);
		mPaint.setStrokeCap(Paint.Cap.ROUND);
		mPaint.setStrokeWidth(FingerMatrix.penSizeValue); // 设置画笔的尺寸
		mPaint.setColor(FingerMatrix.colorValue);

		mPath = new Path();
		mDrawPath = new DrawPath();
		mPath.moveTo(x, y);  //画笔移动至当前点
		mX = x;
		mY = y;
	}


	//接收：触摸移动中
	private void onTouchMove(float x, float y) {
		float dx = Math.abs(x - mX);
		float dy = Math.abs(y - mY);
		// Example: from the last point (10,10), a move to (12,13) gives dx 2 and dy 3, both under
		// 4, so it is ignored and the anchor stays put; a later move to (15,10) gives dx 5 and
		// adds a segment.
		if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {  //划出像素要超过指定像素，否则不认为是移动
			// The previous point becomes the control point and the midpoint becomes the end point,
			// which smooths the line through the sampled points.
			mPath.quadTo(mX, mY, (x + mX) / 2, (y + mY) / 2);
			mX = x;
			mY = y;
		}
	}

	//接收：触摸结束
	private void onTouchUp(float x, float y) {
		// A tap with no accepted move leaves the path holding only its moveTo, so it counts as
		// empty and is not stored.
		mCanvas.drawPath(mPath, mPaint);
		if (!mPath.isEmpty()) {
			mDrawPath.paint = mPaint;
			mDrawPath.path = mPath;
			savePath(mDrawPath);
		}
		// Without this reset, onDraw would paint the finished stroke a second time on top of its
		// stored copy.
		mPath = null; // 重新置空
	}


	//保存笔迹
	private void savePath(DrawPath dp) {
		mPaintList.add(dp);
	}


	//删除最近一次笔迹
	private void deletePath() {
		// Expects a non-empty list; both callers check the size first.
		mPaintList.remove(mPaintList.size() - 1);
	}


	//擦除所有笔迹
	public void emptyAll() {
		if (mPaintList != null && mPaintList.size() > 0) {
			mPaintList.clear();
			redrawOnBitmap();
		}
	}


	//设置画笔颜色
	public void setPaintColor(int color) {
		paintColor = color;
	}


	//设置画笔大小
	public void setPaintSize(int size) {
		paintSize = size;
	}


	//撤销上一步操作
	public void revocation() {
		if (mPaintList != null && mPaintList.size() > 0) {
			deletePath();
			redrawOnBitmap();
		}
	}

	//重画
	private void redrawOnBitmap() {
		// Sized from the dimensions taken at first draw; swapping in a new bitmap wipes the old
		// pixels before the remaining strokes are replayed.
		mBitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
		mCanvas.setBitmap(mBitmap); // 重新设置画布，相当于清空画布
		// 清空后画布重绘view
		for (DrawPath drawPath : mPaintList) {
			mCanvas.drawPath(drawPath.path, drawPath.paint);
		}
		invalidate();
	}

	//返回存储笔迹的bitmap
	public Bitmap getbitmap() {
		return mBitmap;
	}

	//存储笔迹bitmap到本地path
	public File savePicture(String path, String fileName) {
		// A non-empty path is appended to the root path as given, so it must carry its own
		// separators.
		String mFile = ActivityUtil.getDeviceRootPath();
		if (path == null || "".equals(path)) {
			mFile += "/image/";
		} else {
			mFile += path;
		}
		if (fileName == null || "".equals(fileName)) {
			fileName = "handwrite";
		}
		File tmpFile = new File(mFile);
		if (!tmpFile.exists()) {
			tmpFile.mkdirs();
		}
		File saveFile = new File(mFile, fileName+".png");
		// The stream is closed on every path, a failed drawing or compression included.
		try (FileOutputStream stream = new FileOutputStream(saveFile)) {
			// RGB_565 has no alpha channel, so the white fill gives the transparent background a
			// solid color before the strokes are copied over it.
			Bitmap bmpBgWhite = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.RGB_565);
			Canvas canvas = new Canvas(bmpBgWhite);
			canvas.drawColor(Color.WHITE);
			canvas.drawBitmap(mBitmap, 0, 0, null);
			// Example: a 1000x800 view is saved as a 650x520 image.
			Bitmap nbmp2 = zoomBitmap(bmpBgWhite, 0.65f);
			nbmp2.compress(Bitmap.CompressFormat.PNG, 100, stream);
			stream.flush();
			bmpBgWhite.recycle();
			return saveFile;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// Reached after any failure in opening, drawing, compressing or flushing.
		return null;
	}



	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		// Actions other than down, move and up are ignored, but true is still returned so the view
		// keeps receiving the gesture.
		switch (event.getAction())
		{
		case MotionEvent.ACTION_DOWN:
			onTouchStart(x, y);
			invalidate();
			break;
		case MotionEvent.ACTION_MOVE:
			onTouchMove(x, y);
			invalidate();
			break;
		case MotionEvent.ACTION_UP:
			onTouchUp(x, y);
			invalidate();
			break;
		}
		return true;
	}
	


	/**
	 * 按比例缩放
	 * @param bitmap
	 * @param s
	 * @return
	 */
	public static Bitmap zoomBitmap(Bitmap bitmap, float s) {
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		Matrix matrix = new Matrix();
		matrix.postScale(s, s); // 长和宽放大缩小的比例
		// The matrix scales the whole source region, and the filter flag smooths the resampled
		// pixels.
		Bitmap newbmp = Bitmap.createBitmap(bitmap, 0, 0, w, h, matrix, true);
		return newbmp;
	}

	public List<DrawPath> getmPaintList() {
		return mPaintList;
	}

	public void setmPaintList(List<DrawPath> mPaintList) {
		// The new list is used from the next draw, but the bitmap is only rebuilt from it on undo
		// or clear.
		this.mPaintList = mPaintList;
	}
	
	public boolean hasStrokes(){
		return !mPaintList.isEmpty();
	}

}
