package com.velnemex.velnemex.adapters;

import com.velnemex.velnemex.SSActivity;
import com.velnemex.velnemex.VelneMexApplication;

/** Test helper: an SSActivity whose getApp works without running onCreate. */
public class TestSSActivity extends SSActivity {
    @Override
    public VelneMexApplication getApp() {
        return (VelneMexApplication) getApplication();
    }
}
