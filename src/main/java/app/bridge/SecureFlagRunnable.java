/*
 * When run, sets or clears the secure flag on the activity's window, depending on enable.
 */
package app.bridge;

import android.app.Activity;

import com.bradatia.bradatia_mobile.MainActivity;

public final class SecureFlagRunnable implements Runnable {

   public final boolean enable;
   public final MainActivity activity;


   public SecureFlagRunnable(boolean enable, MainActivity activity) {
      this.enable = enable;
      this.activity = activity;
   }

   @Override
   public final void run() {
      int stable = MainActivity.$stable;
      boolean enable = this.enable;
      Activity activity = this.activity;
      // 8192 is WindowManager.LayoutParams.FLAG_SECURE
      if(enable) {
         // Passing the same value as flag and mask changes only that bit and leaves the other
         // window flags as they were.
         activity.getWindow().setFlags(8192, 8192);
      } else {
         activity.getWindow().clearFlags(8192);
      }
   }
}
