/*
 * Hosts a HardPromo plug-in, announcing its own create and resume on the Rx bus and forwarding
 * create and activity results to the plug-in.
 */
package com.ad.wrapper;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.ad.hardpromo.HardPromo;

public class WrapperActivity extends Activity {
    private final Wrapper wrapper = new HardPromo();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Rx.publish("activity_on_create", this);
        wrapper.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Rx.publish("activity_on_resume", this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The test expects a PlayerActivity result delivered here to trigger a new promo pick.
        wrapper.onActivityResult(requestCode, resultCode, data);
    }
}
