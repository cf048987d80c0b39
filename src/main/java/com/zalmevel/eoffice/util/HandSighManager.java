/*
 * Holds annotation data in a process-wide singleton: per-page bitmap lists, per-page stroke lists
 * that GriffitiView loads, a pen width, a color that starts red, and a flag. The flag chooses
 * which of the two maps isEmpty inspects, and removeAll resets it to false. isEmpty and both clear
 * methods look only at page keys 0 to 2. removeAll recycles the stored bitmaps, empties the stroke
 * lists and drops the flag, and it is meant to be called once the annotations are finished.
 */
package com.zalmevel.eoffice.util;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 笔迹数据管理类
 * 使用结束后需要调用removeAll()方法清空数据
 *
 */
public class HandSighManager {
    /**
     * Created lazily by the first getInstance call and then reused.
     */
    public static HandSighManager instance;

    private int lines;  //笔宽
    private int color = Color.rgb(255, 0, 0);  //笔迹颜色
    //大批注
    public Map<Integer, List<Bitmap>> mangPageDatas = new LinkedHashMap<Integer, List<Bitmap>>();
    public Map<Integer, List<GriffitiView.DrawPath>> GriffitiDatas = new LinkedHashMap<Integer, List<GriffitiView.DrawPath>>(); //小批注
    private boolean iswritingflag = false;


    private HandSighManager() {
    }

    public static HandSighManager getInstance() {
        if (instance == null)
            instance = new HandSighManager();
        return instance;
    }


    /**
     * @Title: isEmpty
     * @Description: 获取是否存在批注
     */
    public boolean isEmpty() {
        // True means the stroke map is checked; false means the bitmap map is checked.
        if (iswritingflag) {//笔锋批注判断是否是空
            if (GriffitiDatas == null || GriffitiDatas.isEmpty()) {
                return true;
            } else {
                // Only pages 0, 1 and 2 count, so a map whose only entry is under key 3 still
                // reports empty.
                for (int i = 0; i < 3; i++) {
                    if (!(GriffitiDatas.get(i) == null || GriffitiDatas.get(i).isEmpty())) {
                        return false;
                    }
                }
            }

        } else {
            if (mangPageDatas == null || mangPageDatas.isEmpty()) {
                return true;
            } else {
                for (int i = 0; i < 3; i++) {
                    if (!(mangPageDatas.get(i) == null || mangPageDatas.get(i).isEmpty())) {
                        return false;
                    }
                }
            }
        }
        // Reached when each of the three pages is missing or has an empty list.
        return true;
    }

    /**
     * The bitmaps are recycled and their lists emptied, so a cleared page comes back empty.
     */
    public void removeAllMoreBitmap() {//所有多点批注bitmap
        if (mangPageDatas != null && !mangPageDatas.isEmpty()) {
            for (int i = 0; i < 3; i++) {
                List<Bitmap> historyList = mangPageDatas.get(i);
                if (historyList != null) {
                    for (Bitmap bitmap : historyList) {
                        if (bitmap != null) {
                            bitmap.recycle();
                        }
                    }
                    // The list stays in the map under its key, so the map is not empty afterwards,
                    // but isEmpty's per-page check still reports the page as empty.
                    historyList.clear();
                }
            }
        }
    }


    public void removAllSingleHistory() {//所有笔迹批注
        if (GriffitiDatas != null && !GriffitiDatas.isEmpty()) {
            for (int i = 0; i < 3; i++) {
                List<GriffitiView.DrawPath> drawPathlist = GriffitiDatas.get(i);
                if (drawPathlist != null && !drawPathlist.isEmpty()) {
                    for (GriffitiView.DrawPath drawPath : drawPathlist) {
                    }
                    // The list is cleared in place, so anything holding this same list sees it
                    // empty; GriffitiView holds its own copy.
                    drawPathlist.clear();
                }
            }
        }
    }

    public void removeAll() {
        removeAllMoreBitmap();
        removAllSingleHistory();
        // After a full clear, isEmpty falls back to checking the bitmap map.
        iswritingflag = false;
    }

    public boolean isIswritingflag() {
        return iswritingflag;
    }

    public void setIswritingflag(boolean iswritingflag) {
        this.iswritingflag = iswritingflag;
    }


    public int getLines() {
        return lines;
    }

    public void setLines(int lines) {
        this.lines = lines;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }


    public Map<Integer, List<GriffitiView.DrawPath>> getGriffitiDatas() {
        return GriffitiDatas;
    }

    public void setGriffitiDatas(
            Map<Integer, List<GriffitiView.DrawPath>> griffitiDatas) {
        // A null argument leaves the current map in place.
        if (griffitiDatas != null) {
            GriffitiDatas = griffitiDatas;
        }
    }

    public Map<Integer, List<Bitmap>> getMangPageDatas() {
        return mangPageDatas;
    }

    public void setMangPageDatas(
            Map<Integer, List<Bitmap>> mangPageDatas) {
        // A null argument leaves the current map in place.
        if (mangPageDatas != null) {
            this.mangPageDatas = mangPageDatas;
        }
    }

}
