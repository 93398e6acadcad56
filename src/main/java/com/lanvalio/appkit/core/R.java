package com.lanvalio.appkit.core;

import androidx.annotation.Keep;

@Keep
@SuppressWarnings("unused")
public final class R {
    private R() {}

    public final static class string {

        public final static int MANIFEST_CLOGGING_KEY = 0x7f12005c;

        public final static int MANIFEST_FLOGGING_KEY = 0x7f12005d;

        public final static int appkit_core_version = 0x7f1200da;

        public final static int app_name = 0x7f1200d8;

        private string() {}
    }
}
