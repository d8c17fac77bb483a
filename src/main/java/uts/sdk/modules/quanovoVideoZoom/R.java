package uts.sdk.modules.quanovoVideoZoom;

public final class R {
    private R() {
    }
}
