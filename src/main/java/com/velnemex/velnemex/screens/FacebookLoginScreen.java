/*
 * Declares a fragment screen with no members beyond its SSFragment base.
 */
package com.velnemex.velnemex.screens;

import com.velnemex.velnemex.SSFragment;

public class FacebookLoginScreen extends SSFragment {
}
