package uts.sdk.modules.quanovoLaunch;

public final class R {
    private R() {
    }
}
