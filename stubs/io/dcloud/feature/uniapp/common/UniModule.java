// Stand-in for the uni-app host's module base class: the host hands in the instance whose
// context is its activity, and tells the module when that activity pauses or goes away.
package io.dcloud.feature.uniapp.common;

import android.content.Context;

public abstract class UniModule {
    public Instance mUniSDKInstance;

    /** The page instance the module serves. */
    public interface Instance {
        Context getContext();
    }

    public void onActivityPause() {}

    public void onActivityDestroy() {}
}
