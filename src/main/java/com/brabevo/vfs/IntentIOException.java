package com.brabevo.vfs;

import android.content.Intent;

import java.io.IOException;

/**
 * IOException that carries an Intent, which can be accessed with
 * {@link #getIntent()}.
 */

public class IntentIOException extends IOException {

    /**
     * Stored as given, possibly null, and returned unchanged by getIntent.
     */
    protected Intent intent;

    public IntentIOException(Intent intent){
        super();
        this.intent = intent;
    }

    public IntentIOException(String message, Intent intent) {
        super(message);
        this.intent = intent;
    }

    public Intent getIntent() {
        return intent;
    }
}
