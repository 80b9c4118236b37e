package uts.sdk.modules;

import android.app.Activity;
import android.content.Intent;

import io.dcloud.uts.UTSAndroid;

/** The host's uni activity: hands its activity results to the plug-ins, as the uni-app runtime does. */
public class UniHostActivity extends Activity {
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        UTSAndroid.dispatchActivityResult(requestCode, resultCode, data);
    }
}
