package io.keen.client.android;

import android.content.Context;

import io.keen.client.java.JavaKeenClientBuilder;

/**
 * Stand-in for Keen's Android client builder, which is not served here: it hands on to the served
 * Java client's builder, so events go over HTTP with Keen's own client.
 */
public class AndroidKeenClientBuilder extends JavaKeenClientBuilder {
    /**
     * The context is ignored here, unlike Keen's Android builder, which keeps queued events with
     * it.
     */
    public AndroidKeenClientBuilder(Context context) {
    }
}
