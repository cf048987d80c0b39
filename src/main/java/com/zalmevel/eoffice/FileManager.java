/*
 * Builds cache directory paths under this app's package folder, on external storage when it is
 * mounted and under the data directory otherwise. Nothing here creates the directories.
 */
package com.zalmevel.eoffice;

import android.os.Environment;

public class FileManager {

    public static String getSaveFilePath(){
        if(hasSDCard()){
            String path =getRootFilePath() + EofficeApplication.mApplication.getPackageName() + "/cache/files/";
            return path;
        }else{
            // Without mounted storage the path has no trailing slash, as in
            // ".../data/data/<package>/cache/files" versus
            // ".../Android/data/<package>/cache/files/", so callers that append a file name must
            // allow for both forms.
            return getRootFilePath() + EofficeApplication.mApplication.getPackageName() + "/cache/"+"files";
        }
    }

    public static String getCompresssSaveFilePath(){
        if(hasSDCard()){
            String path =getRootFilePath() + EofficeApplication.mApplication.getPackageName() + "/cache/CompressFiles/";
            return path;
        }else{
            return getRootFilePath() + EofficeApplication.mApplication.getPackageName() + "/cache/"+"CompressFiles";
        }
    }

    /**
     * 判断SDCard是否存在 [当没有外挂SD卡时，内置ROM也被识别为存在sd卡]
     */

    public static boolean hasSDCard() {
        String status = Environment.getExternalStorageState();
        if (!status.equals(Environment.MEDIA_MOUNTED)) {
            return false;
        }
        return true;
    }


    /**
     * 获取储存卡的根目录，android手机的数据存放地址
     */

    public static String getRootFilePath() {
        if (hasSDCard()) {
            return Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/";
        } else {
            return Environment.getDataDirectory().getAbsolutePath() + "/data/";
        }
    }
}
