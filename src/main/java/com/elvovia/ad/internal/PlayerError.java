/*
 * One error reported to a PlayerEventListener: its code, and the exception behind it when there
 * is one (null for a deadline that passed).
 */
package com.elvovia.ad.internal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public final class PlayerError {

    @NonNull
    public final ErrorCode code;
    @Nullable
    public final Exception exception;

    public PlayerError(@NonNull ErrorCode code) {
        this(code, null);
    }

    public PlayerError(@NonNull ErrorCode code, @Nullable Exception exception) {
        this.code = code;
        this.exception = exception;
    }
}
