/*
 * Unity player activity that starts the New Relic agent for the application right after the base
 * onCreate has set up the player.
 */
package com.pelbelix.trajectory;

import android.os.Bundle;

import com.newrelic.agent.android.NewRelic;
import com.prime31.UnityPlayerActivity;

public class TrajectoryNativeActivity extends UnityPlayerActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) { 
    	super.onCreate(savedInstanceState);
    	
    	//Start the New Relic agent.
        NewRelic.withApplicationToken("YOUR_NEW_RELIC_APP_TOKEN").start(this.getApplication());
    }

}
