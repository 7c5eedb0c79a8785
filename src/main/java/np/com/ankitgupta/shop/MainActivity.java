package np.com.ankitgupta.shop;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.androidbrowserhelper.trusted.LauncherActivity;

/**
 * Launcher that checks for a hosted update before starting the TWA. The TWA is launched after
 * the update check finishes or after a fixed delay, whichever comes first, unless an update
 * prompt is shown.
 */
public class MainActivity extends LauncherActivity {
    private boolean started;
    private boolean launched;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        launched = savedInstanceState != null && savedInstanceState.getBoolean("launched");
        if (launched) {
            // Recreated after the TWA was launched; the launch flow is not started again.
            return;
        }

        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(this::open, 3500);

        new Thread(() -> {
            UpdateChecker.Update update = UpdateChecker.fetch(BuildConfig.UPDATE_URL, BuildConfig.APP_KEY);
            handler.post(() -> {
                if (update == null || update.versionCode <= BuildConfig.VERSION_CODE
                        || started || isFinishing() || isDestroyed()) {
                    open();
                    return;
                }
                offer(update);
            });
        }).start();
    }

    private void open() {
        if (started || isFinishing() || isDestroyed()) return;
        started = launched = true;
        launchTwa();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("launched", launched);
    }

    private void offer(UpdateChecker.Update update) {
        started = true;
        new AlertDialog.Builder(this)
                .setTitle("New version · नया वर्ज़न")
                .setMessage("A better version of this app is ready. Tap Update, then tap "
                        + "Open and Install when the download finishes. Your data is safe.\n\n"
                        + "ऐप का नया वर्ज़न तैयार है। Update दबाएँ, डाउनलोड होने पर Open और Install दबाएँ। "
                        + "आपका डेटा सुरक्षित है।"
                        + (update.notes.isEmpty() ? "" : "\n\n" + update.notes))
                .setCancelable(false)
                .setPositiveButton("Update", (dialog, which) -> download(update))
                .setNegativeButton("Later", (dialog, which) -> openAfterDialog())
                .show();
    }

    private void download(UpdateChecker.Update update) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(update.url))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            finish();
        } catch (Exception e) {
            openAfterDialog();
        }
    }

    private void openAfterDialog() {
        started = false;
        open();
    }

    @Override
    protected boolean shouldLaunchImmediately() {
        // Launching is deferred until the update check or the delay triggers open().
        return false;
    }
}
