/*
 * Finds http(s) links in text and builds link previews by downloading each page and reading its
 * title, image and site name from the HTML. fetch switches to the IO dispatcher, consults the
 * shared cache, and otherwise calls fetchInternal, which requests the page through the single
 * OkHttp client and scrapes it with extractMeta and extractTitleTag. A stored null reads the same
 * as a missing key, so a URL whose fetch failed is requested again on the next call. isImageUrl
 * only inspects the URL's ending and makes no network call.
 */
package com.melravel.lms.chat

import java.net.URL
import java.util.concurrent.TimeUnit
import java.util.regex.Pattern

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

object UrlPreviewFetcher {
    
    /**
     * url is the requested address; every other field is null when the page lacks the matching
     * tag.
     */
    data class Preview(
        val url: String,
        val title: String?,
        val imageUrl: String?,
        val siteName: String?
    )
    
    /**
     * The key is the exact URL string. A failed fetch stores null, and nothing is ever evicted.
     * Synchronized, as several fetches run at once on the IO dispatcher.
     */
    private val cache = java.util.Collections.synchronizedMap(mutableMapOf<String, Preview?>())

    /**
     * Connection and read timeouts are 5 seconds each, so one slow site holds an IO thread for
     * about that long.
     */
    private val client = OkHttpClient.Builder().apply {
        connectTimeout(5L, TimeUnit.SECONDS)
        readTimeout(5L, TimeUnit.SECONDS)
        followRedirects(true)
    }.build()
    
    private val urlRegex = Regex("""https?://[^\s<>"{}|\^`\[\]]+""")
    
    fun extractUrls(text: String): List<String> {
        // distinct keeps the first occurrence of each URL, in text order.
        return urlRegex.findAll(text).map { it.value }.distinct().toList()
    }
    
    suspend fun fetch(url: String): Preview? = withContext(Dispatchers.IO) {
        // Check cache first
        cache[url] ?: fetchInternal(url).also { cache[url] = it }
    }

    private fun fetchInternal(url: String): Preview? {
        return try {
            // url() throws IllegalArgumentException for malformed input; the catch below turns it
            // into null.
            val request = Request.Builder().apply {
                url(url)
                header("User-Agent", "Mozilla/5.0 (compatible; LearnHubBot/1.0)")
            }.build()
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return@use null

                // string() reads the whole body; only the first 50000 characters are then
                // searched, so tags beyond that point are not seen.
                val html = response.body?.string()?.take(50000) ?: return@use null
                
                // Open Graph wins, then Twitter, then the plain title tag.
                val title = extractMeta(html, "og:title") 
                    ?: extractMeta(html, "twitter:title")
                    ?: extractTitleTag(html)
                
                var imageUrl = extractMeta(html, "og:image") 
                    ?: extractMeta(html, "twitter:image")
                
                // Resolve relative URLs against the page, "//host/x" included
                if (imageUrl != null && imageUrl.startsWith("/")) {
                    imageUrl = URL(URL(url), imageUrl).toString()
                }
                
                val siteName = extractMeta(html, "og:site_name")
                
                Preview(url, title?.trim(), imageUrl?.trim(), siteName?.trim())
            }
        } catch (e: Exception) {
            DebugLogger.w("UrlPreview", "Failed to fetch preview for $url: ${e.message}")
            null
        }
    }
    
    private fun extractMeta(html: String, property: String): String? {
        // Only the property attribute is matched, never name; the value stops at the first quote
        // of either kind, and property is inserted into the pattern unescaped.
        val pattern = Pattern.compile(
            """<meta[^>]+property=["']$property["'][^>]+content=["']([^"']+)["']""",
            Pattern.CASE_INSENSITIVE or Pattern.UNICODE_CASE
        )
        val pattern2 = Pattern.compile(
            """<meta[^>]+content=["']([^"']+)["'][^>]+property=["']$property["']""",
            Pattern.CASE_INSENSITIVE or Pattern.UNICODE_CASE
        )
        
        val matcher1 = pattern.matcher(html)
        // The first tag in document order wins; the content-before-property order is tried only
        // when this one finds nothing.
        if (matcher1.find()) return matcher1.group(1)
        
        val matcher2 = pattern2.matcher(html)
        if (matcher2.find()) return matcher2.group(1)
        
        return null
    }
    
    private fun extractTitleTag(html: String): String? {
        // Matches only a bare title tag without attributes, and the title must contain no "<".
        val pattern = Pattern.compile("""<title>([^<]+)</title>""", Pattern.CASE_INSENSITIVE or Pattern.UNICODE_CASE)
        val matcher = pattern.matcher(html)
        return if (matcher.find()) matcher.group(1) else null
    }
    
    fun isImageUrl(url: String): Boolean {
        val imagePattern = Pattern.compile(
            """.*\.(jpg|jpeg|png|gif|webp|bmp)(\?.*)?$""",
            Pattern.CASE_INSENSITIVE or Pattern.UNICODE_CASE
        )
        return imagePattern.matcher(url).matches()
    }
}
