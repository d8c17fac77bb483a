package uts.sdk.modules.quanovoCall;

public final class R {
    private R() {
    }

    public static final class raw {
        private raw() {
        }

        public static int quanovo_ring = 0x7f0e0001;
        public static int quanovo_ringback = 0x7f0e0002;
    }
}
