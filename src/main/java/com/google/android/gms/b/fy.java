package com.google.android.gms.b;

import java.net.MalformedURLException;
import java.net.URL;

public final class fy {
    public static int a(byte[] bArr) {
        int i = 0;
        // Reads at most four bytes; an empty array gives 0.
        for (int i2 = 0; i2 < 4 && i2 < bArr.length; i2++) {
            i |= (bArr[i2] & 0xFF) << (i2 * 8);
        }
        return i;
    }

    // Drops the query and the user info from the URL.
    public static String a(String str) {
        try {
            URL url = new URL(str);
            String query = url.getQuery();
            if (query != null) {
                // Everything from the first '?' on is cut, including any fragment.
                str = str.substring(0, str.indexOf('?'));
            }
            String userInfo = url.getUserInfo();
            // Every occurrence of the user info followed by '@' is removed.
            return userInfo != null ? str.replace(String.valueOf(userInfo).concat("@"), "") : str;
        } catch (MalformedURLException e) {
            // Unparseable input is returned unchanged.
            return str;
        }
    }

    // Shortens URLs longer than 2000 characters, preferably at a path separator.
    public static String b(String str) {
        if (str.length() > 2000) {
            // A '/' at index 2000 means the first 2000 characters end right before a separator.
            if (str.charAt(2000) == '/') {
                return str.substring(0, 2000);
            }
            try {
                URL url = new URL(str);
                if (url.getPath().lastIndexOf(47) >= 0) {
                    // Cuts before the last '/' at or below index 1999; a slash at 1500 gives 1500
                    // characters.
                    int lastIndexOf = str.lastIndexOf(47, 1999);
                    if (lastIndexOf >= 0) {
                        return str.substring(0, lastIndexOf);
                    }
                }
                str = str.substring(0, 2000);
            } catch (MalformedURLException e) {
                str = str.substring(0, 2000);
            }
        }
        return str;
    }
}
