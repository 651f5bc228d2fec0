/*
 * Sets or clears FLAG_SECURE on the activity's window, which blocks screenshots and screen
 * recording of its content while it is set.
 */
package app.bridge;

import android.view.WindowManager;

import com.bradatia.bradatia_mobile.MainActivity;

public final class WindowFlagSetter implements Runnable {
    public final boolean shouldBlock;
    public final MainActivity activity;

    public WindowFlagSetter(boolean shouldBlock, MainActivity mainActivity) {
        this.shouldBlock = shouldBlock;
        this.activity = mainActivity;
    }

    @Override
    public final void run() {
        boolean shouldBlock = this.shouldBlock;
        MainActivity activity = this.activity;
        if (shouldBlock) {
            // Passing the flag as both value and mask changes only that bit and leaves the other
            // window flags untouched.
            activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        } else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
    }
}
