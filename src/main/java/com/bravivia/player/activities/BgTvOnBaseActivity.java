/*
 * A base activity that calls BgTvOnUtils.hideSystemUi once it is created, and gives subclasses two
 * shortcuts for BgTvOnUtils.showCenteredToast: one takes a string resource id, the other plain
 * text.
 */
package com.bravivia.player.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.bravivia.player.utils.BgTvOnUtils;

public class BgTvOnBaseActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BgTvOnUtils.hideSystemUi(this);

    }



    @Override
    protected void onResume() {
        super.onResume();

    }

    protected void showCenteredToast(int msgId) {
        BgTvOnUtils.showCenteredToast(this, msgId);
    }
    protected void showCenteredToast(String msg) {
        BgTvOnUtils.showCenteredToast(this, msg);
    }

}
