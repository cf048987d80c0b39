/*
 * Runs a handwriting screen with two modes of three pages each, and iswritingflag picks the one
 * the buttons act on. In graffiti mode, graffitiView keeps free-hand strokes as DrawPath lists. In
 * whiteboard mode, showView and fingerView share a list of handwritten bitmaps. Each view holds
 * its open page in a live list and the other pages in a page map keyed 0 to 2, and the arrow
 * buttons move lists between the two. Page data and the last mode go to the HandSighManager
 * singleton as the screen finishes, and onCreate reads showView's pages back from it. Save crops
 * the non-empty pages, stacks them into one image under the device root's image folder and reports
 * RESULT_OK when a file comes back.
 */
package com.zalmevel.eoffice;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.zalmevel.eoffice.util.Action;
import com.zalmevel.eoffice.util.DrawPath;
import com.zalmevel.eoffice.util.FingerMatrix;
import com.zalmevel.eoffice.util.FingerShowView;
import com.zalmevel.eoffice.util.FingerView;
import com.zalmevel.eoffice.util.GriffitiView;
import com.zalmevel.eoffice.util.HandSighManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

public class HandWritingActivity extends BaseActivity {
    Intent mIntent = null;
    /* 触屏View */
    public FingerView fingerView = null;
    public FingerShowView showView;
    /**
     * Starts false on every new instance and only the save click sets it, so back and cancel exits
     * still hand the pages over in finish().
     */
    private boolean hasDataPutToSignManager;
    public static final int HandWriting_CODE = 100;
    /**
     * Whiteboard content of the open page, passed to showView and fingerView through
     * setDataBitmaps. Undo drops its last element, jumpTonextWrap appends a blank strip and
     * clearScreen empties it. onCreate seeds it from page 0 of the manager's data.
     */
    private List<Bitmap> bitmaps = new ArrayList<Bitmap>();
    private RadioGroup PaintColorGroup, paintSizeGroup;

    private LinearLayout  layoutPaintSize,layoutPaintCorlor;

    /**
     * Holds the last blank strip made by jumpTonextWrap, which is also added to bitmaps.
     */
    private Bitmap mBitmap;
    /**
     * Written only by saveSingleGraffiti. The other save methods declare a local of the same name
     * that hides this field.
     */
    private String savePath;

    /**
     * Output path of the last single-page graffiti save. saveThePicture writes to it, so that
     * method needs saveSingleGraffiti to have run first.
     */
    private String fileimagpath;
    /**
     * Scratch image for the composed output. Each save method overwrites it and recycles it once
     * the bytes are written.
     */
    private Bitmap savebitmap;

    /**
     * True selects graffitiView and the graffiti palette, false selects the showView whiteboard.
     * Every switch copies the value into sighHandManager, and initView reads it back from there,
     * so the next launch sees the last mode.
     */
    public boolean iswritingflag = false;// 书写模式
    private TextView btnSave;
    public TextView btnBack;
    /* 涂鸦Views */
    public GriffitiView graffitiView = null;
    private View writingPalette, graffitiPalette;

    private DisplayMetrics dm;
    private TextView paintSize, paintColor, paintUndo, paintNextWrap,
            paintClear, paintWriting, paintWhiteBoard;
    private int currentColor = Color.BLACK;
    private int currentSize = 1;
    private int currentPaintTool = 0;
    private Action curAction = null;
    private boolean eraserFlag = false;
    /**
     * Singleton that outlives this activity. It carries the page maps, the mode flag and the pen
     * colour between launches.
     */
    private HandSighManager sighHandManager = HandSighManager.getInstance();
    private int screenWidth;
    private int screenHeight;
    /**
     * Size of the cropped single-page graffiti, set by saveSingleGraffiti and then used as the
     * target of its scale step.
     */
    private int paintWidth,paintHeight;

    private ToggleButton eraserButton;
    private ToggleButton paintWritingorGraffiti;
    private String themeColor;
    /**
     * 是否是深色背景
     */
    boolean isDarkBackground;
    private RelativeLayout head_layout;
    private TextView title;
    private ImageView toleft,toright;

    /**
     * Only preferences is read. Its "pen_size_color" file keeps the checked radio ids and the
     * matching 0 to 5 indexes.
     */
    private SharedPreferences preferences,colorpreferences,sizepreferences;
    public List<DrawPath> mPathList;

    /**
     * Eraser toggle. Checking it sets the shared stroke colour to white, so new strokes are drawn
     * in white. Unchecking it restores the colour from the stored "select_color" index through
     * setTouchColor. Any colour chosen in the radio group while the eraser is on replaces the
     * white.
     */
    private CompoundButton.OnCheckedChangeListener toggleChangeListener = new CompoundButton.OnCheckedChangeListener() {
        public void onCheckedChanged(CompoundButton buttonView,
                                     boolean isChecked) {
            int id = buttonView.getId();
            if (id == R.id.paint_eraser) {
                if (isChecked) {
                    // 橡皮擦
                    graffitiView.hasStrokes();
                    if (graffitiView != null) {
                        FingerMatrix.colorValue = Color.WHITE;
                    }
                } else {
                    setTouchColor();
                }
            }
        }

    };

    @Override
    @RequiresApi(api = Build.VERSION_CODES.M)
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.handwriting);
        // An absent or unparseable themeColor makes Color.parseColor throw. The empty catch then
        // leaves the status bar and header at their layout colours, and isDarkBackground is
        // already false by that point.
        Intent intent = getIntent();
        if (intent != null) {
            try {
                themeColor = intent.getStringExtra("themeColor");
                if ("#000000".equals(themeColor)) {
                    // 深色为背景色
                    isDarkBackground = true;
                } else {
                    // 浅色为背景色
                    isDarkBackground = false;
                }
                int theme = Color.parseColor(themeColor);
                setStatusBarColorBg(theme);
                head_layout = this
                        .findViewById(R.id.head_layout);
                head_layout.setBackgroundColor(theme);
            } catch (Exception e) {
            }
        }
        // Must run after isDarkBackground is known. Checking the saved radio ids inside it also
        // pushes the stored pen colour and size into FingerMatrix and fingerView.
        findViewById();
        // Reads the "handbitmaps" list when the bundle has one. onSaveInstanceState below adds
        // nothing beyond the superclass state.
        if(savedInstanceState!=null){
            ArrayList<Bitmap> bitmapList = savedInstanceState.getParcelableArrayList("handbitmaps");
            showView.setBitmaps(bitmapList);
        }
        //恢复之前笔记
        if (null != showView) {
            // showView takes the manager's page map object itself, not a copy, so page switches
            // here change the manager's map too. Only page 0 is copied into bitmaps as the open
            // page.
            if (sighHandManager.getMangPageDatas() != null) {
                showView.pageDatas = sighHandManager.getMangPageDatas();
                if (sighHandManager.getMangPageDatas().get(0)!=null){
                    bitmaps.addAll(sighHandManager.getMangPageDatas().get(0));
                }
            }
            showView.setDataBitmaps(bitmaps);
        }

        // initView attaches the listeners that the performClick below relies on. That click runs
        // the paint_writing branch, which sets iswritingflag to true whatever mode initView
        // restored from the manager.
        initView();
        //默认是书写模式
        paintWriting.performClick();
        paintNextWrap.setVisibility(View.GONE);
        eraserButton.setVisibility(View.VISIBLE);
    }

    /**
     * Binds the views and applies the light-theme text colours. preferences and fingerView are
     * assigned before the radio groups are checked. check() fires groupOnChangeListener when it
     * changes the selection, and that listener writes to both. With nothing stored, the defaults
     * are color_1 (red) and size_4 (pen size 17).
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    private void findViewById() {
        showView = findViewById(R.id.showview);
        fingerView = findViewById(R.id.fingerView);
        // Gives fingerView a direct link to the view that shows the handwritten bitmaps.
        fingerView.showView = showView;
        writingPalette = findViewById(R.id.palette_writing);
        graffitiPalette = findViewById(R.id.palette_graffiti);
        graffitiView = findViewById(R.id.graffitiView);
        eraserButton = findViewById(R.id.paint_eraser);
        title = findViewById(R.id.title);
        if (!isDarkBackground) {
            title.setTextColor(Color.parseColor("#000000"));
        }

        btnSave = this.findViewById(R.id.save);
        btnBack = this.findViewById(R.id.back);

        if (!isDarkBackground) {
            btnBack.setTextColor(Color.parseColor("#000000"));
            btnBack.setCompoundDrawablesWithIntrinsicBounds(getResources()
                    .getDrawable(R.drawable.wexin_back2, null), null, null,
                    null);
        }

        paintSize = findViewById(R.id.paint_size);
        paintColor = findViewById(R.id.paint_color);
        paintUndo = findViewById(R.id.paint_undo);
        paintClear = findViewById(R.id.paint_clear);
        paintNextWrap = findViewById(R.id.paint_nextwrap);

        preferences = getSharedPreferences("pen_size_color",
                Context.MODE_PRIVATE);
        preferences.edit();

        PaintColorGroup = findViewById(R.id.select_pen_color);
        int checkid = preferences.getInt("select_color_btn",
                R.id.color_1);
        // The listener is attached before check(), so restoring the saved id applies its colour
        // straight away.
        PaintColorGroup.setOnCheckedChangeListener(groupOnChangeListener);
        PaintColorGroup
                .check(checkid);
        PaintColorGroup.setFocusable(true);
        paintSizeGroup = findViewById(R.id.select_pen_size);
        paintSizeGroup
                .setOnCheckedChangeListener(groupOnChangeListener);
        paintSizeGroup.check(preferences.getInt("select_btn_size", R.id.size_4));
        layoutPaintSize = findViewById(R.id.pen_size);

        layoutPaintCorlor = findViewById(R.id.pen_color);

        paintWriting=findViewById(R.id.paint_writing);
        paintWhiteBoard=findViewById(R.id.paint_writeboard);
    }

    /**
     * Refreshes the arrow icons and the "n/3" title from the active view's manyCurIndex. Left is
     * enabled when the index is above 0, and right is enabled when it is below 2. Example: index 0
     * shows left_undo, right_do and "1/3". The whiteboard branch uses the dark-background icons
     * whatever isDarkBackground is.
     */
    public void updateTopArror() {
        if (iswritingflag) {
            if (graffitiView.manyCurIndex>0) {
                if (isDarkBackground) {
                    toleft.setImageResource(R.drawable.left_do);
                } else {
                    toleft.setImageResource(R.drawable.left_do2);
                }
            } else {
                if (isDarkBackground) {
                    toleft.setImageResource(R.drawable.left_undo);
                } else {
                    toleft.setImageResource(R.drawable.left_undo2);
                }
            }
            if (graffitiView.manyCurIndex<2) {
                if (isDarkBackground) {
                    toright.setImageResource(R.drawable.right_do);
                } else {
                    toright.setImageResource(R.drawable.right_do2);
                }
            } else {
                if (isDarkBackground) {
                    toright.setImageResource(R.drawable.right_undo);
                } else {
                    toright.setImageResource(R.drawable.right_undo2);
                }
            }
            title.setText((graffitiView.manyCurIndex + 1) + "/3");
        }else{
            if (showView.manyCurIndex>0) {
                toleft.setImageResource(R.drawable.left_do);
            } else {
                toleft.setImageResource(R.drawable.left_undo);
            }
            if (showView.manyCurIndex<2) {
                toright.setImageResource(R.drawable.right_do);
            } else {
                toright.setImageResource(R.drawable.right_undo);
            }
            title.setText((showView.manyCurIndex + 1) + "/3");
        }
    }
    /**
     * Wires the page arrows, touch listeners and buttons, and restores graffiti mode when the
     * manager's last mode was writing and it holds data. The mode is then copied back into the
     * manager.
     */
    private void initView() {
        toleft = findViewById(R.id.toleft);
        toright = findViewById(R.id.toright);

        if (isDarkBackground) {
            toleft.setImageResource(R.drawable.left_do);
            toright.setImageResource(R.drawable.right_do);
            btnSave.setTextColor(Color.parseColor("#FFFFFF"));
        } else {
            toleft.setImageResource(R.drawable.left_do2);
            toright.setImageResource(R.drawable.right_do2);
            btnSave.setTextColor(Color.parseColor("#000000"));
            // getDrawable(int, Theme) exists from API 21, hence the version check.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                btnSave.setCompoundDrawablesWithIntrinsicBounds(null, null,
                        getResources().getDrawable(R.drawable.sure_bg2, null),
                        null);
            }
        }

        //上一页
        toleft.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                if (iswritingflag) {
                    if (graffitiView.manyCurIndex>0) {
                        //保存当前的数据
                        List<GriffitiView.DrawPath> currData = graffitiView.pageDatas.get(graffitiView.manyCurIndex);
                        if(currData==null){
                            currData=new ArrayList<GriffitiView.DrawPath>();
                        }
                        currData.clear();
                        currData.addAll(graffitiView.mPaintList);
                        graffitiView.pageDatas.put(graffitiView.manyCurIndex, currData);
                        //初始化数据
                        graffitiView.mPaintList.clear();
                        //将上一页的数据加载到view上
                        List<GriffitiView.DrawPath> preData = graffitiView.pageDatas.get(--graffitiView.manyCurIndex);
                        if (preData!=null){
                            graffitiView.mPaintList.addAll(preData);
                        }
                        graffitiView.invalidate();
                    }
                }else {
                    if (showView.manyCurIndex > 0) {
                        // stopDraw stays true while showView.bitmaps is emptied and refilled, and
                        // is released afterwards. isClickToBack is set only on this backward move.
                        showView.stopDraw=true;
                        //将当前笔迹添加到当前下标的数据
                        List<Bitmap> currData = showView.pageDatas.get(showView.manyCurIndex);
                        if(currData==null){
                            currData=new ArrayList<Bitmap>();
                        }
                        currData.clear();
                        currData.addAll(showView.bitmaps);
                        showView.pageDatas.put(showView.manyCurIndex, currData);
                        //初始化数据
                        showView.bitmaps.clear();
                        //将上一页的数据加载到view上
                        List<Bitmap> preData = showView.pageDatas.get(--showView.manyCurIndex);
                        if (preData!=null&&!preData.isEmpty()){
                            showView.bitmaps.addAll(preData);
                        }
                        showView.stopDraw=false;
                        showView.isClickToBack = true;
                    }
                }
                updateTopArror();
            }
        });
        //下一页
        toright.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (iswritingflag) {
                    if (graffitiView.manyCurIndex<2) {
                        //保存当前的数据
                        List<GriffitiView.DrawPath> currData = graffitiView.pageDatas.get(graffitiView.manyCurIndex);
                        if(currData==null){
                            currData=new ArrayList<GriffitiView.DrawPath>();
                        }
                        currData.clear();
                        currData.addAll(graffitiView.mPaintList);
                        graffitiView.pageDatas.put(graffitiView.manyCurIndex, currData);
                        //初始化数据
                        graffitiView.mPaintList.clear();
                        //将下一页的数据加载到view上
                        List<GriffitiView.DrawPath> preData = graffitiView.pageDatas.get(++graffitiView.manyCurIndex);
                        if (preData!=null){
                            graffitiView.mPaintList.addAll(preData);
                        }
                        graffitiView.invalidate();
                    }
                }else {
                    if (showView.manyCurIndex < 2) {
                        showView.stopDraw=true;
                        //将当前笔迹添加到当前下标的数据
                        List<Bitmap> currData = showView.pageDatas.get(showView.manyCurIndex);
                        if(currData==null){
                            currData=new ArrayList<Bitmap>();
                        }
                        currData.clear();
                        currData.addAll(showView.bitmaps);
                        showView.pageDatas.put(showView.manyCurIndex, currData);
                        //初始化数据
                        showView.bitmaps.clear();
                        //将下一页的数据加载到view上
                        List<Bitmap> preData = showView.pageDatas.get(++showView.manyCurIndex);
                        if (preData!=null){
                            showView.bitmaps.addAll(preData);
                        }
                        showView.stopDraw=false;
                    }
                }
                updateTopArror();
            }
        });
        // screenWidth sets how wide jumpTonextWrap makes its blank strips.
        dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;

        showView.setDataBitmaps(bitmaps);
        fingerView.setDataBitmaps(bitmaps);
        // Touching a canvas closes any open size or colour popup. Returning false lets the view
        // still handle the touch for drawing.
        graffitiView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (layoutPaintSize.isShown()) {
                    layoutPaintSize.setVisibility(View.GONE);
                }
                if (layoutPaintCorlor.isShown()) {
                    layoutPaintCorlor.setVisibility(View.GONE);
                }
                return false;
            }
        });
        fingerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (layoutPaintSize.isShown()) {
                    layoutPaintSize.setVisibility(View.GONE);
                }
                if (layoutPaintCorlor.isShown()) {
                    layoutPaintCorlor.setVisibility(View.GONE);
                }
                return false;
            }
        });
        // One listener serves all toolbar buttons and switches on the view id.
        paintSize.setOnClickListener(onClickListener);
        paintColor.setOnClickListener(onClickListener);
        paintUndo.setOnClickListener(onClickListener);
        paintClear.setOnClickListener(onClickListener);
        paintNextWrap.setOnClickListener(onClickListener);
        paintWriting.setOnClickListener(onClickListener);
        paintWhiteBoard.setOnClickListener(onClickListener);
        btnSave.setOnClickListener(onClickListener);
        btnBack.setOnClickListener(onClickListener);
        eraserButton.setOnCheckedChangeListener(toggleChangeListener);

        // The graffiti palette and eraser are shown only when both the stored mode is writing and
        // the manager holds data. Otherwise iswritingflag stays false and that value goes back to
        // the manager.
        if (sighHandManager.isIswritingflag()&&!sighHandManager.isEmpty()) {
            updateTopArror();

            graffitiPalette.setVisibility(View.VISIBLE);
            writingPalette.setVisibility(View.GONE);
			paintWhiteBoard.setVisibility(View.VISIBLE);
			paintWriting.setVisibility(View.GONE);
			paintNextWrap.setVisibility(View.GONE);
			eraserButton.setVisibility(View.VISIBLE);

            iswritingflag = true;
        }
        sighHandManager.setIswritingflag(iswritingflag);
    }

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View arg0) {
            int id = arg0.getId();
            // The size and colour popups exclude each other. Opening one hides the other, and a
            // second tap on the same button closes it.
            if (id == R.id.paint_size) {
                layoutPaintCorlor.setVisibility(View.GONE);
                if (layoutPaintSize.isShown()) {
                    layoutPaintSize.setVisibility(View.GONE);
                } else {
                    layoutPaintSize.setVisibility(View.VISIBLE);
                }
            } else if (id == R.id.paint_color) {
                layoutPaintSize.setVisibility(View.GONE);
                if (layoutPaintCorlor.isShown()) {
                    layoutPaintCorlor.setVisibility(View.GONE);
                } else {
                    layoutPaintCorlor.setVisibility(View.VISIBLE);
                }
            } else if (id == R.id.paint_undo) {// 撤销
                if (!iswritingflag) {
                    if (bitmaps != null && bitmaps.size() > 0) {
                        bitmaps.remove(bitmaps.size() - 1);
                    }
                }else {
                    graffitiView.hasStrokes();
                    graffitiView.revocation();
                }
            } else if (id == R.id.paint_clear) {
                // Clears only the active mode's content. Whiteboard clearing also empties the
                // manager's extra bitmaps, and graffiti clearing drops the manager's single
                // history before emptying the view.
                if (!iswritingflag) {
                    clearScreen();
                } else {
                    if (graffitiView != null) {
                        sighHandManager.removAllSingleHistory();
                        graffitiView.emptyAll();
                    }
                }
            } else if (id == R.id.paint_nextwrap) {// 换行
                jumpTonextWrap();
            } else if (id == R.id.paint_writing) {//书写
                graffitiPalette.setVisibility(View.VISIBLE);
                writingPalette.setVisibility(View.GONE);
                paintWhiteBoard.setVisibility(View.VISIBLE);
                paintWriting.setVisibility(View.GONE);
                if (paintNextWrap.isShown()) {
                    paintNextWrap.setVisibility(View.GONE);
                    eraserButton.setVisibility(View.VISIBLE);
                }
                iswritingflag = true;
				sighHandManager.setIswritingflag(iswritingflag);
				eraserButton.setChecked(false);
                updateTopArror();
            } else if (id == R.id.paint_writeboard) {//白板
                if (eraserButton.isChecked()) {
                    setTouchColor();
                }
                if (paintWhiteBoard.isShown()) {
                    paintWhiteBoard.setVisibility(View.GONE);
                    paintWriting.setVisibility(View.VISIBLE);
                }
                if (eraserButton.isShown()) {
                    eraserButton.setVisibility(View.GONE);
                    paintNextWrap.setVisibility(View.VISIBLE);
                }
                graffitiPalette.setVisibility(View.GONE);
                writingPalette.setVisibility(View.VISIBLE);
                iswritingflag = false;
				sighHandManager.setIswritingflag(iswritingflag);
				updateTopArror();
            } else if (id == R.id.save) {
                File file = null;
                // Both views' open pages are stored into their page maps and handed to
                // sighHandManager. Copies of the live lists are put, so a page switch after a
                // refused save keeps them. hasDataPutToSignManager then keeps finish() from storing
                // them a second time.
                try {
                    //将当前笔迹添加到当前下标的数据
                    graffitiView.pageDatas.put(graffitiView.manyCurIndex, new ArrayList<GriffitiView.DrawPath>(graffitiView.mPaintList));
                    sighHandManager.setGriffitiDatas(graffitiView.pageDatas);
                    //将当前笔迹添加到当前下标的数据
                    showView.pageDatas.put(showView.manyCurIndex, new ArrayList<Bitmap>(showView.bitmaps));
                    sighHandManager.setMangPageDatas(showView.pageDatas);
                    hasDataPutToSignManager = true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // When the manager holds nothing after the hand-over, the screen closes without
                // setting a result, so the caller gets the activity default, RESULT_CANCELED.
                if (sighHandManager.isEmpty()){
                    finish();
                    return;
                }
                sighHandManager.setIswritingflag(iswritingflag);
                if (!iswritingflag) {
                    // When showView reports cannotDraw, the screen shows a save-failure toast and
                    // stays open. hasDataPutToSignManager is already true at that point.
                    if (showView.cannotDraw) {
                        ActivityUtil.DisplayToast(HandWritingActivity.this,
                                getResources().getString(R.string.save_failure) + ":" + getResources().getString(R.string.out_of_words));
                        return;
                    }
                    // isDrawCursor is off while saveFingerView renders the pages and is switched
                    // back on afterwards.
                    showView.isDrawCursor = false;
                    file = saveFingerView();
                    showView.isDrawCursor = true;
                } else {
                    showView.stopDraw = true;
                    file = saveGraffiti();
                }
				// A null file from any save path leaves the default RESULT_CANCELED, but the
				// screen still closes.
				if(file != null) {
					setResult(RESULT_OK);
				}

                HandWritingActivity.this.finish();
            } else if (id == R.id.back) {
                setResult(RESULT_CANCELED);
                HandWritingActivity.this.finish();
            }
        }
    };

    /**
     * A cancelled exit still goes through finish(), which hands the open pages to the manager
     * unless the conversation extra is present.
     */
    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        HandWritingActivity.this.finish();
    }

    /**
     * Every exit passes through here. With the "IsConversationTag" extra the manager is wiped.
     * Otherwise the live lists themselves, not copies, are put into the page maps unless save
     * already handed copies over. The active view is then cleared. The catch makes sure
     * super.finish() runs even if a step throws.
     */
    @Override
    public void finish() {
        try{
            //结束之前将当前的数据添加到保存的集合中
            showView.stopDraw=true;
            if (getIntent().hasExtra("IsConversationTag")){
                sighHandManager.removeAll();
            }else {
            	//如果导出数据，就不会重复添加了
                if (!hasDataPutToSignManager) {
                    //将当前笔迹添加到当前下标的数据
                    graffitiView.pageDatas.put(graffitiView.manyCurIndex, graffitiView.mPaintList);
                    sighHandManager.setGriffitiDatas(graffitiView.pageDatas);
                    //将当前笔迹添加到当前下标的数据
                    showView.pageDatas.put(showView.manyCurIndex, showView.bitmaps);
                    sighHandManager.setMangPageDatas(showView.pageDatas);
                }
            }
            if (!iswritingflag) {
                clearScreen();
            } else {
                if (graffitiView != null) {
                    sighHandManager.removAllSingleHistory();
                    graffitiView.emptyAll();
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        super.finish();
    }

    /**
     * 保存到缓存
     */
    protected File saveFingerView() {
        File file = null;
        showView.isDrawCursor = false;
        Matrix m = new Matrix();
        int width = 0;
        //先保存当前笔迹的图片
        List<Bitmap> currData = new ArrayList<Bitmap>();
        currData.addAll(showView.bitmaps);
        List<Bitmap> resultBitmap = new ArrayList<Bitmap>(3);
        width = showView.getbitmapWidth();
        int height = showView.getHeight();
        int zoomHeight = 0;
        for (int i = 0; i < 3; i++) {
            List<Bitmap> data = null;
            if (i == showView.manyCurIndex) {
                data = currData;
            } else {
                data = showView.pageDatas.get(i);
            }
            if (data != null && !data.isEmpty()) {
                showView.stopDraw = true;
                showView.bitmaps.clear();
                showView.bitmaps.addAll(data);
                showView.stopDraw = false;
                showView.loop();
                savebitmap = showView.getBitmap();
                int zoomvolue = showView.getyLocation();
                if (width > savebitmap.getWidth()) {
                    width = savebitmap.getWidth();
                }
                if (zoomvolue > savebitmap.getHeight()) {
                    zoomvolue = savebitmap.getHeight();
                }
                Bitmap zoombitmap = Bitmap.createBitmap(savebitmap,
                        0, 0, width, zoomvolue,
                        m, true);
                resultBitmap.add(zoombitmap);
                zoomHeight += zoomvolue;
            }
        }
        width = showView.getbitmapWidth();
        // With one page or none, the size comes from the cursor instead. A single line uses its
        // end x (getxLocation) as the width, otherwise the full bitmap width is used. The height
        // is the cursor's y.
        if (resultBitmap.size() <= 1) {
            if (showView.getLines() > 1) {
            } else {
                width = showView.getxLocation();
            }
            zoomHeight = showView.getyLocation();
        }
        savebitmap = Bitmap.createBitmap(width, zoomHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(savebitmap);
        int GzoomHeight = 0;
        Paint p1=new Paint(Paint.ANTI_ALIAS_FLAG);
        // Each strip is drawn at the running height. Example: strips 300 and 200 high land at y 0
        // and y 300 on a canvas 500 high.
        for (Bitmap tempBitmap : resultBitmap) {
            canvas.drawBitmap(tempBitmap, 0, GzoomHeight, p1);
            GzoomHeight+=tempBitmap.getHeight();
        }
        if (savebitmap != null) {
            try {
                String savePath = ActivityUtil.getDeviceRootPath()
                        + "/image/";
                File pathfile = new File(savePath);
                if (!pathfile.exists()) {
                    pathfile.mkdirs();
                }
                // Conversation use gets a millisecond-stamped name. Otherwise every save
                // overwrites the same "handwriting.png". The bytes are JPEG at quality 100
                // whatever the extension.
                if (getIntent().hasExtra("IsConversationTag")){
                    savePath = savePath+System.currentTimeMillis()+".png";
                }else {
                    savePath = savePath+"handwriting.png";
                }
                file = new File(savePath);
                FileOutputStream fos = new FileOutputStream(file);
                savebitmap.compress(Bitmap.CompressFormat.JPEG, 100,
                        fos);
                savebitmap.recycle();
                fos.flush();
                fos.close();
                // Sizes are checked after the stream is closed: over 2 MiB (2097152) calls
                // resizePic with 70, from 1 MiB (1048576) up to 2 MiB with 80, and anything
                // smaller is left alone. Example: a 1.5 MiB file gets 80.
                if (file.length() > 2097152) {
                    ActivityUtil
                            .resizePic(savePath, 70);
                } else if (file.length() >= 1048576) {
                    ActivityUtil
                            .resizePic(savePath, 80);
                }
            } catch (Exception e) {
                file = null;
                e.printStackTrace();
            }
        } else {
            file = null;
        }
        return file;
    }

    /**
     * 保存涂鸦笔迹
     * @return
     */
    private File saveGraffiti() {
        File file = null;
        //先保存当前笔迹的图片
        List<GriffitiView.DrawPath> currData = new ArrayList<GriffitiView.DrawPath>();
        currData.addAll(graffitiView.mPaintList);
        graffitiView.pageDatas.put(graffitiView.manyCurIndex, currData);
        int numPager = 0;
        if (!graffitiView.pageDatas.isEmpty()) {
            for (int i = 0; i < 3; i++) {
                if (graffitiView.pageDatas.get(i) != null && !graffitiView.pageDatas.get(i).isEmpty()) {
                    numPager++;
                }
            }
        }
        if (numPager > 1) {
            file = saveManyGraffiti();
            if (file != null) {
                ActivityUtil.resizePic(file.getPath(), 80);
            }
        } else {
            if (graffitiView.mPaintList != null && !graffitiView.mPaintList.isEmpty()) {
                file = saveSingleGraffiti();
            } else {
                if (graffitiView.pageDatas.isEmpty()){
                    return null;
                }
                // No break, so the last non-empty page found becomes the live list. With at most
                // one such page here, that is the only one.
                for (int i = 0; i < 3; i++) {
                    if (graffitiView.pageDatas.get(i) != null && !graffitiView.pageDatas.get(i).isEmpty()) {
                        graffitiView.mPaintList = graffitiView.pageDatas.get(i);
                        graffitiView.invalidate();
                    }
                }
                file = saveSingleGraffiti();
            }
        }
        dismissProgrssDialog();
        return file;
    }

    /**
     * 保存多页涂鸦
     * @return
     */
    private File saveManyGraffiti() {
        File file = null;
        //0-3页的bitmap集合
        List<Bitmap> btList = new ArrayList<Bitmap>();
        int totalHeight = 0;
        for (int i = 0; i < 3; i++) {
            float left = graffitiView.getLeft();
            float right = graffitiView.getRight();
            float top = graffitiView.getTop();
            float bottom = graffitiView.getBottom();
            // top starts at the view's bottom and bottom at 0, so the first path's bounds replace
            // both. Example: paths spanning y 120 to 300 give a strip from 110 to 310, 200 high.
            top = bottom;

            bottom = 0.0f;
            List<GriffitiView.DrawPath> data = graffitiView.pageDatas.get(i);
            if (data != null && !data.isEmpty()) {
                graffitiView.mPaintList.clear();
                graffitiView.mPaintList.addAll(data);
                graffitiView.invalidate();
                for (GriffitiView.DrawPath drawPath1 : data) {
                    Path tempPath = drawPath1.path;
                    RectF rectf = new RectF();
                    tempPath.computeBounds(rectf, true);
                    if (rectf.top < top) {
                        top = rectf.top;
                    }
                    if (rectf.bottom > bottom) {
                        bottom = rectf.bottom;
                    }
                }
                float blank = 10;
                top -= blank;
                bottom += blank;
                graffitiView.setDrawingCacheEnabled(true);
                Bitmap drawingCache = graffitiView.getDrawingCache();
                if (top < 0) {
                    top = 0;
                }
                if (bottom > drawingCache.getHeight()) {
                    bottom = drawingCache.getHeight();
                }

                totalHeight = (int) (totalHeight + (bottom - top));
                Matrix m = new Matrix();
                drawingCache = Bitmap.createBitmap(drawingCache,
                        (int) left, (int) top, (int) (right - left), (int) (bottom - top),
                        m, true);
                btList.add(drawingCache);
            }
        }
        savebitmap = Bitmap.createBitmap(graffitiView.getRight()-graffitiView.getLeft(), totalHeight,
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(savebitmap);
        int GzoomHeight = 0;
        Paint p1=new Paint(Paint.ANTI_ALIAS_FLAG);
        for (Bitmap tempBitmap : btList) {
            canvas.drawBitmap(tempBitmap, 0,
                    GzoomHeight, p1);
            GzoomHeight += tempBitmap.getHeight();
        }
        if (savebitmap != null) {
            try {
                String savePath = ActivityUtil.getDeviceRootPath()
                        + "/image/";
                File pathfile = new File(savePath);
                if (!pathfile.exists()) {
                    pathfile.mkdirs();
                }
                if (getIntent().hasExtra("IsConversationTag")){
                    savePath = savePath+System.currentTimeMillis()+".png";
                }else {
                    savePath = savePath+"handwriting.png";
                }
                file = new File(savePath);
                FileOutputStream fos = new FileOutputStream(file);
                savebitmap.compress(Bitmap.CompressFormat.JPEG, 100,
                        fos);
                savebitmap.recycle();
                fos.flush();
                fos.close();
            } catch (Exception e) {
                file = null;
                e.printStackTrace();
            }
        } else {
            file = null;
        }
        return file;
    }

    /**
     * 保存单页涂鸦
     */
    private File saveSingleGraffiti() {
        File file = null;
        float left = graffitiView.getLeft();
        float right = graffitiView.getRight();
        float top = graffitiView.getTop();
        float bottom = graffitiView.getBottom();
        // Each min starts at the far edge and each max at 0, so the first path sets the box.
        left = right;
        top = bottom;
        right=bottom= 0.0f;

        graffitiView
                .setDrawingCacheEnabled(true);
        Bitmap drawingCache = graffitiView.getDrawingCache();
        List<GriffitiView.DrawPath> mPaintList = graffitiView.getmPaintList();
        for (GriffitiView.DrawPath drawPath1 : mPaintList) {
            Path tempPath = drawPath1.path;
            RectF rectf = new RectF();
            tempPath.computeBounds(rectf, true);
            if (rectf.left < left) {
                left = rectf.left;
            }
            if (rectf.top < top) {
                top = rectf.top;
            }

            if (rectf.right > right) {
                right = rectf.right;
            }
            if (rectf.bottom > bottom) {
                bottom = rectf.bottom;
            }
        }
        float blank = 10;
        left -= blank;
        top -= blank;
        right += blank;
        bottom += blank;
        if (left < 0) {
            left = 0;
        }
        if (top < 0) {
            top = 0;
        }
        if (right > drawingCache.getWidth()) {
            right = drawingCache.getWidth();
        }
        if (bottom > drawingCache.getHeight()) {
            bottom = drawingCache.getHeight();
        }
        paintWidth = (int) (right - left);
        paintHeight = (int) (bottom - top);
        Matrix m = new Matrix();
        drawingCache = Bitmap.createBitmap(drawingCache,
                (int) left, (int) top, (int) (right - left), (int) (bottom - top),
                m, true);

        savePath = ActivityUtil.getDeviceRootPath() + "/image";
        try {
            File path = new File(savePath);
            if (!path.exists()) {
                path.mkdirs();
            }
            savePath = savePath + "/";
            if (getIntent().hasExtra("IsConversationTag")) {
                fileimagpath = savePath + System.currentTimeMillis() + ".png";
            } else {
                fileimagpath = savePath + "handwriting.png";
            }
            file = new File(fileimagpath);
            if (!file.exists()) {
                file.createNewFile();
            }
            FileOutputStream fos = new FileOutputStream(file);
            drawingCache = Bitmap.createScaledBitmap(drawingCache, paintWidth, paintHeight, true);
            drawingCache.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            drawingCache.recycle();
            fos.flush();
            fos.close();
            ActivityUtil.resizePicThuim(fileimagpath, 100);
            return file;
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    // 换行
    protected void jumpTonextWrap() {
        if ( bitmaps.size()==0 || bitmaps == null) {
            mBitmap = Bitmap.createBitmap(screenWidth, 80,
                    Bitmap.Config.ARGB_8888);
        } else {
            if (bitmaps != null) {
                mBitmap = Bitmap.createBitmap(screenWidth
                                - showView.getxLocation(), 80,
                        Bitmap.Config.ARGB_8888);
            }
        }
        bitmaps.add(mBitmap);
    }

    /**
     * Does nothing on an empty list. Otherwise it also drops the manager's extra bitmaps.
     */
    protected void clearScreen() {
        if (bitmaps != null && bitmaps.size() > 0) {
            bitmaps.clear();
            HandSighManager manager = HandSighManager.getInstance();
            manager.removeAllMoreBitmap();
        }
    }

    /**
     * Turns the stored "select_color" index, which groupOnChangeListener writes, back into the
     * same RGB as the radio buttons and applies it to fingerView. An unknown index gives red, and
     * the method always returns 0.
     */
    protected int setTouchColor() {
        //获取选中的颜色
        switch (preferences.getInt("select_color", 0)) {
            case 0:
                FingerMatrix.colorValue = Color.rgb(255, 0, 0);
                break;
            case 1:
                FingerMatrix.colorValue = Color.rgb(255, 153, 0);
                break;
            case 2:
                FingerMatrix.colorValue = Color.rgb(255, 255, 0);
                break;
            case 3:
                FingerMatrix.colorValue = Color.rgb(0, 160, 0);
                break;
            case 4:
                FingerMatrix.colorValue = Color.rgb(0, 100, 200);
                break;
            case 5:
                FingerMatrix.colorValue = Color.rgb(0, 0, 0);
                break;
            default:
                FingerMatrix.colorValue = Color.rgb(255, 0, 0);
                break;
        }
        fingerView.setColor(FingerMatrix.colorValue);
        return 0;
    }

    /**
     * Maps index 0 to 5 onto 1, 3, 5, 7, 9, 11 (2 × index + 1) in currentSize. Any other index
     * gives 1. Example: index 3 gives 7.
     */
    public void setTouchSizePanel(int index) {
        switch (index) {
            case 0:
                currentSize = 1;
                break;
            case 1:
                currentSize = 3;
                break;
            case 2:
                currentSize = 5;
                break;
            case 3:
                currentSize = 7;
                break;
            case 4:
                currentSize = 9;
                break;
            case 5:
                currentSize = 11;
                break;
            default:
                currentSize = 1;
                break;
        }
    }

    /**
     * Sets currentColor from the same six-colour table and returns red whatever the index.
     */
    public int setTouchColorPanel(int index) {
        switch (index) {
            case 0:
                currentColor = Color.rgb(255, 0, 0);
                break;
            case 1:
                currentColor = Color.rgb(255, 153, 0);
                break;
            case 2:
                currentColor = Color.rgb(255, 255, 0);
                break;
            case 3:
                currentColor = Color.rgb(0, 160, 0);
                break;
            case 4:
                currentColor = Color.rgb(0, 100, 200);
                break;
            case 5:
                currentColor = Color.rgb(0, 0, 0);
                break;
            default:
                currentColor = Color.RED;
                break;
        }
        return Color.rgb(255, 0, 0);
    }

    protected ProgressDialog progressDialog;

    /**
     * Dismisses any previous dialog first, so at most one is showing. The new one is indeterminate
     * and cannot be cancelled by the user.
     */
    public void showProgrssDialog(String titleText, String messageText) {
        dismissProgrssDialog();
        progressDialog = ProgressDialog.show(this, titleText, messageText, true, false);
    }

    public void dismissProgrssDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.cancel();
            progressDialog.dismiss();
        }
    }

    /**
     * Dismissing here keeps a dialog that is still showing from outliving the activity's window.
     */
    @Override
    protected void onDestroy() {
        dismissProgrssDialog();
        super.onDestroy();
    }

    /**
     * Scales by w/bw and h/bh independently. Example: 200 by 100 to 100 by 100 uses sx 0.5 and sy
     * 1.0.
     */
    private Bitmap zoomBitmap(Bitmap bitmap, int w, int h) {
        int bw = bitmap.getWidth();
        int bh = bitmap.getHeight();
        Matrix m = new Matrix();
        float sx = (float) w / bw;
        float sy = (float) h / bh;
        m.postScale(sx, sy);
        Bitmap bmp = Bitmap.createBitmap(bitmap, 0, 0, bw, bh, m, true);
        return bmp;
    }

    /**
     * Returns 14 timestamp digits down to the second plus two random digits from 00 to 99. Two
     * calls in the same second repeat with chance 1 in 100.
     */
    public String getNonRepeatRandom() {
        Random r = new Random();
        DecimalFormat df = new DecimalFormat("00");
        Date d = new Date();
        return (new SimpleDateFormat("yyyyMMddHHmmss").format(d))
                + df.format(r.nextInt(100));
    }

    /**
     * First decodes only the bounds, then samples by the mean of the two integer size ratios.
     * Example: 4000 by 3000 to 1000 by 1000 gives (4 + 3) / 2 = 3. BitmapFactory treats values of
     * 1 or less as 1 and rounds down to a power of two.
     */
    public Drawable resizeImage(String path, int newWidth, int newHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);

        int imageWidth = options.outWidth;
        int imageHeight = options.outHeight;
        options.inDither = false;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        options.inSampleSize = 1;
        if (imageWidth != 0 && imageHeight != 0 && newWidth != 0 && newHeight != 0) {
            int scale = (imageWidth / newWidth + imageHeight / newHeight) / 2;
            options.inSampleSize = scale;
        }
        options.inJustDecodeBounds = false;
        // speedy decoding by subsample
        Bitmap newBitmap = BitmapFactory.decodeFile(path, options);
        Drawable newDrawable = new BitmapDrawable(newBitmap);
        return newDrawable;
    }

    /**
     * Writes b as JPEG at quality 100 to fileimagpath.
     */
    private void saveThePicture(Bitmap b) {
        File file = new File(fileimagpath);
        try {
            FileOutputStream fos = new FileOutputStream(file);
            if (b.compress(Bitmap.CompressFormat.JPEG, 100, fos)) {
                fos.flush();
                fos.close();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Scales both sides to 30 percent. Example: 1000 by 500 becomes 300 by 150.
     */
    private static Bitmap small(Bitmap bitmap) {
        Matrix matrix = new Matrix();
        matrix.postScale(0.3f, 0.3f); // 长和宽放大缩小的比例
        Bitmap resizeBmp = Bitmap.createBitmap(bitmap, 0, 0,
                bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        return resizeBmp;
    }

    /**
     * Returns true without inflating anything, so the menu stays empty.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    /**
     * The colour branch maps the checked id to an RGB value and a 0 to 5 index. It applies the
     * value to FingerMatrix, the manager and fingerView, then stores both the id (to re-check
     * later) and the index (for setTouchColor). The size branch maps the id to pen sizes 8, 11,
     * 14, 17, 20 or 22 and applies it to fingerView only. An unknown id leaves the pen value
     * unchanged but stores index 0. commit() writes synchronously.
     */
    private RadioGroup.OnCheckedChangeListener groupOnChangeListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            if (group.getId() == R.id.select_pen_color) {
                int selectColor = 0;
                switch (checkedId){
                    case R.id.color_1:
                        FingerMatrix.colorValue = Color.rgb(255, 0, 0);
                        selectColor = 0;
                        break;
                    case R.id.color_2:
                        FingerMatrix.colorValue = Color.rgb(255, 153, 0);
                        selectColor = 1;
                        break;
                    case R.id.color_3:
                        FingerMatrix.colorValue = Color.rgb(255, 255, 0);
                        selectColor = 2;
                        break;
                    case R.id.color_4:
                        FingerMatrix.colorValue = Color.rgb(0, 160, 0);
                        selectColor = 3;
                        break;
                    case R.id.color_5:
                        FingerMatrix.colorValue = Color.rgb(0, 100, 200);
                        selectColor = 4;
                        break;
                    case R.id.color_6:
                        FingerMatrix.colorValue = Color.rgb(0, 0, 0);
                        selectColor = 5;
                        break;
                    default:
                        break;
                }
				sighHandManager.setColor(FingerMatrix.colorValue);
				fingerView.setColor(FingerMatrix.colorValue);
				preferences.edit().putInt("select_color_btn",checkedId).putInt("select_color", selectColor).commit();

            } else if (group.getId() == R.id.select_pen_size) {
                int selectSize = 0;
                switch (checkedId){
                    case R.id.size_1:
                        FingerMatrix.penSizeValue = 8;
                        selectSize = 0;
                        break;
                    case R.id.size_2:
                        FingerMatrix.penSizeValue = 11;
                        selectSize = 1;

                        break;
                    case R.id.size_3:
                        FingerMatrix.penSizeValue = 14;
                        selectSize = 2;
                        break;
                    case R.id.size_4:
                        FingerMatrix.penSizeValue = 17;
                        selectSize = 3;
                        break;
                    case R.id.size_5:
                        FingerMatrix.penSizeValue = 20;
                        selectSize = 4;
                        break;
                    case R.id.size_6:
                        FingerMatrix.penSizeValue = 22;
                        selectSize = 5;
                        break;
                    default:
                        break;
                }
				preferences.edit().putInt("select_btn_size", checkedId).putInt("select_size", selectSize).commit();
				fingerView.setSize(FingerMatrix.penSizeValue);

            }
        }
    };

}
