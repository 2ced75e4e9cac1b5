package com.nostra13.universalimageloader.sample;

/* AUTO-GENERATED FILE.  DO NOT MODIFY. */

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static final int ic_empty=2131165306;

        public static final int ic_error=2131165307;

        public static final int ic_launcher=2131165308;

        public static final int ic_stub=2131165309;
    }

    public static final class id {
        private id() {}

        public static final int VideoView=2131230721;

        public static final int gallery=2131230799;

        public static final int grid=2131230800;

        public static final int image=2131230811;

        public static final int image_left=2131230814;

        public static final int image_right=2131230815;

        public static final int loading=2131230837;

        public static final int pager=2131230856;

        public static final int pager_title_strip=2131230857;

        public static final int progress=2131230866;

        public static final int text=2131230908;
    }

    public static final class layout {
        private layout() {}

        public static final int ac_complex=2131361819;

        public static final int ac_home=2131361820;

        public static final int fr_image_gallery=2131361826;

        public static final int fr_image_grid=2131361827;

        public static final int fr_image_list=2131361828;

        public static final int fr_image_pager=2131361829;

        public static final int item_gallery_image=2131361832;

        public static final int item_grid_image=2131361833;

        public static final int item_list_image=2131361834;

        public static final int item_pager_image=2131361835;

        public static final int itens_menu=2131361836;

        public static final int videoview_main=2131361861;

        public static final int widget=2131361862;
    }

    public static final class menu {
        private menu() {}

        public static final int main_menu=2131427329;
    }

    public static final class string {
        private string() {}

        public static final int ac_name_complex=2131558431;

        public static final int ac_name_image_gallery=2131558432;

        public static final int ac_name_image_grid=2131558433;

        public static final int ac_name_image_list=2131558434;

        public static final int ac_name_image_pager=2131558435;

        public static final int app_name=2131558436;

        public static final int button_image_gallery=2131558438;

        public static final int button_image_grid=2131558439;

        public static final int button_image_list=2131558440;

        public static final int button_image_pager=2131558441;

        public static final int button_list_and_grid=2131558442;

        public static final int descr_image=2131558461;

        public static final int label_examples=2131558473;

        public static final int menu_item_clear_disc_cache=2131558474;

        public static final int menu_item_clear_memory_cache=2131558475;

        public static final int menu_item_pause_on_fling=2131558476;

        public static final int menu_item_pause_on_scroll=2131558477;

        public static final int title_grid=2131558484;

        public static final int title_list=2131558485;
    }

    public static final class style {
        private style() {}

        public static final int ProgressBarStyle=2131624117;
    }

    public static final class xml {
        private xml() {}

        public static final int widget_provider=2131755008;
    }
}
