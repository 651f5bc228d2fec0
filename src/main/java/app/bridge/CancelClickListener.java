/*
 * Reports a user cancel from a dialog button as a result map. The AtomicBoolean is shared with
 * whoever else holds it, so the outcome is reported only once.
 */
package app.bridge;

import android.content.DialogInterface;

import com.bradatia.bradatia_mobile.MainActivity;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import channel.ResultCallback;

import kotlin.Pair;

import kotlin.collections.MapsKt;

public final class CancelClickListener implements DialogInterface.OnClickListener {

   /**
    * Shared completion flag. Once any holder has claimed it, this listener sends nothing.
    */
   public final AtomicBoolean completed;
   public final ResultCallback callback;


   public CancelClickListener(AtomicBoolean completed, ResultCallback callback) {
      this.completed = completed;
      this.callback = callback;
   }

   @Override
   public final void onClick(DialogInterface dialog, int which) {
      int stable = MainActivity.$stable;
      // Only the first outcome is reported.
      if(this.completed.compareAndSet(false, true)) {
         Pair success = new Pair("success", Boolean.FALSE);
         // The caller gets success false, cancelled true and a fixed error message.
         Map result = MapsKt.mapOf(success, new Pair("cancelled", Boolean.TRUE), new Pair("error", "Fingerprint cancelled by user"));
         this.callback.success(result);
      }
   }
}
