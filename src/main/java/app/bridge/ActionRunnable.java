/*
 * Runs one of several actions chosen by kind, using three loosely typed slots (receiver, owner,
 * argument) whose types depend on that kind. Kind 0 decodes an image from a content Uri, shrinks
 * it and re-encodes it as JPEG, then posts a kind 1 instance to the UI thread, which answers the
 * channel result with the bytes and a file name. Kind 2 passes an Intent to a handler and then
 * completes a Completer. Any other kind looks up a transport backend, submits a dispatch task and
 * reports the outcome through callback.
 */
package app.bridge;

import channel.ResultCallback;

import kotlin.collections.MapsKt;

import completion.Completer;

import kotlin.Pair;

import dispatch.DispatchTask;

import dispatch.IntentHandler;

import scheduling.EventScheduler;

import backends.TransportBackend;

import factories.BackendFactory;

import execution.Executor;

import transport.EventPayload;

import transport.TransportEvent;

import callbacks.TransportContext;

import app.background.tasks.TaskRunner;

import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Parcelable;

import com.bradatia.bradatia_mobile.MainActivity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public final class ActionRunnable implements Runnable {
    /**
     * Chooses the branch in run(): 0 decodes an image, 1 delivers the picked image, 2 handles an
     * intent, and anything else schedules an event. The first constructor fixes 1 and the
     * scheduler constructor fixes 3.
     */
    public final int kind;
    public final Object receiver;
    public final Object owner;
    public final Object argument;
    /**
     * Only the scheduling constructor sets this; the others leave it null, and only the default
     * branch of run() reads it.
     */
    public final TransportContext callback;

    public ActionRunnable(ResultCallback resultCallback, byte[] imageBytes, Uri uri) {
        this.kind = 1;
        this.receiver = resultCallback;
        this.owner = imageBytes;
        this.argument = uri;
        this.callback = null;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                // These casts sit before the try, so for kind 0 owner must be a MainActivity and
                // argument a Uri, or a ClassCastException escapes run().
                MainActivity activity = (MainActivity) this.owner;
                Uri uri = (Uri) this.argument;
                ResultCallback result = (ResultCallback) this.receiver;
                try {
                    InputStream inputStream = activity.getContentResolver().openInputStream(uri);
                    Bitmap decoded = BitmapFactory.decodeStream(inputStream);
                    if (inputStream != null) {
                        inputStream.close();
                    }
                    // decodeStream returns null when the data is not a decodable image, and that
                    // case is answered through InvalidImageRunnable rather than by an exception.
                    if (decoded == null) {
                        activity.runOnUiThread(new InvalidImageRunnable(1, result));
                        break;
                    } else {
                        // Scale down so that neither side exceeds 960 pixels
                        float scale = Math.min(960f / decoded.getWidth(), Math.min(960f / decoded.getHeight(), 1.0f));
                        // Example: 1920x1080 gives scale min(0.5, 0.889, 1) = 0.5, so the result
                        // is 960x540. A 400x300 image keeps scale 1 and is never enlarged. The
                        // clamp handles extreme shapes: for 10000x5 the height becomes 0.48,
                        // truncates to 0 and is raised to 1.
                        int width = (int) (decoded.getWidth() * scale);
                        if (width < 1) {
                            width = 1;
                        }
                        int height = (int) (decoded.getHeight() * scale);
                        Bitmap scaled = Bitmap.createScaledBitmap(decoded, width, height >= 1 ? height : 1, true);
                        ByteArrayOutputStream output = new ByteArrayOutputStream();
                        // Encodes as JPEG at quality 86 whatever the source format was, and hands
                        // the bytes to a kind 1 runnable so the callback is invoked on the UI
                        // thread.
                        scaled.compress(Bitmap.CompressFormat.JPEG, 86, output);
                        activity.runOnUiThread(new ActionRunnable(result, output.toByteArray(), uri));
                        break;
                    }
                } catch (Exception e2) {
                    // A failure while opening, decoding or scaling is reported through TaskRunner
                    // on the UI thread instead of escaping run().
                    activity.runOnUiThread(new TaskRunner(7, result, e2));
                    break;
                }
            case 1:
                Uri selectedUri = (Uri) this.argument;
                ResultCallback pickResult = (ResultCallback) this.receiver;
                Pair[] pairs = new Pair[3];
                pairs[0] = new Pair("success", Boolean.TRUE);
                pairs[1] = new Pair("imageBytes", (byte[]) this.owner);
                // The file name comes from the Uri's last path segment, with a fixed fallback when
                // the Uri has no path.
                String lastPathSegment = selectedUri.getLastPathSegment();
                if (lastPathSegment == null) {
                    lastPathSegment = "selected_image.jpg";
                }
                pairs[2] = new Pair("fileName", lastPathSegment);
                pickResult.success(MapsKt.mapOf(pairs));
                break;
            case 2:
                IntentHandler intentHandler = (IntentHandler) this.owner;
                Intent intent = (Intent) this.argument;
                try {
                    // complete(null) runs in the finally, so the Completer is released even when
                    // handle throws; the exception still propagates out of run().
                    intentHandler.handle(intent);
                } finally {
                    ((Completer) this.receiver).complete(null);
                }
                return;
            default:
                EventScheduler eventScheduler = (EventScheduler) this.owner;
                TransportEvent transportEvent = (TransportEvent) this.argument;
                EventPayload eventPayload = (EventPayload) this.receiver;
                try {
                    TransportBackend transportBackend = eventScheduler.backends.get(transportEvent.backendName);
                    // An unknown backend name logs a warning and hands the callback the error. The
                    // event is dropped and nothing is dispatched.
                    if (transportBackend == null) {
                        String message = "Transport backend '" + transportEvent.backendName + "' is not registered";
                        EventScheduler.LOGGER.warning(message);
                        this.callback.onSchedule(new IllegalArgumentException(message));
                    } else {
                        ((Executor) eventScheduler.executor).execute(new DispatchTask(eventScheduler, transportEvent, ((BackendFactory) transportBackend).create(eventPayload), 1));
                        this.callback.onSchedule(null);
                    }
                    return;
                } catch (Exception e3) {
                    // Errors from creating the backend payload or submitting to the executor are
                    // logged and handed to the callback instead of escaping run().
                    EventScheduler.LOGGER.warning("Error scheduling event " + e3.getMessage());
                    this.callback.onSchedule(e3);
                    return;
                }
        }
    }

    public ActionRunnable(ContextWrapper wrapper, Parcelable parcelable, Object target, int kind) {
        this.kind = kind;
        this.owner = wrapper;
        this.argument = parcelable;
        this.receiver = target;
        this.callback = null;
    }

    public ActionRunnable(EventScheduler eventScheduler, TransportEvent transportEvent, TransportContext callback, EventPayload eventPayload) {
        this.kind = 3;
        this.owner = eventScheduler;
        this.argument = transportEvent;
        this.receiver = eventPayload;
        this.callback = callback;
    }
}
