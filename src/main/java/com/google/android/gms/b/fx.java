package com.google.android.gms.b;

import java.net.URL;

public final class fx {
    public final URL a;

    public fx(URL url) {
        this.a = url;
    }

    public final String toString() {
        // The text is exactly the wrapped URL's text.
        return this.a.toString();
    }
}
