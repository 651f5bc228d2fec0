/*
 * Reads the insets of the context's current window from WindowManager's current window metrics and
 * wraps them as WindowInsetsCompat. A single shared instance is used.
 */
package app.insets;

import compat.AndroidHelper;

import kotlin.jvm.internal.Intrinsics;

import android.content.Context;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;

import androidx.core.view.WindowInsetsCompat;

public final class WindowInsetsProvider {

   public static final WindowInsetsProvider instance = new WindowInsetsProvider();


   public final WindowInsetsCompat getInsets(Context context) {
      Intrinsics.checkNotNullParameter(context, "context");
      Object windowManager = AndroidHelper.getSystemService(context);
      // getCurrentWindowMetrics exists only from API 30, so this path requires that level or
      // later.
      WindowInsets windowInsets = ((WindowManager)windowManager).getCurrentWindowMetrics().getWindowInsets();
      Intrinsics.checkNotNullExpressionValue(windowInsets, "context.getSystemService\u2026indowMetrics.windowInsets");
      return WindowInsetsCompat.toWindowInsetsCompat(windowInsets, (View)null);
   }
}
