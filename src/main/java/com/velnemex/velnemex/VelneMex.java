package com.velnemex.velnemex;

import android.app.Activity;
import android.os.Bundle;

/**
 * Only shows the test_activity layout.
 */
public class VelneMex extends Activity {

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.test_activity);
    }

}
