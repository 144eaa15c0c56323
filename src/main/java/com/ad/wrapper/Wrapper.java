/*
 * Lifecycle hooks an activity forwards to its plug-in; both do nothing by default.
 */
package com.ad.wrapper;

import android.content.Intent;
import android.os.Bundle;

public abstract class Wrapper {
    public void onCreate(Bundle savedInstanceState) {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
