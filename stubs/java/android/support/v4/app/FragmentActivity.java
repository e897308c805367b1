// Stand-in for support-v4's FragmentActivity: a plain Activity, so that the framework
// inflates MapView's <fragment class="...MapFragment"/> (see README, "Stand-ins").
package android.support.v4.app;

import android.app.Activity;

public class FragmentActivity extends Activity {
}
