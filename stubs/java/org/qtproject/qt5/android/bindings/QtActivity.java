// Stand-in for the Qt framework's QtActivity, which loads the app's Qt C++ half.
// Here it is a plain Activity, so that MainActivity runs as Android starts it.
package org.qtproject.qt5.android.bindings;

import android.app.Activity;

public class QtActivity extends Activity
{
}
