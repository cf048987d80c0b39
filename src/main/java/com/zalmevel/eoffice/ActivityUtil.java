package com.zalmevel.eoffice;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.zalmevel.eoffice.util.EmobileSK;

import java.io.FileOutputStream;
import java.util.Locale;

/**
 * Helpers shared by the app's screens.
 */
public class ActivityUtil {

    /** The WeChat app id; WXEntryActivity uses it when it is set. */
    public static String WXAppid = "";

    /**
     * BaseActivity puts its content into its own status bar group when this is true; nothing
     * builds that group, so the platform's status bar is used.
     */
    public static boolean canUseStatueBar() {
        return false;
    }

    public static void DisplayToast(Context context, String str) {
        Toast.makeText(context, str, Toast.LENGTH_SHORT).show();
    }

    /** True when the package is installed. */
    public static boolean checkPackage(String packageName, Context context) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** The MIME type for the file name's extension, or any type when it is unknown. */
    public static String fileType(String name) {
        String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        return type == null ? "*/*" : type;
    }

    /** The app's own folder under the storage root, ending in "/". */
    public static String getDeviceRootPath() {
        return FileManager.getRootFilePath() + EofficeApplication.mApplication.getPackageName() + "/";
    }

    /** Shrinks the picture at path in place to at most 1280 px on its longer side, as JPEG. */
    public static void resizePic(String path, int quality) {
        resize(path, quality, 1280);
    }

    /** Shrinks the picture at path in place to a thumbnail of at most 640 px, as JPEG. */
    public static void resizePicThuim(String path, int quality) {
        resize(path, quality, 640);
    }

    private static void resize(String path, int quality, int maxSide) {
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        if (bitmap == null) {
            return;
        }
        int longer = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (longer > maxSide) {
            float scale = (float) maxSide / longer;
            bitmap = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale),
                    Math.round(bitmap.getHeight() * scale), true);
        }
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True when the permission is granted; otherwise shows msg, asks for it and returns false.
     */
    public static boolean hasPermission(Activity activity, String permission, String msg) {
        if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        DisplayToast(activity, msg);
        ActivityCompat.requestPermissions(activity, new String[]{permission}, 1);
        return false;
    }

    public static Dialog createLoadingDialog(Context context, String msg) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setMessage(msg);
        dialog.setCancelable(false);
        return dialog;
    }

    /** Encrypts the VPN password for the settings; getDesString undoes it. */
    public static String getEncString(String str) {
        try {
            return EmobileSK.encryptEmobileSK(EofficeApplication.mApplication.getString(R.string.emobileSuperKey), str);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    public static String getDesString(String str) throws Exception {
        return EmobileSK.decryptEmobileSK(EofficeApplication.mApplication.getString(R.string.emobileSuperKey), str);
    }

    /** True when some activity can answer the intent. */
    public static boolean isExistIntentCanResponse(Intent intent, Context context) {
        return !context.getPackageManager().queryIntentActivities(intent, 0).isEmpty();
    }
}
