/*
 * Downloads one attachment named by the launching intent and opens it when the download is done.
 * onCreate reads the URL, name and sign extras and starts DownLoadFile with a Handler. The handler
 * turns its messages into progress text, an automatic open or an error toast. isDownloaded and
 * filepath, both set by the completion message, gate the open button. openFile picks a viewer by
 * file suffix: office and PDF files go to an external signing app when the open_mobile_sign
 * setting is "1" and a sign extra exists, and everything else goes to a general view intent. A
 * result for request 226 closes the activity.
 */
package com.zalmevel.eoffice;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.FileProvider;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalmevel.eoffice.util.DownLoadFile;
import com.zalmevel.eoffice.util.LanguageUtil;
import com.zalmevel.eoffice.util.StringUtil;

import java.io.File;

/**
 * 附件下载
 */
@SuppressLint("HandlerLeak")
public class DownLoadActivity extends BaseActivity {
    public Button openBtn;//打开按钮
    public ProgressBar progressBar;//进度条
    public TextView textView;//进度提示文字
    String downloadUrl;//下载地址
    /**
     * Null means the signing-app path is never used; "1" selects Start_Type 2, and any other value
     * selects 0.
     */
    public String sign;
    Handler handler;//下载进度
    /**
     * Set only by the completion message; it decides whether the open button does anything.
     */
    Boolean isDownloaded = false;//是否下载完成
    Intent intent;//接收下载文件名字和文件下载地址
    String filepath;//下载文件的路径
    String name;//下载文件的名字
    int color;
    RelativeLayout head_layout;
    ImageView imageView;//返回按钮
    @Override
    @SuppressLint("HandlerLeak")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_down_load);
        openBtn = findViewById(R.id.open);
        progressBar = findViewById(R.id.progress);
        textView = findViewById(R.id.progress_text);
        imageView= findViewById(R.id.iv_back);
        // Built on the main thread, so its messages are handled there and may change views even
        // when they are sent from another thread.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    // The completion message carries the local path in obj. The path is stored
                    // before openFile is called because openFile reads filepath. Any exception
                    // during this automatic open shows the no-app toast.
                    case 123457:
                        try {
                            isDownloaded = true;
                            filepath = (String) msg.obj;

                            openBtn.setBackgroundColor(color);
                            openFile();
                        } catch (Exception e) {
                            Toast.makeText(DownLoadActivity.this, "您的手机里未安装相关应用，暂时无法打开此文件", Toast.LENGTH_LONG).show();
                        }
                        break;
                    case 123458:
                        // obj must be a Double and is shown as its plain text; for example, 42.5
                        // becomes "42.5".
                        double progress_data = (Double) msg.obj;
                        textView.setText(progress_data + "");
                        break;
                    case 123459:
                        Toast.makeText(EofficeApplication.mApplication, "网络异常，下载中断", Toast.LENGTH_SHORT).show();
                        break;
                }

            }
        };
        intent = getIntent();
        downloadUrl= intent.getStringExtra("downLoadUrl");
        name = intent.getStringExtra("name");
        sign=intent.getStringExtra("sign");
        DownLoadFile downLoadFile = new DownLoadFile();
        //下载文件
        downLoadFile.downLoadFile(downloadUrl, name, handler);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
       // This writes the static BaseActivity.themeColor, so the value becomes visible to every
       // other activity.
       themeColor = intent.getStringExtra("themeColor");
        // Default blue. A missing theme keeps it, and a theme string that parseColor rejects also
        // leaves it in place and skips the status-bar call.
        color = Color.parseColor("#017afd");
        if(StringUtil.isNotEmpty(themeColor))
        {
            try {
                color = Color.parseColor(themeColor);
                // setStatusBarColorBg ignores its argument, so the status bar is white whatever
                // the theme.
                setStatusBarColorBg(color);
            } catch (Exception e) {

            }
        }
         head_layout= findViewById(R.id.rl_download_head);
        head_layout.setBackgroundColor(color);
        // The button stays grey until the completion message recolors it.
        openBtn.setBackgroundResource(R.color.grey);
        openBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Until the download finishes the button stays grey and does nothing. Having no app
                // for the file shows the same toast as the automatic open.
                if (isDownloaded) {
                    openBtn.setBackgroundColor(color);
                    try {
                        openFile();
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(DownLoadActivity.this, "您的手机里未安装相关应用，暂时无法打开此文件", Toast.LENGTH_LONG).show();
                    }
                } else {
                    openBtn.setBackgroundResource(R.color.grey);
                }
            }
        });

    }

    /**
     * super is BaseActivity.onKeyDown, so on back this activity finishes and the press also goes
     * through the double-press logic, which shows its toast and returns true.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    //打开文件
    public void openFile() {
        // Suffix checks are case-sensitive: "a.docx" takes this branch, while "a.DOCX" falls
        // through to the last, generic one.
        if(name.endsWith("doc")||name.endsWith("docx")||name.endsWith("ppt")
                ||name.endsWith("pptx")||name.endsWith("xls")||name.endsWith("xlsx")||name.endsWith("wps")) {
            // The signing path needs the open_mobile_sign setting at "1" (default "0") and a
            // non-null sign extra.
            if ("1".equals(LanguageUtil.getValue("open_mobile_sign", "0")) && sign != null) {
                if (ActivityUtil.checkPackage("com.yozo.office",DownLoadActivity.this)) {
                    try
                    {
                        Intent aIntent = new Intent(Intent.ACTION_VIEW);
                        aIntent.setClassName("com.yozo.office", "com.yozo.AppFrameActivity");
                        aIntent.putExtra("File_Name", name);
                        aIntent.putExtra("File_Path", filepath);
                        // The user name comes from the stored settings, falling back to "admin".
                        aIntent.putExtra("User_Name", LanguageUtil.getValue("username","admin"));
                        aIntent.putExtra("isNew", false);
                        if ("1".equals(sign)) {
                            aIntent.putExtra("Start_Type", 2);
                        } else {
                            aIntent.putExtra("Start_Type", 0);
                        }
                        // Request 226 makes onActivityResult finish this activity when the
                        // external app returns.
                        startActivityForResult(aIntent, 226);
                    }
                    catch (Exception e)
                    {
                        ActivityUtil.DisplayToast(DownLoadActivity.this, "请安装永中office");
                    }

                }
                else
                {
                    ActivityUtil.DisplayToast(DownLoadActivity.this, "请安装永中office");
                }
            }
            else
            {
                Intent intent = DownLoadFile.openFile(filepath);
                String contentTypeFor =ActivityUtil.fileType(name);
                if(Build.VERSION.SDK_INT >=Build.VERSION_CODES.N)
                { //判读版本是否在7.0以上
                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    Uri uri = FileProvider.getUriForFile(DownLoadActivity.this, "com.zalmevel.eoffice.fileProvider", new File(filepath));
                    intent.setDataAndType(uri, contentTypeFor);
                }
                // Throws ActivityNotFoundException when no app handles the type; the handler and
                // the button both catch it and show a toast.
                startActivity(intent);
            }
        }
        else if (name.endsWith("pdf")) {
            //开启移动签章时通过 yozoOpenPDF 打开
            if ("1".equals(LanguageUtil.getValue("open_mobile_sign", "0")) && sign != null)
            {
                // Unlike the office branch, no package check is made here; yozoOpenPDF starts an
                // implicit intent by action.
                yozoOpenPDF(filepath);
            }
            else {
                Intent intent = DownLoadFile.openFile(filepath);
                String contentTypeFor =ActivityUtil.fileType(name);
                if(Build.VERSION.SDK_INT >=Build.VERSION_CODES.N)
                { //判读版本是否在7.0以上
                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    Uri uri = FileProvider.getUriForFile(DownLoadActivity.this, "com.zalmevel.eoffice.fileProvider", new File(filepath));
                    intent.setDataAndType(uri, contentTypeFor);
                }
                startActivity(intent);
            }
        }
        else{
            // Every other suffix, including upper-case office and PDF suffixes, opens through the
            // generic view intent.
            Intent intent = DownLoadFile.openFile(filepath);
            String contentTypeFor =ActivityUtil.fileType(name);
            if(Build.VERSION.SDK_INT >=Build.VERSION_CODES.N)
            { //判读版本是否在7.0以上
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                Uri uri = FileProvider.getUriForFile(DownLoadActivity.this, "com.zalmevel.eoffice.fileProvider", new File(filepath));
                intent.setDataAndType(uri, contentTypeFor);
            }
            startActivity(intent);
        }
    }
    public void yozoOpenPDF(String filePath)
    {
        // Implicit intent by action string; File_Name receives the full path, the same value as
        // File_Path.
        Intent aIntent=new Intent("StartYozoPdfAAR");
        aIntent.putExtra("File_Path", filePath);
        aIntent.putExtra("File_Name", filePath);

        if ("1".equals(sign))
        {
            aIntent.putExtra("Start_Type", 2);
        }
        else {
            aIntent.putExtra("Start_Type", 0);
        }
        startActivityForResult(aIntent,226);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_CANCELED with a known path returns the path. The activity finishes on every
        // result for request 226.
        if(requestCode==226){
            if (StringUtil.isNotEmpty(filepath)&&resultCode==RESULT_CANCELED)
            {
            	Intent intent = new Intent();
            	intent.putExtra("officePath", filepath);
            	// Result code 5566 with the officePath extra hands the file path back to the
            	// activity that started this one for a result.
            	setResult(5566, intent);//设置返回结果
            }
        	finish();
        }
    }

}
