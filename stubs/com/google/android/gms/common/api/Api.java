/* Stand-in for Google Play services (common): an API a client asks for, by name. */
package com.google.android.gms.common.api;

public final class Api {
    public final String name;

    public Api(String name) {
        this.name = name;
    }
}
