package app.bridge;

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
        // 8192 is WindowManager.LayoutParams.FLAG_SECURE
        if (shouldBlock) {
            // Passing the same value as the mask changes only the secure bit. All other window
            // flags stay as they are.
            activity.getWindow().setFlags(8192, 8192);
        } else {
            activity.getWindow().clearFlags(8192);
        }
    }
}
