package ca.ralrevan.nmaadd;

public final class R {
    private R() {}

    public static final class layout {
        private layout() {}
        public static int activity_main = 0x7f0b001c;
    }

    public static final class id {
        private id() {}
        public static int pwInput = 0x7f08009d, loginMsg = 0x7f080078;
        public static int scanMsg = 0x7f0800a4, previewView = 0x7f08009a;
        public static int nameInput = 0x7f08007f, codeInput = 0x7f080049;
        public static int typeBtn = 0x7f0800db, scanBtn = 0x7f0800a3;
        public static int lookupNote = 0x7f080079, palletBox = 0x7f080092;
        public static int palletMsg = 0x7f080094, palletNow = 0x7f080095;
        public static int photoBox = 0x7f080098, photoMsg = 0x7f080099;
        public static int thumbsRow = 0x7f0800d4, nextBtn = 0x7f080085;
        public static int galleryBtn = 0x7f080065, loginBox = 0x7f080076;
        public static int scanBox = 0x7f0800a2, continuePalletBtn = 0x7f08004e;
        public static int newPalletBtn = 0x7f080083, newPalletForm = 0x7f080084;
        public static int palNameInput = 0x7f080090, palSupplierInput = 0x7f080091;
        public static int palCostInput = 0x7f08008e, palCreateBtn = 0x7f08008f;
        public static int newCancelBtn = 0x7f080082, palletList = 0x7f080093;
        public static int newBox = 0x7f080081, createBtn = 0x7f08004f;
        public static int loginBtn = 0x7f080077, finishPalletBtn = 0x7f08005f;
        public static int noPalletBtn = 0x7f080086, lotTitle = 0x7f08007b;
        public static int lotMeta = 0x7f08007a, takePhotoBtn = 0x7f0800cf;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f0d001c;
    }

    public static final class drawable {
        private drawable() {}
        public static int btn_sky = 0x7f070059;
        public static int btn_orange = 0x7f070053;
        public static int btn_quiet = 0x7f070054;
        public static int input_bg = 0x7f070077;
        public static int btn_teal = 0x7f07005a;
        public static int header_gradient = 0x7f070070;
    }

    public static final class color {
        private color() {}
        public static int ink = 0x7f050042;
        public static int sky = 0x7f050062;
        public static int orange = 0x7f050053;
        public static int cream = 0x7f050036;
        public static int line = 0x7f050043;
        public static int muted = 0x7f050050;
        public static int teal = 0x7f050069;
        public static int white = 0x7f05006c;
        public static int header_text = 0x7f05003f;
    }

    public static final class style {
        private style() {}
        public static int Theme_NMAAdd = 0x7f0e010a;
    }

    public static final class xml {
        private xml() {}
        public static int file_paths = 0x7f100000;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_round = 0x7f0c0002;
        public static int ic_launcher_fg = 0x7f0c0001;
    }
}
