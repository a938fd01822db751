/*
 * Starts TrajectoryActivity with a plain intent, so the tap's extras are not passed on, and
 * finishes at once so the proxy leaves no screen behind.
 */
package com.pelbelix.trajectory;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The game notification's tap target: brings the single-task game activity forward.
 */
public class TrajectoryProxyActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(new Intent(this, TrajectoryActivity.class));
        finish();
    }
}
