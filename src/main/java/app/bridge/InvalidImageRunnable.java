package app.bridge;

import channel.ResultCallback;

import kotlin.Pair;

import kotlin.collections.MapsKt;

/**
 * Kind 1 answers an image pick whose data is no image: success false and an error text, without
 * any bytes. It runs on the UI thread.
 */
public final class InvalidImageRunnable implements Runnable {
    public final int kind;
    public final ResultCallback result;

    public InvalidImageRunnable(int kind, ResultCallback result) {
        this.kind = kind;
        this.result = result;
    }

    @Override
    public final void run() {
        result.success(MapsKt.mapOf(new Pair("success", Boolean.FALSE), new Pair("error", "The selected file is not a valid image")));
    }
}
