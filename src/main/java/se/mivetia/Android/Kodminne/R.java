package se.mivetia.Android.Kodminne;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int icon=0x7f020000;
        public static final int kodminne=0x7f020001;
    }
    public static final class id {
        public static final int edChangePassword1=0x7f050009;
        public static final int edChangePassword2=0x7f05000a;
        public static final int edListItemCode=0x7f050006;
        public static final int edListItemDescr=0x7f050005;
        public static final int edPassword=0x7f050007;
        public static final int edPassword1=0x7f050002;
        public static final int edPassword2=0x7f050003;
        public static final int edTextPhrase=0x7f050001;
        public static final int imgLogo=0x7f050000;
        public static final int pbCreate=0x7f050004;
        public static final int pbLogin=0x7f050008;
    }
    public static final class layout {
        public static final int init=0x7f030000;
        public static final int listitem=0x7f030001;
        public static final int main=0x7f030002;
        public static final int passwords=0x7f030003;
    }
    public static final class string {
        public static final int app_name=0x7f040000;
        public static final int button_text_cancel=0x7f04001a;
        public static final int button_text_ok=0x7f040019;
        public static final int change_password_failed_message=0x7f04002c;
        public static final int change_password_failed_title=0x7f04002b;
        public static final int change_password_title=0x7f040028;
        public static final int init_password_diff_button=0x7f04000c;
        public static final int init_password_diff_message=0x7f04000b;
        public static final int init_password_diff_title=0x7f04000a;
        public static final int init_phrase=0x7f040008;
        public static final int init_txPassword1=0x7f040006;
        public static final int init_txPassword2=0x7f040007;
        public static final int init_txPhrase=0x7f040005;
        public static final int init_txWelcome=0x7f040004;
        public static final int list_add_title=0x7f040022;
        public static final int list_delete_message=0x7f040025;
        public static final int list_delete_title=0x7f040024;
        public static final int list_modify_title=0x7f040023;
        public static final int list_text_code=0x7f040027;
        public static final int list_text_description=0x7f040026;
        public static final int main_err_init_message=0x7f040016;
        public static final int main_err_init_title=0x7f040015;
        public static final int main_err_launch_message=0x7f040014;
        public static final int main_err_launch_title=0x7f040013;
        public static final int main_err_mkdir_message=0x7f04000e;
        public static final int main_err_mkdir_title=0x7f04000d;
        public static final int main_err_nocopy_message=0x7f040018;
        public static final int main_err_nocopy_title=0x7f040017;
        public static final int main_err_nodir_message=0x7f040010;
        public static final int main_err_nodir_title=0x7f04000f;
        public static final int main_err_nosd_message=0x7f040012;
        public static final int main_err_nosd_title=0x7f040011;
        public static final int main_txPassword=0x7f040002;
        public static final int main_txWelcome=0x7f040001;
        public static final int menu_add=0x7f04001b;
        public static final int menu_back=0x7f04001f;
        public static final int menu_delete=0x7f04001e;
        public static final int menu_insert=0x7f04001c;
        public static final int menu_modify=0x7f04001d;
        public static final int menu_password=0x7f040021;
        public static final int menu_sort=0x7f040020;
        public static final int pbCreate=0x7f040009;
        public static final int pbLogin=0x7f040003;
        public static final int txChangePassword1=0x7f040029;
        public static final int txChangePassword2=0x7f04002a;
    }
}
