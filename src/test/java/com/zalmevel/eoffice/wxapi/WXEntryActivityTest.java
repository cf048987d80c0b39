/*
 * Checks that the entry activity for the messaging SDK relays a card-package choice. The helper
 * builds a response bundle and sends it through the SDK's channel, posing as the messaging app's
 * package, and the activity intent this starts is then used to create the screen. The screen must
 * broadcast the card list as JSON, addressed to the app's own package, and then finish.
 */
package com.zalmevel.eoffice.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbiz.ChooseCardFromWXCardPackage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WXEntryActivityTest {

    /** WeChat answers a card-package choice through the SDK's message channel. */
    private static Intent answerFromWeChat(String cards) {
        Context app = RuntimeEnvironment.getApplication();
        // The wrapper changes only the reported package name, so the SDK treats the send as coming
        // from the messaging app.
        Context weChat = new ContextWrapper(app) {
            @Override
            public String getPackageName() {
                return MMessageActV2.MM_ENTRY_PACKAGE_NAME;
            }
        };
        ChooseCardFromWXCardPackage.Resp resp = new ChooseCardFromWXCardPackage.Resp();
        resp.cardItemList = cards;
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        // Adds the token the SDK's channel uses to mark its message bundles.
        bundle.putString(ConstantsAPI.Token.WX_TOKEN_KEY, ConstantsAPI.Token.WX_TOKEN_VALUE_MSG);
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app.getPackageName();
        args.bundle = bundle;
        // send must report success; the intent it started is then read back from the shadow
        // application.
        assertTrue(MMessageActV2.send(weChat, args));
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void chosenCardsAreBroadcastAsJsonAndTheScreenCloses() {
        String cards = "[{\"card_id\":\"pDF3iY9tv9zCGCj4jTXFOo1DxHdo\",\"encrypt_code\":\"O/mPnGTpBu22a1szmK2OgRHo5ez0RaAbbHPpLbWVPa8=\"}]";
        Intent callback = answerFromWeChat(cards);
        assertEquals(WXEntryActivity.class.getName(), callback.getComponent().getClassName());

        // create() alone runs onCreate, where the response has to be handled for the asserts below
        // to pass.
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class, callback).create().get();

        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // The first broadcast carries the card JSON unchanged in the wxJson extra.
        assertEquals("wx.fapiao.action", sent.get(0).getAction());
        assertEquals(cards, sent.get(0).getStringExtra("wxJson"));
        // only the app itself may receive the invoice cards
        assertEquals(entry.getPackageName(), sent.get(0).getPackage());
        assertTrue(entry.isFinishing());
    }
}
