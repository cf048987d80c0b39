/*
 * Base activity for the app's screens. It recolors a head_layout view after each layout is set,
 * and it can place a content view into the group container beneath a status-bar placeholder. It
 * also paints the system status bar white, keeps encrypted text records in app-private files, and
 * turns the back key into a press-twice gesture that sends the task to the background. The
 * placeholder statusBarView is shared by setContentView(View, params), setStatusBarColorBg,
 * setStatusBarAlpha and setTranslucentStatus. saveFileToDateDir and readFileFromDateDir form a
 * pair: on Android 9.0 and later both add the same "new" prefix to the file name and use matching
 * record separators, so records read back only on the same side of that API level.
 */
package com.zalmevel.eoffice;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.graphics.ColorUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.zalmevel.eoffice.util.EmobileSK;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class BaseActivity extends FragmentActivity {

    /**
     * Time in milliseconds of the press that armed the gesture; the next press must come less than
     * 3000 ms after it.
     */
    private long firstTimeToLong;
    /**
     * True while one back press has armed the gesture, so the next press may send the task back.
     */
    private boolean pressedFirstBack;

    /**
     * Static, so one value is shared by every activity; DownLoadActivity overwrites it from its
     * launch intent.
     */
    public static String themeColor;
    public FrameLayout group;
    /**
     * Placeholder bar. setStatusBarColorBg and setStatusBarAlpha skip it when it is null, but
     * setTranslucentStatus calls it directly and needs it set.
     */
    private View statusBarView;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Called before super.onCreate, so it runs ahead of every subclass's own onCreate body.
        EofficeApplication.mApplication.getthemeColor();
        super.onCreate(savedInstanceState);
    }

    @Override
    public void setContentView(int layoutResID) {
        // After inflation, any view with id head_layout gets the fixed blue. A layout without one
        // is left as is, and any exception is printed and ignored so the screen still shows.
        super.setContentView(layoutResID);
        try {
            View headIC = findViewById(R.id.head_layout);
            if (headIC != null)
                headIC.setBackgroundColor(Color.parseColor("#017afd"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        // When ActivityUtil.canUseStatueBar() is true, the view is inserted into group at index 0
        // instead of replacing the content. group must already be set, or this throws.
        if (canUseStatueBar()) {
            if (params == null) {
                group.addView(view, 0);
            } else {
                group.addView(view, 0, params);
            }
            // fitsSystemWindows follows statusBarView's visibility. The view is padded below a
            // visible bar and reaches the top edge when the bar is gone or was never made.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                if (statusBarView != null && statusBarView.getVisibility() == View.VISIBLE) {
                    view.setFitsSystemWindows(true);
                } else {
                    view.setFitsSystemWindows(false);
                }
            }

        } else {
            super.setContentView(view, params);
        }
    }


    /**
     * Public and non-final, so a subclass can override it to change which path
     * setContentView(View, params) takes.
     */
    public boolean canUseStatueBar() {
        return ActivityUtil.canUseStatueBar();
    }

    /**
     * A full-width white view as tall as the system status bar.
     */
    private View createStatusBar() {
        // The local variable shadows the field, so this method only builds and returns the view.
        // Its height is 0 when the status_bar_height dimension is not found.
        View statusBarView = new View(this);
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getStatusHeight());
        statusBarView.setBackgroundColor(Color.WHITE);
        statusBarView.setLayoutParams(lp);
        return statusBarView;
    }

    // 设置顶部状态栏颜色（固定使用白色，忽略传入的颜色）
    public void setStatusBarColorBg(int color) {
        color = Color.WHITE;
        try {
            // On Lollipop and later the window paints the bar itself, and FLAG_TRANSLUCENT_STATUS
            // must be cleared for setStatusBarColor to take effect. Below that, only the
            // placeholder, if one exists, is tinted.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Window window = getWindow();
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                window.setStatusBarColor(color);
                // White has luminance 1.0, so the light-status-bar branch is taken and icons are
                // drawn dark. setSystemUiVisibility sets the whole flag word, so other visibility
                // flags on the decor view are cleared.
                if (ColorUtils.calculateLuminance(color) >= 0.5) {
                    window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
                } else {
                    window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                }
            } else if (statusBarView != null) {
                statusBarView.setBackgroundColor(color);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //设置顶部透明度
    public void setStatusBarAlpha(float alpha) {
        // Does nothing when there is no placeholder; alpha runs from 0 (invisible) to 1 (opaque).
        if (statusBarView != null) {
            statusBarView.setAlpha(alpha);
        }
    }

    /**
     * OR adds the translucent-status bit, and AND with its complement removes only that bit,
     * leaving the other window flags as they were; the placeholder is shown or hidden to match.
     */
    private void setTranslucentStatus(boolean isTranslucentStatus) {
        if (isTranslucentStatus) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                WindowManager.LayoutParams localLayoutParams = getWindow().getAttributes();
                localLayoutParams.flags = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                        | localLayoutParams.flags;
            }
            statusBarView.setVisibility(View.VISIBLE);
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                WindowManager.LayoutParams localLayoutParams = getWindow().getAttributes();
                localLayoutParams.flags = (~WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
                        & localLayoutParams.flags;
            }
            statusBarView.setVisibility(View.GONE);
        }
    }


    //获取状态栏高度
    public int getStatusHeight() {
        int statusHeight = 0;
        // Looks up the platform dimension by name. An id of 0 means it does not exist, and the
        // method then returns 0 px.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            statusHeight = getResources().getDimensionPixelSize(resourceId);
        }
        return statusHeight;
    }


    /**
     * Shows a short toast with this activity as context.
     */
    public void DisplayToast(String str) {
        Toast.makeText(this, str, Toast.LENGTH_SHORT).show();
    }


    /**
     * @param filename 文件名字
     * @param data     文件的内容数据
     */
    public boolean saveFileToDateDir(String filename, String data) {
        // Appends one encrypted record and returns true, or returns false on any exception.
        FileOutputStream out = null;
        BufferedWriter write = null;
        try {
            // Android 9.0 及以上使用带 "new" 前缀的文件名
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                StringBuffer buffer = new StringBuffer(filename);
                buffer.insert(0, "new");
                filename = buffer.toString();
            }


            // MODE_APPEND keeps earlier records and creates the app-private file on first use.
            out = openFileOutput(filename, Context.MODE_APPEND);
            write = new BufferedWriter(new OutputStreamWriter(out));
            // Encrypts with the key from the emobileSuperKey string resource before the separator
            // is added, so the separator stays plain for the reader to split on.
            data = EmobileSK.encryptEmobileSK(getString(R.string.emobileSuperKey), data);
            // On Android 9.0 and later records are joined by the text "emobile", and below that by
            // a newline. For example, saving "a" then "b" on 9.0 gives E(a)emobileE(b)emobile,
            // where E is the encrypted form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                data = data + "emobile";
            } else {
                data = data + "\n";
            }
            write.write(data);
            // flush moves the buffered text into out before finally closes out; without it the
            // record could stay in the BufferedWriter and be lost.
            write.flush();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
        }
        return true;
    }


    /**
     * 加载本地数据
     */
    protected List<String> readFileFromDateDir(String filename) {
        // Returns the decrypted records in file order. Any failure, including a file that was
        // never written, gives an empty list rather than null.
        FileInputStream in = null;
        BufferedReader read = null;
        List<String> datas = null;
        try {
            // Uses the same prefix as saveFileToDateDir, so the reader opens the file the writer
            // used on this API level.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                StringBuffer buffer = new StringBuffer(filename);
                buffer.insert(0, "new");
                filename = buffer.toString();
            }
            in = openFileInput(filename);
            read = new BufferedReader(new InputStreamReader(in));
            String data = null;
            datas = new ArrayList<String>();
            String alldata = "";
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // readLine drops line breaks, so all lines are joined into one string before it is
                // split on the separator.
                while ((data = read.readLine()) != null) {
                    alldata += data;
                }
                // String.split drops trailing empty pieces, so E(a)emobileE(b)emobile yields two
                // records. An empty file yields one empty piece, which is still passed to
                // decryptEmobileSK.
                String[] alldatalist = alldata.split("emobile");
                if (alldatalist != null && alldatalist.length != 0) {
                    for (int i = 0; i < alldatalist.length; i++) {
                        data = alldatalist[i];
                        data = EmobileSK.decryptEmobileSK(getString(R.string.emobileSuperKey), data);
                        datas.add(data);
                    }
                }

            } else {
                // Below Android 9.0, each line is one record.
                while ((data = read.readLine()) != null) {
                    data = EmobileSK.decryptEmobileSK(getString(R.string.emobileSuperKey), data);
                    datas.add(data);
                }
            }
            Log.e("list", datas.size() + "");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return new ArrayList<String>();
        } catch (IOException e) {
            e.printStackTrace();
            return new ArrayList<String>();
        } catch (Exception e) {
            e.printStackTrace();
            return new ArrayList<String>();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
        }
        return datas;
    }


    /**
     * 物理返回键：连续按两次将应用退到后台
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // On MainActivity with showYinsi set, the press goes to its onbackpress.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (this instanceof MainActivity && ((MainActivity) this).showYinsi) {
                ((MainActivity) this).onbackpress();
                return true;
            } else {
                // Example: a press at 0 ms arms the gesture and shows the toast, and a press at
                // 2000 ms sends the task back. If the second press comes at 4000 ms instead, it
                // re-arms with a new start time and shows the toast again.
                if (pressedFirstBack) {
                    pressedFirstBack = false;
                    long currLong = System.currentTimeMillis();
                    if (currLong - firstTimeToLong < 3000) {
                        firstTimeToLong = currLong;
                        // moveTaskToBack(true) puts the whole task in the background without
                        // finishing it, and its result is returned as the handled flag.
                        return moveTaskToBack(true);
                    } else {
                        pressedFirstBack = true;
                        firstTimeToLong = System.currentTimeMillis();
                        Toast.makeText(this, getString(R.string.click_back_again_to_the_desktop), Toast.LENGTH_LONG).show();
                        return true;
                    }
                } else {
                    pressedFirstBack = true;
                    firstTimeToLong = System.currentTimeMillis();
                    Toast.makeText(this, getString(R.string.click_back_again_to_the_desktop), Toast.LENGTH_LONG).show();
                    return true;
                }
            }
        }
        // Keys other than back keep their default handling.
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Asks for only the most recent task and returns true when its top activity belongs to this
     * package; an empty list gives false.
     */
    public static boolean isForeground(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        @SuppressWarnings("deprecation")
        List<ActivityManager.RunningTaskInfo> list = am.getRunningTasks(1);
        if (!list.isEmpty()) {
            ComponentName cpn = list.get(0).topActivity;
            if (cpn.getPackageName().equals(context.getPackageName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Both methods read the device default locale; for a China Chinese locale this returns "zh"
     * and getCountry returns "CN".
     */
    public String getLanguage() {
        Locale local = Locale.getDefault();
        return local.getLanguage();
    }

    public String getCountry() {
        Locale local = Locale.getDefault();
        return local.getCountry();
    }
}
