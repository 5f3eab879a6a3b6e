package com.melravel.lms.chat;

import C2.D_2;
import C2.m_2;
import C2.n_2;
import C2.r_2;
import C2.s_2;

import android.webkit.CookieManager;

import java.util.ArrayList;
import java.util.List;

import s2.j_2;

/**
 * Bridges the WebView CookieManager into OkHttp requests.
 *
 * Reads via CookieManager.getCookie on every request and writes response cookies back into it.
 */
public final class WebViewCookieJar implements n_2 {

    /** Translates a ws:// or wss:// URL into its http(s) equivalent for cookie lookup.
     *  For all other schemes, returns the URL unchanged.  */
    private s_2 httpUrlForCookies(s_2 url) {
        String scheme = url.a;
        if (l2.h.a(scheme, "ws")) {
            r_2 builder = url.f();
            builder.e("http");
            return builder.a();
        }
        if (l2.h.a(scheme, "wss")) {
            r_2 builder = url.f();
            builder.e("https");
            return builder.a();
        }
        return url;
    }

    @Override
    public List<m_2> loadForRequest(s_2 url) {
        CookieManager cm = CookieManager.getInstance();
        s_2 httpUrl = httpUrlForCookies(url);
        String cookieString = cm.getCookie(httpUrl.h_2);
        // Null means CookieManager has no cookies for this URL.
        if (cookieString == null) {
            return Y1.r_2.i_2;
        }

        // CookieManager returns "name1=val1; name2=val2"; split on ';' and trim each piece.
        Iterable<String> parts = j_2.G0(cookieString, new String[]{";"});
        List<String> trimmed = new ArrayList<>(Y1.k_2.i0(parts));
        for (String part : parts) {
            trimmed.add(j_2.N0(part).toString());
        }
        // Empty pieces, such as the one after a trailing ';', are dropped before parsing.
        List<String> nonEmpty = new ArrayList<>();
        for (String s : trimmed) {
            if (s.length() > 0) nonEmpty.add(s);
        }
        List<m_2> result = new ArrayList<>();
        for (String part : nonEmpty) {
            // Pieces that fail to parse are skipped rather than failing the request.
            m_2 parsed = D_2.n(httpUrl, part);
            if (parsed != null) {
                result.add(parsed);
            }
        }
        return result;
    }

    @Override
    public void saveFromResponse(s_2 url, List<m_2> cookies) {
        CookieManager cm = CookieManager.getInstance();
        // Saved under the http(s) form so later lookups from either scheme find them.
        String httpUrl = httpUrlForCookies(url).h_2;
        for (m_2 cookie : cookies) {
            cm.setCookie(httpUrl, cookie.toString());
        }
    }
}
