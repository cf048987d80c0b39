/*
 * Stand-in for the VPN SDK (com.garsadex.ssl) and its gateway: receives each picture code the
 * gateway hands out.
 */
package com.garsadex.ssl;

import android.graphics.drawable.Drawable;

public interface RandCodeListener {

    void onShowRandCode(Drawable drawable);
}
