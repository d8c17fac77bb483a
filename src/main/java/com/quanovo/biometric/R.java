package com.quanovo.biometric;

public final class R {
    private R() {}
}
