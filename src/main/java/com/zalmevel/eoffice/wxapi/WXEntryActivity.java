package com.zalmevel.eoffice.wxapi;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.ChooseCardFromWXCardPackage;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.zalmevel.eoffice.ActivityUtil;
import com.zalmevel.eoffice.BaseActivity;
import com.zalmevel.eoffice.util.StringUtil;

public class WXEntryActivity extends BaseActivity implements IWXAPIEventHandler {

    private IWXAPI api;
    private boolean isFromWeb;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A configured app id is used only when it is non-empty.
        if(StringUtil.isNotEmpty(ActivityUtil.WXAppid)){
            api = WXAPIFactory.createWXAPI(this,
                    ActivityUtil.WXAppid,
                    false);
        }else {
            api = WXAPIFactory.createWXAPI(this,
                    "YOUR_WX_APP_ID",
                    false);
        }

        // handleIntent parses the WeChat callback intent and dispatches it to onReq or onResp on
        // this activity. An intent it cannot parse closes the screen.
        if (!api.handleIntent(getIntent(), this)) {
            finish();
        }
    }

    @Override
    public void onReq(BaseReq baseReq) {
        finish();
    }

    @Override
    public void onResp(BaseResp baseResp) {

        if (baseResp.getType() == ConstantsAPI.COMMAND_CHOOSE_CARD_FROM_EX_CARD_PACKAGE) {
            // The cast holds because this type marks a card-package choice response.
            ChooseCardFromWXCardPackage.Resp resp = (ChooseCardFromWXCardPackage.Resp) baseResp;
            String arrayCardStr = resp.cardItemList;
            Intent mIntent = new Intent();
            mIntent.putExtra("wxJson", arrayCardStr);
            mIntent.setAction("wx.fapiao.action");
            // The card list is sent as a broadcast under "wx.fapiao.action" to this app's own
            // package, so only its receivers registered for that action get it.
            mIntent.setPackage(getPackageName());
            sendBroadcast(mIntent);
        }
        finish();
    }
}
