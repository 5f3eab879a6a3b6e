package com.melravel.lms.chat

import android.content.ClipboardManager
import android.content.Context
import android.text.Html
import android.text.SpannableStringBuilder
import android.text.style.CharacterStyle
import android.text.style.ParagraphStyle
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatEditText
import kotlin.math.max
import kotlin.math.min

class RichEditText @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = androidx.appcompat.R.attr.editTextStyle
) : AppCompatEditText(context, attrs, defStyleAttr) {

    private fun insertHtmlAtCursor(html: String) {
        var start = this.selectionStart
        // With no selection the positions are -1; clamping to 0 inserts at the start of the text.
        if (start < 0) start = 0
        var end = this.selectionEnd
        if (end < 0) end = 0
        val spanned = Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY)
        val builder = SpannableStringBuilder(this.text)
        // min/max handle a selection dragged backwards, where start is greater than end; the
        // cursor goes after the inserted text.
        builder.replace(min(start, end), max(start, end), spanned)
        this.setText(builder)
        this.setSelection(min(start, end) + spanned.length)
    }

    override fun onTextContextMenuItem(id: Int): Boolean {
        // Only paste is intercepted. The first clip item's HTML keeps its formatting; without HTML
        // the default plain paste runs.
        if (id == android.R.id.paste) {
            val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val clip = clipboard.primaryClip
            if (clip != null && clip.itemCount > 0) {
                val item = clip.getItemAt(0)
                val html = item.htmlText
                if (!html.isNullOrBlank()) {
                    insertHtmlAtCursor(html)
                    return true
                }
            }
        }
        return super.onTextContextMenuItem(id)
    }

    /** Returns text with formatting preserved as HTML, or plain text fallback. */
    fun getHtmlContent(): String {
        val spanned = this.text ?: return ""
        // Only styling spans select the HTML output; the selection and watcher spans are always there.
        val spans = spanned.getSpans(0, spanned.length, Any::class.java)
        return if (spans.any { it is CharacterStyle || it is ParagraphStyle }) {
            Html.toHtml(spanned, Html.TO_HTML_PARAGRAPH_LINES_CONSECUTIVE)
        } else {
            spanned.toString()
        }
    }
}
