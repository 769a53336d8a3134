package jp.co.lorvonix.hinanjo.MCCardReader;

public final class R {

    public static final class array {
        public static int foodType_array = 2130903040;

        private array() {
        }
    }

    public static final class color {
        public static int black = 2131099681;
        public static int white = 2131100593;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_background = 2131230868;
        public static int ic_launcher_foreground = 2131230869;

        private drawable() {
        }
    }

    public static final class id {
        public static int btnManual = 2131296361;
        public static int btnRead = 2131296362;
        public static int contentLayout = 2131296391;
        public static int etAddress = 2131296447;
        public static int etAddress_container = 2131296448;
        public static int etBirthday = 2131296449;
        public static int etBirthday_container = 2131296450;
        public static int etGender = 2131296451;
        public static int etGender_container = 2131296452;
        public static int etName = 2131296453;
        public static int etName_container = 2131296454;
        public static int etPin = 2131296455;
        public static int etPin_container = 2131296456;
        public static int etSessionId = 2131296457;
        public static int progressBar = 2131296639;
        public static int progressOverlay = 2131296640;
        public static int progressText = 2131296641;
        public static int tvStatus = 2131296770;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 2131492892;
        public static int activity_main2 = 2131492893;
        public static int dropdown_item = 2131492910;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_round = 2131623937;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131820572;

        private string() {
        }
    }

    public static final class style {
        public static int Base_Theme_MyNumberTest = 2131886199;
        public static int Theme_MyNumberTest = 2131886777;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2132017152;
        public static int data_extraction_rules = 2132017153;

        private xml() {
        }
    }

    private R() {
    }
}
