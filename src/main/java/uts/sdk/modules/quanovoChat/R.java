package uts.sdk.modules.quanovoChat;

public final class R {
    private R() {
    }
}
