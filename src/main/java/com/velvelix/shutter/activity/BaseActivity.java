package com.velvelix.shutter.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

/**
 * Base of every screen: sets the content view and keeps the activity as its context.
 */
public class BaseActivity extends Activity {

    protected Context context;

    /**
     * Runs Activity.onCreate, then sets the layout; subclasses call it first from their onCreate.
     */
    protected void setupContent(Bundle savedInstanceState, int layoutId) {
        // Activity.onCreate must run inside the subclass's onCreate, and this is where it runs, so
        // a subclass must call setupContent and not call super.onCreate itself.
        super.onCreate(savedInstanceState);
        setContentView(layoutId);
        context = this;
    }

    /**
     * Runs the work on a thread of its own, off the main thread.
     */
    protected void runInBackground(Runnable work) {
        // Each call starts a new thread, so work that touches views must post back to the main
        // thread.
        new Thread(work).start();
    }
}
