package uts.sdk.modules.quanovoCamera;

public final class R {
    private R() {
    }
}
