package uts.sdk.modules.quanovoRecorder;

public final class R {
    private R() {
    }
}
