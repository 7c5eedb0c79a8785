/* Stand-in for androidbrowserhelper's LauncherActivity: opens the web app in a browser, not a TWA. */
package com.google.androidbrowserhelper.trusted;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

/**
 * On creation, reads its own manifest DEFAULT_URL meta-data and starts a plain ACTION_VIEW intent
 * for it.
 */
public class LauncherActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (shouldLaunchImmediately()) launchTwa();
    }

    protected boolean shouldLaunchImmediately() {
        return true;
    }

    protected void launchTwa() {
        try {
            Bundle data = getPackageManager()
                    .getActivityInfo(getComponentName(), PackageManager.GET_META_DATA).metaData;
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse(data.getString("android.support.customtabs.trusted.DEFAULT_URL"))));
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
