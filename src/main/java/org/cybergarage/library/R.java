package org.cybergarage.library;

public final class R {
    private R() {}
  
    public static final class drawable {
        private drawable() {}
  
        public static final int ic_launcher = 0x7f02002f;
    }
  
    public static final class layout {
        private layout() {}
  
        public static final int main = 0x7f040008;
    }
  
    public static final class string {
        private string() {}
  
        public static final int app_name = 0x7f05005c;
    }
}
