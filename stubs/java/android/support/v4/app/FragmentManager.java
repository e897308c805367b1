// Stand-in for support-v4's FragmentManager: MapView names the type only (see README, "Stand-ins").
package android.support.v4.app;

public abstract class FragmentManager {
}
