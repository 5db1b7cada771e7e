package nl.meldaria.myai;

/**
 * Resource-id holder for myai.
 */
public final class R {
    private R() {}

    public static final class string {
        public static int app_name = 0x7f080001;
        private string() {}
    }

    public static final class style {
        public static int Theme_MyAI = 0x7f090008;
        private style() {}
    }

    public static final class xml {
        public static int network_security_config = 0x7f0b0001;
        private xml() {}
    }
}
