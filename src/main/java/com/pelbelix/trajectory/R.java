package com.pelbelix.trajectory;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static int ic_launcher=0x7f020000;
        public static int ic_stat_gcm=0x7f020001;
    }
    public static final class string {
        public static int already_registered=0x7f030002;
        public static int app_name=0x7f030000;
        public static int error_config=0x7f030001;
        public static int gcm_deleted=0x7f030008;
        public static int gcm_error=0x7f030006;
        public static int gcm_message=0x7f030005;
        public static int gcm_recoverable_error=0x7f030007;
        public static int gcm_registered=0x7f030003;
        public static int gcm_unregistered=0x7f030004;
        public static int options_clear=0x7f030010;
        public static int options_exit=0x7f030011;
        public static int options_register=0x7f03000e;
        public static int options_unregister=0x7f03000f;
        public static int server_register_error=0x7f03000c;
        public static int server_registered=0x7f03000a;
        public static int server_registering=0x7f030009;
        public static int server_unregister_error=0x7f03000d;
        public static int server_unregistered=0x7f03000b;
    }
    public static final class style {
        /**  Application theme
            ================= 
         */
        public static int AppBaseTheme=0x7f040000;
        /**  Application theme.
         All customizations that are NOT specific to a particular API-level can go here.
         */
        public static int AppTheme=0x7f040001;
    }
}
