package com.google.android.gms.b;

import java.net.MalformedURLException;
import java.net.URL;

public final class URLUtils {
    public static int bytesToInt(byte[] bytes) {
        int value = 0;
        // Reads at most four bytes; an empty array gives 0.
        for (int i = 0; i < 4 && i < bytes.length; i++) {
            value |= (bytes[i] & 0xFF) << (i * 8);
        }
        return value;
    }

    // Drops the query and the user info from the URL.
    public static String stripUrl(String url) {
        try {
            URL parsed = new URL(url);
            String query = parsed.getQuery();
            if (query != null) {
                // Everything from the first '?' on is cut, including any fragment.
                url = url.substring(0, url.indexOf('?'));
            }
            String userInfo = parsed.getUserInfo();
            // Every occurrence of the user info followed by '@' is removed.
            return userInfo != null ? url.replace(userInfo + "@", "") : url;
        } catch (MalformedURLException e) {
            // Unparseable input is returned unchanged.
            return url;
        }
    }

    // Shortens URLs longer than 2000 characters, preferably at a path separator.
    public static String truncateUrl(String url) {
        if (url.length() > 2000) {
            // A '/' at index 2000 means the first 2000 characters end right before a separator.
            if (url.charAt(2000) == '/') {
                return url.substring(0, 2000);
            }
            try {
                URL parsed = new URL(url);
                if (parsed.getPath().lastIndexOf('/') >= 0) {
                    // Cuts before the last '/' at or below index 1999; a slash at 1500 gives 1500
                    // characters.
                    int lastIndexOf = url.lastIndexOf('/', 1999);
                    if (lastIndexOf >= 0) {
                        return url.substring(0, lastIndexOf);
                    }
                }
                url = url.substring(0, 2000);
            } catch (MalformedURLException e) {
                url = url.substring(0, 2000);
            }
        }
        return url;
    }
}
