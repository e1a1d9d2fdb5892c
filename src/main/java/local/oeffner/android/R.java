package local.oeffner.android;

public final class R {

    public static final class drawable {
        public static int ic_launcher = 0x7f040015;

        private drawable() { }
    }

    private R() { }
}
