package jp.go.solletor.mkpf.mccardreader_android;

public final class R {

    private R() {
    }

    public static final class raw {
        public static int jky5000033 = 2131755008;
        public static int jkyncsw = 2131755009;

        private raw() {
        }
    }

    public static final class string {
        public static int keyid = 2131820598;

        private string() {
        }
    }
}
