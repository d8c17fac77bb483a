// Stand-in for the uni-app host's callback of a module method: the host gets the value passed.
package io.dcloud.feature.uniapp.bridge;

public interface UniJSCallback {
    void invoke(Object data);
}
