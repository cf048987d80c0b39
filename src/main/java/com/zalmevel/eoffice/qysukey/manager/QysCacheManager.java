/*
 * Caches seal data per certificate serial in a static map and in files under an app-private
 * directory. A save writes the bytes to a file named serial plus file name, then puts a Base64
 * copy into the map under the serial. A load checks the map first; on a miss it reads the first
 * listed matching file into a new model without adding it to the map. A delete removes matching
 * files and the map entry.
 */
package com.zalmevel.eoffice.qysukey.manager;

import android.content.Context;
import android.util.Log;

import com.zalmevel.eoffice.util.Base64;
import com.zalmevel.eoffice.qysukey.bean.UkeyModel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * 本地缓存
 */


public class QysCacheManager {
    private QysCacheManager() {
    }

    /**
     * Keyed by certificate serial; filled only by savaUkeyDiskCache and cleared per key by
     * deleteUkeyCache.
     */
    private static Map<String, UkeyModel> mCacheMap = new HashMap<>();
    private static final String QYS_INTERNAL = "qysukey";

    /**
     * 加载Ukey证书缓存，先查内存再查磁盘
     *
     * @param certSN
     */
    private static UkeyModel getCache(Context mContext, String certSN) {
        UkeyModel ukeyModel;
        // A disk hit is returned but not put into the map, so each later call for that serial
        // reads the file again.
        ukeyModel = loadUkeyMemoryCache(certSN);
        if (ukeyModel == null) {
            ukeyModel = loadUkeyDiskCache(mContext, certSN);
        }
        return ukeyModel;
    }

    /**
     * 加载内存缓存
     *
     * @param certSN
     */
    public static UkeyModel loadUkeyMemoryCache(String certSN) {
        UkeyModel ukeyModel = mCacheMap.get(certSN);

        return ukeyModel;
    }

    /**
     * 加载磁盘缓存
     *
     * @param context
     * @param certSN
     */
    public static UkeyModel loadUkeyDiskCache(Context context, String certSN) {
        UkeyModel ukeyModel = null;
        File destFile = null;
        File rootDir = new File(getInternalQiYueSuoPath(context));
        if (rootDir.isDirectory()) {
            File[] files = rootDir.listFiles();
            for (File file : files) {
                // The name must contain the serial and be longer than it: for serial 123,
                // 123seal.png matches but a file named 123 does not. Matching is by substring, so
                // serial 23 also matches 123seal.png.
                if (file.getName().contains(certSN) && file.getName().length() > certSN.length()) {
                    destFile = file;
                    break;
                }
            }
        }

        if (destFile != null) {
            try {
                FileInputStream inputStream = new FileInputStream(destFile);
                // The whole file goes into one buffer sized by available(), and that length is
                // stored as the seal file length.
                int length = inputStream.available();
                byte[] bytes = new byte[length];
                inputStream.read(bytes);
                inputStream.close();
                String base64Seal = Base64.encodeBase64String(bytes);
                ukeyModel = new UkeyModel();
                // Here the model gets the full on-disk name, serial prefix included, while a save
                // passes only the given file name.
                ukeyModel.setSealModel(base64Seal, destFile.getName());
                ukeyModel.setSealFileLen(length);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return ukeyModel;
    }

    /**
     * 保存单个Ukey缓存
     *
     * @param certSN
     */
    public static void savaUkeyDiskCache(Context context, String certSN, String filename, byte[] bytes) {
        // Serial and filename are joined with no separator: 123 and seal.png give 123seal.png,
        // which the disk loader finds by the serial substring.
        String path = getInternalQiYueSuoPath(context) + File.separator + certSN + filename;
        File file = new File(path);
        try {
            FileOutputStream fos = new FileOutputStream(file);
            fos.write(bytes);
            fos.flush();
            fos.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Reached even when the write threw, so the map is updated either way; an existing model
        // for the serial is reused and its seal replaced.
        UkeyModel ukeyModel = loadUkeyMemoryCache(certSN);
        if (ukeyModel == null) {
            ukeyModel = new UkeyModel();
        }

        ukeyModel.setSealModel(Base64.encodeBase64String(bytes), filename);
        mCacheMap.put(certSN, ukeyModel);
    }

    /**
     * 获取内部存储路径
     *
     * @return 文件路径
     */
    private static String getInternalQiYueSuoPath(Context mContext) {
        String path = "";
        // Every cache operation resolves the directory here, so each call also logs the path.
        path = mContext.getDir(QYS_INTERNAL, Context.MODE_PRIVATE).getAbsolutePath();
        if (!isFileExists(path)) {
            createSDDir(path);
        }
        showPathTag(path);
        return path;
    }

    /**
     * 判断文件路径是否存在
     *
     * @param path
     */
    private static boolean isFileExists(String path) {
        File f = new File(path);
        return f.exists();
    }

    /**
     * 创建目录
     *
     * @param path
     */
    private static File createSDDir(String path) {
        File dir = new File(path);
        dir.mkdirs();
        return dir;
    }

    /**
     * 删除单个Ukey缓存
     *
     * @param context
     * @param certSN
     */
    public static void deleteUkeyCache(Context context, String certSN) {
        File cacheDir = new File(getInternalQiYueSuoPath(context));
        if (cacheDir.isDirectory()) {
            File[] listFiles = cacheDir.listFiles();
            for (File file : listFiles) {
                // Deletes every file whose name contains certSN.
                if (file.getName().contains(certSN)) {
                    if (file.isFile()) {
                        file.delete();
                    }
                }
            }
        }
        // The memory entry is removed whether or not any file matched.
        mCacheMap.remove(certSN);
    }

    /**
     * 输出路径日志
     *
     * @param path
     */
    private static void showPathTag(String path) {
        Log.i("TAG", path, null);
    }

}
