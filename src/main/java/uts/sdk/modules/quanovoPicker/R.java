package uts.sdk.modules.quanovoPicker;

public final class R {
    private R() {
    }
}
