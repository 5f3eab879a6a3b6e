package com.melravel.lms.chat;

import android.webkit.CookieManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import kotlin.text.StringsKt;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;

/**
 * Bridges the WebView CookieManager into OkHttp requests.
 *
 * Reads via CookieManager.getCookie on every request and writes response cookies back into it.
 */
public final class WebViewCookieJar implements CookieJar {

    /** Translates a ws:// or wss:// URL into its http(s) equivalent for cookie lookup.
     *  For all other schemes, returns the URL unchanged.  */
    private HttpUrl httpUrlForCookies(HttpUrl url) {
        String scheme = url.scheme();
        if (Objects.equals(scheme, "ws")) {
            HttpUrl.Builder builder = url.newBuilder();
            builder.scheme("http");
            return builder.build();
        }
        if (Objects.equals(scheme, "wss")) {
            HttpUrl.Builder builder = url.newBuilder();
            builder.scheme("https");
            return builder.build();
        }
        return url;
    }

    @Override
    public List<Cookie> loadForRequest(HttpUrl url) {
        CookieManager cm = CookieManager.getInstance();
        HttpUrl httpUrl = httpUrlForCookies(url);
        String cookieString = cm.getCookie(httpUrl.toString());
        // Null means CookieManager has no cookies for this URL.
        if (cookieString == null) {
            return Collections.emptyList();
        }

        // CookieManager returns "name1=val1; name2=val2"; split on ';' and trim each piece.
        Iterable<String> parts = StringsKt.split(cookieString, new String[]{";"}, false, 0);
        List<String> trimmed = new ArrayList<>();
        for (String part : parts) {
            trimmed.add(StringsKt.trim((CharSequence) part).toString());
        }
        // Empty pieces, such as the one after a trailing ';', are dropped before parsing.
        List<String> nonEmpty = new ArrayList<>();
        for (String s : trimmed) {
            if (s.length() > 0) nonEmpty.add(s);
        }
        List<Cookie> result = new ArrayList<>();
        for (String part : nonEmpty) {
            // Pieces that fail to parse are skipped rather than failing the request.
            Cookie parsed = Cookie.parse(httpUrl, part);
            if (parsed != null) {
                result.add(parsed);
            }
        }
        return result;
    }

    @Override
    public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
        CookieManager cm = CookieManager.getInstance();
        // Saved under the http(s) form so later lookups from either scheme find them.
        String httpUrl = httpUrlForCookies(url).toString();
        for (Cookie cookie : cookies) {
            cm.setCookie(httpUrl, cookie.toString());
        }
    }
}
