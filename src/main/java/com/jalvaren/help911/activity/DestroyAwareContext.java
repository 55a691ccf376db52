/*
 * Exposes a context together with its destroyed and finishing state.
 */
package com.jalvaren.help911.activity;

import android.content.Context;

public interface DestroyAwareContext {

    Context getContext();

    boolean isDestroyed();

    boolean isFinishing();

}
