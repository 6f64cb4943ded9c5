package com.valtavia.daybook;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int launcher_background = 0x7f030004;
    }

    public static final class drawable {
        private drawable() {}

        public static int figma_chat_header = 0x7f050000;
        public static int figma_chat_mic = 0x7f050001;
        public static int figma_chat_receivables = 0x7f050002;
        public static int figma_chat_send = 0x7f050003;
        public static int figma_entry_add = 0x7f050004;
        public static int figma_entry_microphone = 0x7f050005;
        public static int figma_entry_notification = 0x7f050006;
        public static int figma_entry_percent = 0x7f050007;
        public static int figma_entry_storefront = 0x7f050008;
        public static int figma_home_expense = 0x7f050009;
        public static int figma_home_expense_row = 0x7f05000a;
        public static int figma_home_microphone = 0x7f05000b;
        public static int figma_home_receivable = 0x7f05000c;
        public static int figma_home_sale = 0x7f05000d;
        public static int figma_home_sale_row = 0x7f05000e;
        public static int figma_logo_mark = 0x7f05000f;
        public static int figma_notice_credit = 0x7f050010;
        public static int figma_notice_header = 0x7f050011;
        public static int figma_notice_past_credit = 0x7f050012;
        public static int figma_notice_past_tax = 0x7f050013;
        public static int figma_notice_proof = 0x7f050014;
        public static int figma_notice_tax = 0x7f050015;
        public static int figma_proof_camera = 0x7f050016;
        public static int figma_proof_header = 0x7f050017;
        public static int figma_voice_mic = 0x7f050018;
        public static int figma_notice_back_arrow = 0x7f050019;
        public static int figma_notice_bell = 0x7f05001a;
        public static int ic_launcher_background = 0x7f05001f;
        public static int ic_launcher_foreground = 0x7f050020;
        public static int ic_launcher_legacy = 0x7f050021;
    }

    public static final class font {
        private font() {}

        public static int noto_sans_kr = 0x7f060000;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f0a0000;
        public static int ic_launcher_round = 0x7f0a0001;
    }

    public static final class raw {
        private raw() {}

        public static int intro_video = 0x7f0b0000;
    }

    public static final class string {
        private string() {}

        public static int app_name = 0x7f0c0001;
        public static int nav_voice = 0x7f0c0002;
    }

    public static final class style {
        private style() {}

        public static int Theme_Daybook = 0x7f0d0009;
    }

    public static final class xml {
        private xml() {}

        public static int data_extraction_rules = 0x7f0f0000;
        public static int file_paths = 0x7f0f0001;
    }
}
