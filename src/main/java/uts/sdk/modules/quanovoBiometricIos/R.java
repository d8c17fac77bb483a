package uts.sdk.modules.quanovoBiometricIos;

public final class R {
    private R() {
    }
}
