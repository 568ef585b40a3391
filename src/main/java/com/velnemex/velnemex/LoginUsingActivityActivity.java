/*
 * An Activity subclass with no members, so it keeps the default Activity behavior.
 */
package com.velnemex.velnemex;

import android.app.Activity;

public class LoginUsingActivityActivity extends Activity {
}
