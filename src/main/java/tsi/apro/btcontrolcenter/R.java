package tsi.apro.btcontrolcenter;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int aprobtcc=0x7f020000;
        public static final int btcontrolcentergreen=0x7f020001;
        public static final int btcontrolcenterred=0x7f020002;
        public static final int icon=0x7f020003;
    }
    public static final class id {
        public static final int bindservice=0x7f050002;
        public static final int invokeservice=0x7f050004;
        public static final int result=0x7f050005;
        public static final int servicestatus=0x7f050006;
        public static final int startservice=0x7f050000;
        public static final int stopservice=0x7f050001;
        public static final int unbindservice=0x7f050003;
    }
    public static final class layout {
        public static final int main=0x7f030000;
    }
    public static final class string {
        public static final int app_name=0x7f040000;
        public static final int bindserv=0x7f040004;
        public static final int default_result=0x7f040006;
        public static final int invokeserv=0x7f040003;
        public static final int notinstalled=0x7f040008;
        public static final int servicestatus=0x7f040007;
        public static final int started=0x7f040009;
        public static final int startserv=0x7f040001;
        public static final int stopserv=0x7f040002;
        public static final int unbindserv=0x7f040005;
    }
}
