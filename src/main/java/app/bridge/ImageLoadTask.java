/*
 * Loads an image picked by URI, shrinks it and returns its JPEG bytes through a MethodResult,
 * using one Runnable class for two steps chosen by kind. A kind 0 task reads and scales the
 * bitmap, then posts a kind 1 task built from the bytes to the UI thread. That task replies with
 * success, the bytes and a file name. An undecodable image goes to ResultRunnable and an exception
 * to ErrorRunnable, both on the UI thread.
 */
package app.bridge;

import kotlin.jvm.internal.Intrinsics;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.bradatia.bradatia_mobile.MainActivity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import handlers.ErrorRunnable;

import results.ResultRunnable;

import channel.MethodResult;

import kotlin.Pair;

import kotlin.collections.MapsKt;

public final class ImageLoadTask implements Runnable {

   // 0: load and scale the picked image in the background, 1: deliver the JPEG bytes.
   public final int kind;
   /**
    * Holds the MainActivity for kind 0 or the JPEG byte array for kind 1, and run casts it to
    * match kind.
    */
   public final Object payload;
   public final Uri uri;
   public final MethodResult callback;


   public ImageLoadTask(MethodResult callback, byte[] imageBytes, Uri uri) {
      this.kind = 1;
      this.callback = callback;
      this.payload = imageBytes;
      this.uri = uri;
   }

   public ImageLoadTask(MainActivity activity, Uri uri, MethodResult callback) {
      this.kind = 0;
      this.payload = activity;
      this.uri = uri;
      this.callback = callback;
   }

   @Override
   public final void run() {
      int kind = this.kind;
      MethodResult callback = this.callback;
      Uri uri = this.uri;
      Object payload = this.payload;
      switch(kind) {
      case 0: {
         MainActivity activity = (MainActivity)payload;
         int stable = MainActivity.$stable;
         try {
            InputStream stream = activity.getContentResolver().openInputStream(uri);
            // decodeStream gives null for data it cannot decode, which leads to the else branch
            // below.
            Bitmap bitmap = BitmapFactory.decodeStream(stream);
            if(stream != null) {
               stream.close();
            }

            if(bitmap != null) {
               // Fit within 960x960 without upscaling.
               int maxSide = 960;
               float limit = (float)maxSide;
               float widthScale = limit / (float)bitmap.getWidth();
               float heightScale = limit / (float)bitmap.getHeight();
               // The scale is the smaller side ratio, capped at 1. A 1920x1080 image gets 0.5 and
               // becomes 960x540, while a 640x480 image keeps scale 1.
               float scale = Math.min(widthScale, Math.min(heightScale, 1.0F));
               int width = (int)((float)bitmap.getWidth() * scale);
               // Truncation can drop a thin side to 0, which createScaledBitmap rejects. For
               // example, 4000x2 scales by 0.24 to a height of 0.48, so each side is kept at least
               // 1.
               if(width < 1) {
                  width = 1;
               }

               int height = (int)((float)bitmap.getHeight() * scale);
               if(height < 1) {
                  height = 1;
               }

               Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
               Intrinsics.checkNotNullExpressionValue(scaled, "createScaledBitmap(...)");
               ByteArrayOutputStream output = new ByteArrayOutputStream();
               Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;
               scaled.compress(format, 86, output);
               byte[] bytes = output.toByteArray();
               // The reply carries the same URI so the kind 1 step can take the file name from it.
               activity.runOnUiThread(new ImageLoadTask(callback, bytes, uri));
            } else {
               activity.runOnUiThread(new ResultRunnable(2, callback));
            }
         } catch (Exception e) {
            activity.runOnUiThread(new ErrorRunnable(3, callback, e));
         }

         return;
      }
      default: {
         int stable = MainActivity.$stable;
         Pair success = new Pair("success", Boolean.TRUE);
         Pair imageBytes = new Pair("imageBytes", (byte[])payload);
         String lastPathSegment = uri.getLastPathSegment();
         // Falls back to a fixed name when the URI has no path segment.
         String fileName = lastPathSegment == null ? "selected_image.jpg" : lastPathSegment;
         callback.success(MapsKt.mapOf(success, imageBytes, new Pair("fileName", fileName)));
         return;
      }
      }
   }
}
