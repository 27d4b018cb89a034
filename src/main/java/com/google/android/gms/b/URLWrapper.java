/*
 * Holds one final URL; toString delegates to it and throws NullPointerException if the URL is
 * null.
 */
package com.google.android.gms.b;

import java.net.URL;

public final class URLWrapper {
    public final URL url;

    public URLWrapper(URL url) {
        this.url = url;
    }

    public final String toString() {
        return this.url.toString();
    }
}
