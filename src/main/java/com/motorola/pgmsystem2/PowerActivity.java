/*
 * Shows a short-lived screen, driven by its launch extras, that reboots the device, requests a
 * shutdown, or just closes after a delay, while an optional message toast repeats every three
 * seconds. onCreate reads the extras once into fields, starts the toast loop, then posts one
 * delayed action on the shared Handler. onPause removes only the toast loop, so the posted reboot,
 * shutdown or finish action is not cancelled there. With blockKeyboard unset the activity finishes
 * at the end of onCreate; otherwise the key and touch handlers swallow input until it closes.
 */
package com.motorola.pgmsystem2;

import android.app.Activity;
import android.app.StatusBarManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.widget.Toast;

public class PowerActivity extends Activity {
    private boolean mIsReboot;
    private boolean mIsShutdown;
    private String mReason;
    private String mErrorMessage;
    private StatusBarManager mStatusBar;

    private Handler mHandler = new Handler();
    private long mDelay = 0;

    private Runnable mToastRunnable = new Runnable() {
        @Override
        public void run() {
            // A null message ends the loop at once; otherwise the runnable reposts itself every
            // 3000 ms until onPause removes it.
            if (mErrorMessage != null) {
                Toast.makeText(PowerActivity.this, mErrorMessage, Toast.LENGTH_SHORT).show();
                mHandler.postDelayed(this, 3000L);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        boolean blockKeyboard = intent.getBooleanExtra("blockKeyboard", false);
        mIsReboot = intent.getBooleanExtra("reboot", false);
        mIsShutdown = intent.getBooleanExtra("shutdown", false);
        // Defaults to 2500 ms; in the plain case, zero or less means no timed finish is posted.
        mDelay = intent.getLongExtra("delay", 2500);
        mErrorMessage = intent.getStringExtra("message");
        mReason = intent.getStringExtra("reason");
        // Guarantees a non-null reason string for the reboot call.
        if (mReason == null) {
            mReason = "unknown";
        }

        mStatusBar = (StatusBarManager) getSystemService(Context.STATUS_BAR_SERVICE);

        // Shows the first toast immediately instead of waiting for the first 3000 ms repeat.
        mToastRunnable.run();
        if (mIsReboot) {
            mHandler.postDelayed(new Runnable() {
                public void run() {
                    PowerManager pm = (PowerManager) PowerActivity.this.getSystemService(Context.POWER_SERVICE);
                    Log.d("PowerActivity", "Rebooting the device");
                    pm.reboot(mReason);
                }
            }, mDelay);
        } else if (mIsShutdown) {
            // this will disable the status bar/drawer services.
            disableStatusBar();

            mHandler.postDelayed(new Runnable() {
                public void run() {
                    Intent shutdownIntent = new Intent("android.intent.action.ACTION_REQUEST_SHUTDOWN");
                    // False asks the system to shut down without showing its confirmation dialog.
                    shutdownIntent.putExtra(Intent.EXTRA_KEY_CONFIRM, false);
                    shutdownIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(shutdownIntent);
                    PowerActivity.this.finish();
                }
            }, mDelay);
        } else if (mDelay > 0) {
            mHandler.postDelayed(new Runnable() {
                public void run() {
                    PowerActivity.this.finish();
                }
            }, mDelay);
        }

        // The delayed action was already posted, so finishing here does not stop it.
        if (!blockKeyboard) {
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        mHandler.removeCallbacks(mToastRunnable);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Closes the screen whenever it leaves view, so it is never left in the background.
        finish();
    }

    void disableStatusBar() {
        // Stops the panel from expanding and hides notification icons and alerts; nothing in this
        // class restores them.
        mStatusBar.disable(StatusBarManager.DISABLE_EXPAND | StatusBarManager.DISABLE_NOTIFICATION_ICONS
                | StatusBarManager.DISABLE_NOTIFICATION_ALERTS);
    }

    // Block all keyboard input
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false means no options menu is shown.
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes every key press so none reaches other handling.
        return true;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return true;
    }

    @Override
    public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Consumes every touch as well.
        return true;
    }
}
