/*
 * Exposes UKey Bluetooth signing operations to a web page. One shared instance is registered on a
 * WebView as the JavaScript object "android", and each page call passes a JSON string holding a
 * funcId and optional args (sn, digest, pin). Each entry point parses that string, calls the UKey
 * or Bluetooth manager, builds a reply with H5ParamsUtils, and answers by loading a javascript:
 * URL that invokes window.jsBridge.callBacks[funcId]. registJSFunction must run first, because it
 * stores the WebView and Context that replies, scanning and dialogs use. All replies and dialogs
 * go through one static main-thread Handler, which unRegistJSFunction clears after disconnecting
 * the key.
 */
package com.zalmevel.eoffice.qysukey;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.TextView;

import com.zalmevel.eoffice.R;
import com.zalmevel.eoffice.qysukey.bean.ArgsBean;
import com.zalmevel.eoffice.qysukey.bean.JsParamsBean;
import com.zalmevel.eoffice.qysukey.impl.QysConnectListener;
import com.zalmevel.eoffice.qysukey.impl.QysReadSealListener;
import com.zalmevel.eoffice.qysukey.impl.QysScanResultListener;
import com.zalmevel.eoffice.qysukey.impl.QysSignResultListener;
import com.zalmevel.eoffice.qysukey.impl.QysVerifyPinListener;
import com.zalmevel.eoffice.qysukey.manager.QysUkeyBluetoothManager;
import com.zalmevel.eoffice.qysukey.manager.QysUkeyManager;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @Description: <UKey--JS交互>
 */
public class QysH5Ukey_JSFunction {

    /**
     * WebView that receives every reply; it is replaced on each registJSFunction call, so replies
     * go to the most recently registered page.
     */
    private WebView mWebview;
    /**
     * Context from the last registration, used for the scanner, the Bluetooth dialog and resource
     * lookups.
     */
    private Context mContext;
    private static QysH5Ukey_JSFunction instance;
    /**
     * Bound to the main looper because WebView.loadUrl and showing a dialog must happen on the UI
     * thread, while JavascriptInterface methods are invoked on a WebView background thread. It is
     * static, so one queue serves every registration and unRegistJSFunction can flush it.
     */
    private static Handler handler = new Handler(Looper.getMainLooper());

    private QysH5Ukey_JSFunction() {
    }

    /**
     * Creates the instance on the first call and returns the same object afterwards, so its
     * WebView and Context fields are shared by all callers.
     */
    public static QysH5Ukey_JSFunction getInstance() {
        if (instance == null) {
            instance = new QysH5Ukey_JSFunction();
        }
        return instance;
    }

    /**
     * 在js bridge已载入浏览器时注册方法
     *
     * @param webview
     */
    public void registJSFunction(Context context, WebView webview) {
        this.mWebview = webview;
        this.mContext = context;
        // The key manager is initialised before the interface is exposed, so it is ready by the
        // time the page makes its first call.
        QysUkeyManager.getInstance().init(context);
        // Exposes the singleton under the name "android", so the page calls, for example,
        // window.android.qysUKeySign_connect(jsonString).
        mWebview.addJavascriptInterface(this.instance, "android");
    }

    /**
     * 关闭浏览器，回收资源
     */
    public void unRegistJSFunction() {
        QysUkeyManager.getInstance().disconnect();//断开ukey连接
        // Drops any reply or dialog still queued, so nothing is loaded into the page after it
        // closes.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * 获取当前手机蓝牙开关状态
     *
     * @param jsParams
     */
    @JavascriptInterface
    public void qysUKeySign_getBluetoothStatus(final String jsParams) {
        final JsParamsBean jsParamsBean = traslateJsParams(jsParams);
        BluetoothAdapter blueAdapter = BluetoothAdapter.getDefaultAdapter();

        // A null adapter means the device has no Bluetooth, and that case is reported the same way
        // as Bluetooth being switched off.
        boolean bluetoothEnable = blueAdapter!=null && blueAdapter.isEnabled();
        String returnParams = H5ParamsUtils.getInstance()
                .addParentParams("code", bluetoothEnable?QysErrorCode.UEKY_SUCCESS:QysErrorCode.UKEY_ERR_BLUEDISABLE)
                .addParams("bluetoothStatus", bluetoothEnable?"1":"0")
                .build();
        // The reply is queued before the dialog, so the page receives the status before the prompt
        // appears.
        androidReturnDataToJS(jsParamsBean.getFuncId(), returnParams);
        if (!bluetoothEnable) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    showBlueToothDisableDialog();
                }
            });
        }
    }

    /**
     * 扫描UKey，返回UKey序列号列表
     *
     * @param jsParams
     */
    @JavascriptInterface
    public void qysUKeySign_ukeylist(final String jsParams) {
        final JsParamsBean jsParamsBean = traslateJsParams(jsParams);
        // Scanning starts even when Bluetooth is off. Each scan result is sent to the same funcId
        // as a "list" of serial numbers.
        QysUkeyBluetoothManager.getInstance(mContext).startScan(new QysScanResultListener() {
            @Override
            public void onScanResult(List<String> deviceList) {
                String returnParams = H5ParamsUtils.getInstance()
                        .addParams("list", deviceList)//ukey序列号列表
                        .build();
                androidReturnDataToJS(jsParamsBean.getFuncId(), returnParams);
            }
        });

        BluetoothAdapter blueAdapter = BluetoothAdapter.getDefaultAdapter();
        boolean bluetoothEnable = blueAdapter!=null && blueAdapter.isEnabled();
        // When Bluetooth is off, this method only shows a prompt; no error code is returned to the
        // page.
        if (!bluetoothEnable) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    showBlueToothDisableDialog();
                }
            });
        }
    }

    /**
     * 判断当前的UKey是否已连接
     *
     * @param jsParams
     */
    @JavascriptInterface
    public void qysUKeySign_getConnectedDevice(final String jsParams) {
        JsParamsBean jsParamsBean = traslateJsParams(jsParams);

        String connectSn = QysUkeyManager.getInstance().getConnectDeviceSn();
        String returnParams = H5ParamsUtils.getInstance()
                .addParentParams("code", !TextUtils.isEmpty(connectSn)?QysErrorCode.UEKY_SUCCESS:QysErrorCode.UKEY_ERR_DISCONNECTED)
                .addParams("sn", connectSn)
                .build();
        androidReturnDataToJS(jsParamsBean.getFuncId(), returnParams);
    }

    /**
     * 根据UKey序列号，连接对应的UKey
     *
     * @param jsParams
     */
    @JavascriptInterface
    public void qysUKeySign_connect(final String jsParams) {
        final JsParamsBean jsParamsBean = traslateJsParams(jsParams);

        // getArgs() is only set when the request JSON contained "args", and sn stays unset when
        // that key was missing.
        QysUkeyManager.getInstance().startConnect(jsParamsBean.getArgs().getSn(), new QysConnectListener() {
            @Override
            public void onConnected() {
                String returnParams = H5ParamsUtils.getInstance()
                        .addParams("connected","1")//0：未连接  1：已连接 转换为字串型
                        .build();
                androidReturnDataToJS(jsParamsBean.getFuncId(), returnParams);
            }

            @Override
            public void onConnectFaild(String errMsg) {
                String returnParams = H5ParamsUtils.getInstance()
                        .addParentParams("code", QysErrorCode.UKEY_ERR_DISCONNECTED)
                        .addParams("connected","0")//0：未连接  1：已连接 转换为字串型
                        .build();
                androidReturnDataToJS(jsParamsBean.getFuncId(), returnParams);
            }
        });
    }


    /**
     * 断开UKey
     *
     * @param jsParams
     */
    @JavascriptInterface
    public void qysUKeySign_disconnect(final String jsParams) {
        // Disconnects before parsing the request, then reports "disconnected" as "1" with no
        // failure path.
        QysUkeyManager.getInstance().disconnect();
        JsParamsBean jsParamsBean = traslateJsParams(jsParams);

        String returnParams = H5ParamsUtils.getInstance()
                .addParams("disconnected","1")
                .build();
        androidReturnDataToJS(jsParamsBean.getFuncId(), returnParams);
    }

    /**
     * 读取印章图片
     *
     * @param jsParams
     */
    @JavascriptInterface
    public void qysUKeySign_getStamper(final String jsParams) {
        final JsParamsBean jsParamsBean = traslateJsParams(jsParams);

        QysUkeyManager.getInstance().readUkeySeal(new QysReadSealListener() {
            @Override
            public void onReadSuccess(String base64SealImage,String sealWidth,String sealHeight) {
                String returnParams = H5ParamsUtils.getInstance()
                        .addParams("image", base64SealImage)
                        .addParams("width",sealWidth)
                        .addParams("height",sealHeight)
                        .build();
                androidReturnDataToJS(jsParamsBean.getFuncId(), returnParams);
            }

            @Override
            public void onReadFaild(String errCode, String faildMsg) {
                String returnParams = H5ParamsUtils.getInstance()
                        .addParentParams("code", errCode)
                        .addParentParams("message", faildMsg)
                        .build();
                androidReturnDataToJS(jsParamsBean.getFuncId(), returnParams);
            }
        });
    }

    /**
     * 校验PIN码
     *
     * @param jsParams
     */
    @JavascriptInterface
    public void qysUKeySign_verifyPin(final String jsParams) {
        final JsParamsBean jsParamsBean = traslateJsParams(jsParams);

        QysUkeyManager.getInstance().verifyPin(jsParamsBean.getArgs().getPin(), new QysVerifyPinListener() {
            @Override
            public void onVerifySuccess() {
                String returnParams = H5ParamsUtils.getInstance()
                        .addParams("verifyResult","1")//0：错误 1：正确 转换为字串型
                        .build();
                androidReturnDataToJS(jsParamsBean.getFuncId(), returnParams);
            }

            @Override
            public void onVerifyFaild(String errCode, String errMsg, String... retryCount) {
                H5ParamsUtils params = H5ParamsUtils.getInstance()
                        .addParentParams("code", errCode)
                        .addParentParams("message", errMsg)
                        .addParams("verifyResult","0");
                if (retryCount!=null && retryCount.length>0) {
                    params.addParams("retryCount", retryCount[0]);//剩余的重试次数
                }
                String returnParams = params.build();
                androidReturnDataToJS(jsParamsBean.getFuncId(), returnParams);
            }
        });
    }

    /**
     * 根据传入的摘要信息，签名并返回签名结果
     *
     * @param jsParams
     */
    @JavascriptInterface
    public void qysUKeySign_signDigest(final String jsParams) {
        final JsParamsBean jsParamsBean = traslateJsParams(jsParams);

        QysUkeyManager.getInstance().signature(jsParamsBean.getArgs().getDigest(), new QysSignResultListener() {
            @Override
            public void onSignError(String errCode, String errMsg, String... retryCount) {
                H5ParamsUtils params = H5ParamsUtils.getInstance()
                        .addParentParams("code", errCode)
                        .addParentParams("message", errMsg);
                // verifyResult "0" and retryCount are added only when the listener passes a retry
                // count; other signing errors carry just a code and a message.
                if (retryCount!=null && retryCount.length>0) {
                    params.addParams("verifyResult","0");
                    params.addParams("retryCount", retryCount[0]);//剩余的重试次数
                }
                String returnParams = params.build();
                androidReturnDataToJS(jsParamsBean.getFuncId(), returnParams);
            }

            @Override
            public void onSignResult(String signDigest) {
                String returnParams = H5ParamsUtils.getInstance()
                        .addParams("ukeySignData", signDigest)
                        .build();
                androidReturnDataToJS(jsParamsBean.getFuncId(), returnParams);
            }
        });
    }

    /**
     * js参数解析成实体类
     *
     * @param jsParams
     * @return JsParamsBean
     */
    private JsParamsBean traslateJsParams(String jsParams) {
        // The bean is never null. Fields absent from the JSON stay unset, and malformed JSON keeps
        // whatever was set before parsing failed; for example, an unparsable string yields an
        // empty bean whose funcId is null.
        JsParamsBean jsParamsBean = new JsParamsBean();
        try {
            JSONObject jParentObject = new JSONObject(jsParams);
            if (jParentObject.has("funcId")) {
                jsParamsBean.setFuncId(jParentObject.getString("funcId"));
            }
            if (jParentObject.has("args")) {
                JSONObject jsArgsObject = jParentObject.getJSONObject("args");
                ArgsBean argsBean = new ArgsBean();
                if (jsArgsObject.has("sn")) {
                    argsBean.setSn(jsArgsObject.getString("sn"));
                }
                if (jsArgsObject.has("digest")) {
                    argsBean.setDigest(jsArgsObject.getString("digest"));
                }
                if (jsArgsObject.has("pin")) {
                    argsBean.setPin(jsArgsObject.getString("pin"));
                }
                jsParamsBean.setArgs(argsBean);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsParamsBean;
    }

    /**
     * 加载js方法，返回结果给前台界面
     *
     * @param funcId
     */
    private void androidReturnDataToJS(final String funcId, final String returnParams) {
        // Posted to the main thread because loadUrl must run there, which means the reply reaches
        // the page asynchronously.
        handler.post(new Runnable() {
            @Override
            public void run() {
                String jscriptMethod = "javascript:window.jsBridge.callBacks[%s](%s)";
                // For funcId "cb1" and a reply R, this loads
                // javascript:window.jsBridge.callBacks["cb1"](R), where R is inserted verbatim as
                // the call argument.
                mWebview.loadUrl(String.format(jscriptMethod, toJsStringLiteral(funcId), returnParams));
            }
        });
    }

    private static String toJsStringLiteral(String value) {
        return JSONObject.quote(String.valueOf(value)).replace("%", "\\u0025");
    }

    /**
     * 未开启蓝牙时提示框
     */
    private void showBlueToothDisableDialog() {
        // Inflated with a null parent, so the view's own layout params are not applied; the width
        // is set on the window below instead.
        View view = View.inflate(mContext, R.layout.dialog_blue_tips, null);

        AlertDialog.Builder builderAlert = new AlertDialog.Builder(mContext);
        builderAlert.setView(view);
        final AlertDialog alertDialog = builderAlert.create();
        alertDialog.show();
        // Sized after show() so the setting applies to the created dialog window; the width of
        // 320dp is converted to pixels by dp2px.
        alertDialog.getWindow().setLayout(dp2px(320), ViewGroup.LayoutParams.WRAP_CONTENT);
        view.findViewById(R.id.tv_dialog_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });
        TextView itemDialogTitle = (TextView) view.findViewById(R.id.tv_dialog_title);
        // If package info cannot be read, the title keeps the layout's own text; otherwise it
        // reads "<app label>" 想使用蓝牙.
        PackageInfo packageInfo = getPackageInfo(mContext);
        if (packageInfo != null) {
            int labelRes = packageInfo.applicationInfo.labelRes;
            String appName = mContext.getResources().getString(labelRes);
            itemDialogTitle.setText(String.format("\"%s\" 想使用蓝牙", appName));
        }
    }

    /**
     * Returns null on any failure instead of throwing, and the dialog treats that as having no app
     * name.
     */
    private PackageInfo getPackageInfo(Context context) {
        PackageInfo pi = null;
        try {
            PackageManager pm = context.getPackageManager();
            pi = pm.getPackageInfo(context.getPackageName(), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return pi;
    }

    /**
     * Scales by the screen density and adds 0.5 so the int cast rounds to the nearest pixel; for
     * example, 320dp at density 2.75 gives 880.5, which is cast to 880.
     */
    public int dp2px(float dipValue) {
        final float scale = mContext.getResources().getDisplayMetrics().density;
        return (int) (dipValue * scale + 0.5F);
    }
}
