/*
 * Answers the cancel button of a fingerprint dialog by replying once with success false and
 * cancelled true.
 */
package app.bridge;

import channel.ResultCallback;

import kotlin.collections.MapsKt;

import kotlin.Pair;

import android.content.DialogInterface;

import java.util.concurrent.atomic.AtomicBoolean;

public final class FingerprintCancelListener implements DialogInterface.OnClickListener {
    public final AtomicBoolean completed;
    public final ResultCallback result;

    public FingerprintCancelListener(AtomicBoolean atomicBoolean, ResultCallback resultCallback) {
        this.completed = atomicBoolean;
        this.result = resultCallback;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        AtomicBoolean completed = this.completed;
        ResultCallback result = this.result;
        // If another callback holding this same AtomicBoolean has already replied, the click does
        // nothing, so the result is never answered twice.
        if (completed.compareAndSet(false, true)) {
            result.success(MapsKt.mapOf(new Pair("success", Boolean.FALSE), new Pair("cancelled", Boolean.TRUE), new Pair("error", "Fingerprint cancelled by user")));
        }
    }
}
