/*
 * Unity player activity that, once the base class has built the player, starts the New Relic
 * monitoring agent for the whole application.
 */
package com.pelbelix.trajectory;

import android.os.Bundle;

import com.newrelic.agent.android.NewRelic;
import com.prime31.UnityPlayerActivity;

public class TrajectoryActivity extends UnityPlayerActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Start the New Relic agent.
        NewRelic.withApplicationToken("YOUR_NEW_RELIC_APP_TOKEN").start(this.getApplication());
    }
}
