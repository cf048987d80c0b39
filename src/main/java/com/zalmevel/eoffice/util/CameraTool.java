/*
 * Launches the camera, the gallery picker and the system crop screen, then turns whatever comes
 * back into a downscaled image file in the folder CACHE_PATH plus "image". One shared instance
 * carries state between the launch and the result: mImgUri names the temporary capture target,
 * isCrop with cropX and cropY selects the crop request, and isCache decides whether the saved copy
 * survives. Callers get the instance, set options, start a capture or pick, pass their own
 * onActivityResult arguments to onActivityResult, then read getCachePath or getBitmap. Each
 * resizePic variant shrinks the image to at most RESIZE_MIN_WIDTH wide and hands it to saveBitmap,
 * which names the file through getCaptrueUri and getFileName.
 */
package com.zalmevel.eoffice.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import com.zalmevel.eoffice.ActivityUtil;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Instances are created only through getInstance, so every caller in the process shares the same
 * options and pending request state.
 */
public class CameraTool {

    /**
     * Request codes passed to startActivityForResult; onActivityResult switches on them, and a
     * code outside its cases is ignored there.
     */
    public static final int     REQUEST_CAMERA_IMAGE        = 0x69;

    public static final int     REQUEST_CAMERA_CROP_IMAGE   = 0x46C;
    public static final int     REQUEST_GALLERY_CROP_IMAGE  = 0x46D;
    public static final int     REQUEST_PATH_CROP_IMAGE     = 0x46E;
    public static final int     REQUEST_GALLERY_IMAGE       = 0x6A;

    /**
     * Treated by onActivityResult exactly like REQUEST_CAMERA_IMAGE and the gallery codes
     * respectively.
     */
    private static final int    REQUEST_CODE_CAMMER_WEBVIEW = 0x5E;                                            // 添加WebView类型
    private static final int    REQUEST_CODE_PHOTO_WEBVIEW  = 0x5F;                                            // 添加WebView类型

    /**
     * Read once when the class loads; IMAGE_FILE is appended with no separator, so the working
     * folder is this string followed directly by "image".
     */
    public static final String  CACHE_PATH                  = ActivityUtil.getDeviceRootPath();

    private static final String IMAGE_FILE                  = "image";

    /**
     * Extension including the dot, used by getCaptrueUri to name saved files; when empty the name
     * gets ".png".
     */
    public String               imageType;

    private static final String IMAGE_TYPE                  = ".png";

    private static CameraTool   cameraTool;

    /**
     * Upper bound on the width of every image resizePic saves; narrower images keep their width.
     */
    private static final int    RESIZE_MIN_WIDTH            = 640;
    /**
     * Points at the fixed temp_data.png file in the working folder until onActivityResult replaces
     * it with the saved copy's path, or nulls it when isCache is false.
     */
    private Uri                 mImgUri                     = getTempUri(); // 设置拍照和图片裁剪后头像的保存路径
    private boolean             isCrop                      = false;     // 是否进行图片剪辑
    private int                 cropX;
    private int                 cropY;
    private boolean             isCache                     = true;     // 是否缓存

    private String              cachePath;
    private Bitmap              bitmap;
    private boolean             isUseTimeName;
    /**
     * Set by onActivityResult and read by getFileName to pick the name prefix; getFileName clears
     * it to 0.
     */
    private int                 currRequetCode;

    /**
     * The launch methods cast this to Activity, so it must be an Activity whenever they are
     * called.
     */
    private Context             activity;

    private CameraTool(Context activity){
        this.activity = activity;
    }

    /**
     * Creates the shared instance on first call and afterwards only rebinds its Context, keeping
     * every option and pending path set by earlier callers.
     */
    public static CameraTool getInstance( Context activity){
        if( null == cameraTool){
            cameraTool = new CameraTool( activity);
        }else {
            cameraTool.setActivity( activity);
        }
        return cameraTool;
    }

    /**
     * Maps a URI returned by a picker to a file-system path; the documents branch returns null
     * when getDataColumn finds no matching row.
     */
    @TargetApi( Build.VERSION_CODES.KITKAT)
    public static String getAbsoluteImagePath( Uri uri, Context activity){
        String filePath = uri.toString();
        // Plain media-store URIs are resolved by reading the DATA column of the row the URI itself
        // names.
        if( filePath.startsWith("content://media/external/images")){
            /* 从相册查询出来的 */
            String[] proj = { MediaStore.Images.Media.DATA };
            Cursor cursor = ((Activity)activity).managedQuery( uri, proj, null, null, null);
            int column_index = cursor.getColumnIndexOrThrow( MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            filePath = cursor.getString( column_index);
        }else if( filePath.startsWith("content://com.android.providers.media.documents")){
            /* 从文件中查询出来的 */
            String wholeID = DocumentsContract.getDocumentId( uri);   // 使用':'分割
            // A document ID has the form type:id, e.g. "image:42" gives id "image" and imgID "42";
            // the type picks which media table is searched by _ID.
            String id = wholeID.split( ":")[ 0];
            String imgID = wholeID.split( ":")[ 1];

            Uri contentUri = null;
            if( "image".equals(id)){
                contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            }else if( "video".equals(id)){
                contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            }else if( "audio".equals(id)){
                contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            }
            String selection = MediaStore.Images.Media._ID + "=?";
            String[] selectionArgs = { imgID };
            filePath = getDataColumn( activity, contentUri, selection, selectionArgs);
        }else {
            filePath = uri.getPath();
        }
        return filePath;
    }

    /**
     * Queries only the DATA column and returns it from the first row, or null if the query yields
     * no cursor or no rows; a non-null cursor is closed in every case.
     */
    public static String getDataColumn( Context context, Uri uri, String selection, String[] selectionArgs){
        Cursor cursor = null;
        String column = MediaStore.Images.Media.DATA;
        String[] projection = { column };
        try {
            cursor = context.getContentResolver().query( uri, projection, selection, selectionArgs, null);
            if( cursor != null && cursor.moveToFirst()){
                int column_index = cursor.getColumnIndexOrThrow( column);
                return cursor.getString( column_index);
            }
        }finally {
            if( cursor != null){
                cursor.close();
            }
        }
        return null;
    }

    /**
     * 设置拍照和图片裁剪后的保存名称是否用时间来命名
     * @param useTimeName 默认false
     */
    public void setUseTimeName( boolean useTimeName){
        this.isUseTimeName = useTimeName;
    }

    /**
     * 设置在进行拍照时是否需要进行剪切
     * @param isCrop true则需要裁剪
     * @param x  裁剪输出的宽度
     * @param y  裁剪输出的高度
     */
    public void setCrop( boolean isCrop, int x, int y){
        // cropX and cropY become outputX and outputY of both the gallery and camera crop intents,
        // while the aspect ratio stays fixed at 1:1.
        this.isCrop = isCrop;
        this.cropX = x;
        this.cropY = y;
    }

    /**
     * 返回是否需要进行缓存-默认为true
     * @return true需要缓存
     */
    public boolean isCache(){
        return isCache;
    }

    /**
     * 设置是否需要进行缓存，如果不需要缓存则会在进行{@link #onActivityResult(int, int, Intent)}时提取到数据则删除对应的数据
     * PS：在设置不进行缓存上，功能能结束一个功能后则必须在该页面调用一次{@link #reset()}功能
     * @param isCache 是否需要进行
     */
    public void setCache( boolean isCache){
        this.isCache = isCache;
    }

    /**
     * 返回最近截取到图片数据的保存地址，当{@link #isCache()}为true时表示所操作的图片地址
     * @return 最近截取到图片的保存地址
     */
    public String getCachePath(){
        return cachePath;
    }

    /**
     * 获取当前缓存的，由系统返回的数据
     * @return Bitmap
     */
    public Bitmap getBitmap(){
        return this.bitmap;
    }

    /**
     * 设置当前的Activity
     * @param activity Activity
     */
    public void setActivity( Context activity){
        if( this.activity != activity){
            this.activity = activity;
        }
    }

    /**
     * 重置保存路径并释放缓存的图片
     */
    public void reset(){
        // Rebuilding the temp URI also recreates the working folder if it was removed.
        this.mImgUri = null;
        this.mImgUri = getTempUri(); // 设置拍照和图片裁剪后头像的保存路径

        // Recycling means a Bitmap obtained earlier from getBitmap must not be drawn after this
        // call.
        if( null != bitmap){
            bitmap.recycle();
            bitmap = null;
        }
        this.cachePath = null;
    }

    /**
     * 向手机相册发出获取地址
     */
    public void getPictureFromGallery(){
        // reset runs first, so the bitmap and cachePath from the previous request are discarded
        // before a new pick starts.
        this.reset();
        if( mImgUri == null){
            return;
        }

        Intent galleryIntent = new Intent( Intent.ACTION_GET_CONTENT, null);
        galleryIntent.setType( "image/*");
        galleryIntent.setAction( Intent.ACTION_GET_CONTENT);
        galleryIntent.addCategory( Intent.CATEGORY_OPENABLE);

        // These extras and EXTRA_OUTPUT take effect only if the picking app reads them; when it
        // writes nothing to mImgUri, onActivityResult falls back to the URI in the returned
        // Intent.
        galleryIntent.putExtra( "outputFormat", Bitmap.CompressFormat.PNG.toString());
        galleryIntent.putExtra( MediaStore.EXTRA_OUTPUT, mImgUri);
        galleryIntent.putExtra( "noFaceDetection", true);

        // With return-data false the cropped image is expected in the mImgUri file, which the
        // gallery branch of onActivityResult reads first.
        if( isCrop){
            galleryIntent.putExtra( "crop", "true");
            galleryIntent.putExtra( "aspectX", 1);// 裁剪框比例
            galleryIntent.putExtra( "aspectY", 1);
            galleryIntent.putExtra( "outputX", cropX);// 输出图片大小
            galleryIntent.putExtra( "outputY", cropY);
            galleryIntent.putExtra( "return-data", false);
            ((Activity)activity).startActivityForResult( galleryIntent, REQUEST_GALLERY_CROP_IMAGE);
        }else {
            galleryIntent.putExtra( "return-data", false);
            ((Activity)activity).startActivityForResult( galleryIntent, REQUEST_GALLERY_IMAGE);
        }
    }

    /**
     * 向手机相册发出获取地址
     */
    public void getPictureFromGallery( int Resqustcode){
        // Same request as the no-argument version but with the caller's code in both branches;
        // that code decides which onActivityResult case handles the result, so a gallery code is
        // needed for gallery processing.
        this.reset();
        if( mImgUri == null){
            return;
        }

        Intent galleryIntent = new Intent( Intent.ACTION_GET_CONTENT, null);
        galleryIntent.setType( "image/*");
        galleryIntent.setAction( Intent.ACTION_GET_CONTENT);
        galleryIntent.addCategory( Intent.CATEGORY_OPENABLE);

        galleryIntent.putExtra( "outputFormat", Bitmap.CompressFormat.PNG.toString());
        galleryIntent.putExtra( MediaStore.EXTRA_OUTPUT, mImgUri);
        galleryIntent.putExtra( "noFaceDetection", true);

        if( isCrop){
            galleryIntent.putExtra( "crop", "true");
            galleryIntent.putExtra( "aspectX", 1);// 裁剪框比例
            galleryIntent.putExtra( "aspectY", 1);
            galleryIntent.putExtra( "outputX", cropX);// 输出图片大小
            galleryIntent.putExtra( "outputY", cropY);
            galleryIntent.putExtra( "return-data", false);
            ((Activity)activity).startActivityForResult( galleryIntent, Resqustcode);
        }else {
            galleryIntent.putExtra( "return-data", false);
            ((Activity)activity).startActivityForResult( galleryIntent, Resqustcode);
        }
    }

    /**
     * 跳转调用摄像头，当使用该功能来进行截器头像的时候需要对该功能作使用{@link #setUseTimeName(boolean)}设置
     * @param ResqustCode 动作编码
     */
    public void takePicture( int ResqustCode){
        // Clearing imageType makes the saved copy of this photo get the default ".png" extension.
        imageType = "";
        this.reset();
        if( mImgUri == null){
            return;
        }
        Intent captrueIntent = new Intent( MediaStore.ACTION_IMAGE_CAPTURE, null);
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){//如果在Android7.0以上,使用FileProvider获取Uri
            // The file built here is the same temp_data.png that getTempUri put in mImgUri, so
            // onActivityResult finds the photo through mImgUri even though the camera was given a
            // content URI.
            String fileName = "temp_data"+ IMAGE_TYPE;
            File dirFile = new File( CACHE_PATH + IMAGE_FILE);
            if( !dirFile.exists()){
                dirFile.mkdirs();
            }
            File myCaptureFile = new File( dirFile, fileName);
            Uri photoOutputUri = FileUtils.getFileProvideUri( activity, myCaptureFile);
            captrueIntent.putExtra( MediaStore.EXTRA_OUTPUT, photoOutputUri);
        }else{
            captrueIntent.putExtra( MediaStore.EXTRA_OUTPUT, mImgUri);
        }

        ((Activity)activity).startActivityForResult( captrueIntent, ResqustCode);
    }

    /**
     * 处理拍照、相册选择和裁剪的返回结果。<br>
     * 若不进行剪切{@link #isCrop}为false则会把图片缩放到适合客户端的大小
     */
    public void onActivityResult( int requestCode, int resultCode, Intent data){
        // Stored before any resizing so getFileName, reached through saveBitmap, can choose the
        // camera_ or pic_ prefix for this request.
        currRequetCode = requestCode;

        switch( requestCode){
        case REQUEST_CAMERA_IMAGE:
        case REQUEST_CODE_CAMMER_WEBVIEW:
            // A cancelled camera wrote no photo, so there is nothing to crop or copy.
            if( resultCode != Activity.RESULT_OK)
                break;
            if( isCrop){//裁剪
                // The crop screen reads the captured temp file and, with return-data true, returns
                // the cropped Bitmap in the "data" extra, which the REQUEST_CAMERA_CROP_IMAGE case
                // picks up.
                Intent intent = new Intent( "com.android.camera.action.CROP");//调用剪裁
                intent.putExtra( "crop", "true");
                if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){//如果在Android7.0以上,使用FileProvider获取Uri
                    intent.setDataAndType( FileUtils.getFileProvideUri( activity, new File( mImgUri.getPath())), "image/*");
                    intent.addFlags( Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }else{
                    intent.setDataAndType( mImgUri, "image/*");
                }
                intent.putExtra( "outputX", cropX);
                intent.putExtra( "outputY", cropY);
                intent.putExtra( "aspectX", 1);
                intent.putExtra( "aspectY", 1);
                intent.putExtra( "return-data", true);
                ((Activity)activity).startActivityForResult( intent, REQUEST_CAMERA_CROP_IMAGE);
            }else{//不裁剪
                // resizePic(Uri) saves a scaled copy and deletes the temp capture file, so the
                // original photo is gone after this line.
                cachePath = resizePic( mImgUri);//生成适代码大小的图片

                if( cachePath != null){
                    // After takePicture cleared imageType the saved name ends in ".png", so
                    // imageType becomes ".png" here.
                    int lastIndex = cachePath.lastIndexOf( ".");
                    imageType = cachePath.substring( lastIndex, cachePath.length());
                    if( StringUtil.isNotEmpty( cachePath)){
                        mImgUri = Uri.parse( cachePath);
                    }

                    // With caching off the saved copy is deleted at once and both path fields
                    // cleared, but the scaled Bitmap stays in the bitmap field set by resizePic,
                    // so getBitmap still returns it.
                    if( !isCache){
                        if( mImgUri != null){
                            FileUtils.deleteFile( mImgUri.getPath());
                        }
                        mImgUri = null;
                        cachePath = null;
                    }
                }
            }
            break;
        case REQUEST_GALLERY_IMAGE:
        case REQUEST_GALLERY_CROP_IMAGE:
        case REQUEST_CODE_PHOTO_WEBVIEW:
            // Without a returned Intent nothing is read or saved for this request.
            if( data != null){
                // Tries the mImgUri file first, which exists only if the picker honoured
                // EXTRA_OUTPUT; resizePic returns null when that file is missing.
                cachePath = resizePic( mImgUri);//已经被裁剪并生成了appDir的jpg
                if( StringUtil.isEmpty( cachePath)){//选择的是系统相册界面
                    Uri uri = data.getData();
                    String picPath = getAbsoluteImagePath( uri, activity);
                    // The extension including the dot, e.g. ".jpg", is reused for the saved copy's
                    // name. A path without a '.' (or no path at all) keeps the default ".png".
                    int lastIndex = picPath == null ? -1 : picPath.lastIndexOf( ".");
                    imageType = lastIndex < 0 ? "" : picPath.substring( lastIndex, picPath.length());
                    cachePath = resizePic( picPath);//生成适代码大小的图片

                    // Caching stays switched on for this instance from here on, so this copy and
                    // later ones are kept until setCache(false) is called again.
                    if( !isCache)
                        isCache = true;
                }

                if( StringUtil.isNotEmpty( cachePath))
                    mImgUri = Uri.parse( cachePath);

                // Only the EXTRA_OUTPUT path can arrive here with isCache false, because the
                // fallback above turns caching on.
                if( !isCache){
                    if( mImgUri != null){
                        FileUtils.deleteFile( mImgUri.getPath());
                    }
                    mImgUri = null;
                    cachePath = null;
                }
            }
            break;
        case REQUEST_CAMERA_CROP_IMAGE:
        case REQUEST_PATH_CROP_IMAGE:
            if( data != null){
                // This first deletion removes the temp file named by mImgUri before the crop's
                // Bitmap is saved; the block below removes the newly saved copy.
                if( !isCache){
                    if( mImgUri != null){
                        FileUtils.deleteFile( mImgUri.getPath());
                    }
                    mImgUri = null;
                    cachePath = null;
                }

                // Kept in the field, so getBitmap still gives the crop when its file is not cached.
                bitmap = data.getParcelableExtra( "data");
                // A missing "data" extra makes resizePic return null, leaving cachePath null.
                cachePath = resizePic( bitmap);//已经被裁剪并生成了appDir的jpg

                if( StringUtil.isNotEmpty( cachePath)){
                    mImgUri = Uri.parse( cachePath);
                }

                if( !isCache){
                    if( mImgUri != null){
                        FileUtils.deleteFile( mImgUri.getPath());
                    }
                    mImgUri = null;
                    cachePath = null;
                }
            }
            break;
        }
    }

    /**
     * Deletes the source file after resizing even when resizing returned null; the temp URI's
     * getPath is its file-system path.
     */
    private String resizePic( Uri mImgUri){
        String srcPath = mImgUri.getPath();
        String rtn = resizePic( srcPath);

        /* 成功拍照后删除掉原拍照图片 */
        FileUtils.deleteFile( srcPath);
        return rtn;
    }

    /**
     * Re-encodes the given Bitmap as JPEG in memory, decodes it again with a power-of-two
     * inSampleSize, then scales by the remaining factor so the result is at most RESIZE_MIN_WIDTH
     * wide.
     */
    public String resizePic( Bitmap temp){
        // A crop app that returns no "data" extra gives no bitmap and so no copy.
        if( temp == null)
            return null;
        BitmapFactory.Options opt = new BitmapFactory.Options();

        int bmpWidth = temp.getWidth();
        int minWidth = bmpWidth > RESIZE_MIN_WIDTH ? RESIZE_MIN_WIDTH : bmpWidth;
        int inSampleSize = 1;
        if( bmpWidth > 0 && minWidth > 0){
            // Example: width 3000 halves to 1500 then 750 with inSampleSize 4 and stops because
            // 375 is not above 640; scale is 640/750, about 0.853, giving about 640 pixels. Width
            // 500 keeps inSampleSize 1 and scale 1.
            while( bmpWidth / 2 > minWidth){
                bmpWidth /= 2;
                inSampleSize *= 2;
            }
            float scale = (minWidth * 1.0f) / bmpWidth;

            opt.inJustDecodeBounds = false;
            opt.inDither = false;
            opt.inSampleSize = inSampleSize;
            opt.inScaled = false;
            opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            temp.compress( Bitmap.CompressFormat.JPEG, 100, os);
            // The Rect argument of decodeStream receives the image's padding; the size reduction
            // comes from inSampleSize in opt.
            Bitmap bitmap = BitmapFactory.decodeStream( new ByteArrayInputStream(
                    os.toByteArray()), new Rect( 0, 0, temp.getWidth(), temp.getHeight()), opt);
            //缩放图片
            Matrix matrix = new Matrix();
            matrix.postScale( scale, scale);
            // 按采样后的尺寸截取，避免超出解码后图片的范围
            temp = Bitmap.createBitmap( bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            return saveBitmap( temp);
        }
        return null;
    }

    /**
     * Reads the EXIF orientation, decodes only the bounds to learn the width, computes the same
     * sampling and scale as the Bitmap overload, then decodes at the sampled size in RGB_565 and
     * applies scale and rotation in one createBitmap. Returns null for an empty or missing path,
     * an unreadable size or a failed decode.
     */
    public String resizePic( String srcPath){

        if( StringUtil.isEmpty( srcPath) || !FileUtils.hasFile( srcPath))
            return null;

        int orientation = 0;
        try{
            ExifInterface exif = new ExifInterface( srcPath);
            // A missing tag makes parseInt throw, which is caught, so orientation stays 0 and no
            // rotation is applied.
            orientation = Integer.parseInt( exif.getAttribute( ExifInterface.TAG_ORIENTATION));
        }catch( IOException e){

            e.printStackTrace();
        }catch( Exception exception){
            exception.printStackTrace();
        }

        System.gc();
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inJustDecodeBounds = true;     // 只描边，不读取数据

        // 主要是调用decodeFile方法，参数是指定的图片路径。
        bitmap = BitmapFactory.decodeFile( srcPath, opt);
        // With inJustDecodeBounds set, decodeFile returns no pixels, so the width comes from
        // opt.outWidth.
        int bmpWidth = opt.outWidth;
        int minWidth = bmpWidth > RESIZE_MIN_WIDTH ? RESIZE_MIN_WIDTH : bmpWidth;

        // A width of 0 or less means the file could not be read as an image, so nothing is saved.
        if( bmpWidth > 0 && minWidth > 0){
            int inSampleSize = 1;
            // 处理压缩比例
            while( bmpWidth / 2 > minWidth){
                bmpWidth /= 2;
                inSampleSize *= 2;
            }
            float desWidth = minWidth * 1.0F;
            float scale = desWidth / bmpWidth;

            opt.inJustDecodeBounds = false;
            opt.inDither = false;
            opt.inSampleSize = inSampleSize;
            opt.inScaled = false;
            opt.inPreferredConfig = Bitmap.Config.RGB_565;   //设置让图片占用最小的空间
            opt.inPurgeable = true;
            opt.inTempStorage = new byte[1024 * 100];

            // bitmap回收--第一次加载bitmap
            if( bitmap != null){
                bitmap.recycle();
                bitmap = null;
            }

            bitmap = BitmapFactory.decodeFile( srcPath, opt);
            if( bitmap == null)
                return null;

            Matrix matrix = new Matrix();
            matrix.postScale( scale, scale);
            // Rotation is added after scaling so the saved copy is upright; any other EXIF value,
            // including the flip values, leaves it unrotated.
            if( orientation == ExifInterface.ORIENTATION_ROTATE_90)
                matrix.postRotate( 90);
            else if( orientation == ExifInterface.ORIENTATION_ROTATE_270)
                matrix.postRotate( -90);
            else if( orientation == ExifInterface.ORIENTATION_ROTATE_180)
                matrix.postRotate( 180);

            // The scaled, rotated result replaces the bitmap field, so getBitmap returns this
            // image after a camera or gallery result.
            bitmap = Bitmap.createBitmap( bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            return this.saveBitmap( bitmap);
        }
        return null;
    }

    /**
     * 保存Bitmap到缓存目录
     * @param bm 对应的图片
     * @return 图片保存的地址
     */
    public String saveBitmap( Bitmap bm){
        /* 保存地址使用时间戳或UUID，重复拍照则会创建新的图片，不会对原图片进行覆盖 */
        Uri fileUri = getCaptrueUri();

        BufferedOutputStream bos = null;
        // getCaptrueUri has already run, so a new file name is generated and a time-based name
        // used up even when bm is null.
        if( fileUri == null || bm == null) return null;
        String imgPath = fileUri.getPath();
        File myCaptureFile = new File( imgPath);
        try{
            bos = new BufferedOutputStream( new FileOutputStream( myCaptureFile));

            // The bytes are JPEG at quality 98 whatever extension getCaptrueUri chose.
            bm.compress( Bitmap.CompressFormat.JPEG, 98, bos);
            bos.flush();
            imgPath = myCaptureFile.getAbsolutePath();
        }catch( FileNotFoundException e){
            e.printStackTrace();
            // Any write failure returns null, which onActivityResult treats as having no saved
            // copy.
            imgPath = null;
        }catch( IOException e){
            e.printStackTrace();
            imgPath = null;
        }finally{
            if( bos != null){
                try{
                    bos.close();
                }catch( IOException e){
                    e.printStackTrace();
                }
            }
        }

        return imgPath;
    }

    /**
     * Each call asks getFileName for a new name and creates the working folder if it is missing or
     * is not a directory.
     */
    public Uri getCaptrueUri(){
        String fileName;
        if( StringUtil.isEmpty( imageType)){
            fileName = getFileName() + IMAGE_TYPE;
        }else {
            fileName = getFileName() + imageType;
        }
        File dirFile = new File( CACHE_PATH + IMAGE_FILE);
        if( !dirFile.exists() || !dirFile.isDirectory()){
            dirFile.mkdirs();
        }
        File myCaptureFile = new File( dirFile, fileName);
        return Uri.fromFile( myCaptureFile);
    }

    /**
     * Always the same temp_data.png path, so each new capture or crop target overwrites the
     * previous temporary file.
     */
    private Uri getTempUri(){
        String fileName = "temp_data" + IMAGE_TYPE;

        File dirFile = new File( CACHE_PATH + IMAGE_FILE);
        if( !dirFile.exists()){
            dirFile.mkdirs();
        }
        File myCaptureFile = new File( dirFile, fileName);
        return Uri.fromFile( myCaptureFile);
    }

    /**
     * A time-based name works once: it clears isUseTimeName, so the next save gets a UUID unless
     * setUseTimeName(true) is called again. Both branches reset currRequetCode to 0.
     */
    public String getFileName(){
        if( isUseTimeName){
            String head = "";
            // Crop result codes get no prefix; a camera result, for example, saves as camera_
            // followed by a 14-digit yyyyMMddHHmmss stamp.
            if( currRequetCode == CameraTool.REQUEST_CAMERA_IMAGE || currRequetCode == CameraTool.REQUEST_CODE_CAMMER_WEBVIEW){
                head = "camera_";
            }else if( currRequetCode == REQUEST_GALLERY_IMAGE || currRequetCode == REQUEST_GALLERY_CROP_IMAGE || currRequetCode == REQUEST_CODE_PHOTO_WEBVIEW){
                head = "pic_";
            }
            Date now = new Date();
            SimpleDateFormat dateFormat = new SimpleDateFormat( "yyyyMMddHHmmss");// 可以方便地修改日期格式
            isUseTimeName = false;
            currRequetCode = 0;
            return head + dateFormat.format( now);
        }else {
            //  生成一个图片名称,UUID为了不重复
            currRequetCode = 0;
            return StringUtil.getUUID();
        }
    }
}
