/*
 * Renders a chat conversation in a RecyclerView by turning ChatMessage lists into a flat list of
 * MessageItem entries. A DateSeparator goes before each run of messages with the same formatted
 * day, and a message is flagged as sent when its senderId equals currentUserId. submitMessages
 * replaces the whole list and appendMessageIfNew adds one message at the end; both record the
 * result in latestItems before handing it to ListAdapter, whose DiffCallback matches messages by
 * id and separators by label. getItemViewType picks one of three layouts, and the matching holder
 * binds image, file or text content, fetching link previews in coroutines on adapterScope. Those
 * coroutines are cancelled per holder on rebind or recycle, and all at once when the adapter is
 * detached.
 */
package com.melravel.lms.chat

import android.content.Intent
import android.net.Uri
import android.text.Html
import android.text.Spanned
import android.text.util.Linkify
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import coil.load
import com.melravel.lms.R
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch

/**
 * currentUserId decides which layout a message gets; with the default empty baseUrl, resolveUrl
 * leaves relative file URLs unchanged.
 */
class MessageAdapter(private val currentUserId: Int, private val baseUrl: String = "") :
    ListAdapter<MessageItem, RecyclerView.ViewHolder>(DiffCallback()) {

    /**
     * SupervisorJob keeps one failed preview coroutine from cancelling the scope and its sibling
     * fetches. The Main dispatcher lets the launched blocks set view properties directly.
     */
    private val adapterScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    // The list last submitted; currentList lags behind it until the asynchronous diff commits.
    private var latestItems: List<MessageItem> = emptyList()

    companion object {
        // View-type codes returned by getItemViewType and switched on in onCreateViewHolder; they
        // only need to be distinct.
        private const val TYPE_SENT = 1
        private const val TYPE_RECEIVED = 2
        private const val TYPE_DATE = 3

        /** Image, image-link and link-preview taps open the URL outside the app. */
        @JvmStatic
        fun openImageUrl(url: String, holder: RecyclerView.ViewHolder, view: View?) {
            // Builds an ACTION_VIEW intent for the URL and starts it from the item view's context,
            // so the system picks the app that handles it.
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            holder.itemView.context.startActivity(intent)
        }

        // This entry point and the next one delegate to openImageUrl, so all three open a URL the
        // same way.
        @JvmStatic
        fun openLinkUrl(url: String, holder: RecyclerView.ViewHolder, view: View?) = openImageUrl(url, holder, view)

        @JvmStatic
        fun openLinkPreviewUrl(url: String, holder: RecyclerView.ViewHolder, view: View?) = openImageUrl(url, holder, view)
    }

    // The trailing 'Z' marks the server's timestamp as UTC; labels are in the device's zone.
    private fun parseServerTime(isoDate: String) =
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault()).apply { timeZone = TimeZone.getTimeZone("UTC") }.parse(isoDate)

    /**
     * The label is also the grouping key: two messages share a separator only when these strings
     * match. Days are therefore split in the device's zone, so a message sent at 23:30 UTC lands
     * on the next day for a device at UTC+2.
     */
    private fun extractDate(isoDate: String): String {
        // A ParseException from parse is caught here, and a null result is handled by the elvis
        // return; both fall back to the raw string.
        return try {
            // On a parse failure the raw input is returned, and it becomes the separator label.
            val date = parseServerTime(isoDate) ?: return isoDate
            // The month is spelled out in the device locale, so the same instant can give
            // different labels on devices with different languages.
            SimpleDateFormat("dd MMMM yyyy", Locale.getDefault()).format(date)
        } catch (_: Exception) { isoDate }
    }

    /**
     * Same parsing as extractDate. For example, "...T14:30:00.000Z" gives "14:30" on a device in
     * UTC. Unparseable input is shown unchanged.
     */
    private fun formatTime(isoDate: String): String {
        return try {
            val date = parseServerTime(isoDate) ?: return isoDate
            // HH is the 24-hour clock, so a message at 2:30 pm shows as "14:30" rather than with
            // an am/pm marker.
            SimpleDateFormat("HH:mm", Locale.getDefault()).format(date)
        } catch (_: Exception) { isoDate }
    }

    private fun htmlToSpanned(html: String): Spanned {
        // Both branches parse as HTML, so plain text also has entities such as &amp; decoded.
        return if (html.contains("<") && html.contains(">")) {
            Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY)
        } else {
            Html.fromHtml(html)
        }
    }

    /**
     * Turns server paths into loadable URLs by plain concatenation with no separator handling, so
     * the result is baseUrl followed directly by the path.
     */
    private fun resolveUrl(url: String?): String {
        // Both image branches check fileUrl for blankness first, so this empty result is not
        // reached from them.
        if (url.isNullOrBlank()) return ""
        if (url.startsWith("/") && baseUrl.isNotBlank()) return baseUrl + url
        // Absolute URLs, and relative ones when baseUrl is blank, pass through unchanged.
        return url
    }

    /**
     * Appends a new message to the bottom of the list, adding a date separator if needed.
     * Returns false if a message with the same id is already in the list.
     */
    fun appendMessageIfNew(message: ChatMessage, callback: (() -> Unit)? = null): Boolean {
        // Built on the list last submitted, so a message appended before the previous list is
        // committed is kept; a copy is edited and submitted as a whole list.
        val list = latestItems
        // Only Message items are checked, and only by id. On a duplicate, nothing is submitted and
        // the callback is never invoked.
        if (list.any { it is MessageItem.Message && it.message.id == message.id }) return false

        // A new list instance is needed because ListAdapter ignores a submitList call that passes
        // the same list object it already holds.
        val newItems = list.toMutableList()

        // Find the last message item in the current list
        val lastMessageItem = newItems.findLast { it is MessageItem.Message } as? MessageItem.Message
        // Compared as formatted labels, not as instants, which matches the grouping submitMessages
        // uses.
        val messageDate = extractDate(message.createdAt)

        // Add a date separator if this is the first message or if the date has changed
        if (newItems.isEmpty() || lastMessageItem == null || extractDate(lastMessageItem.message.createdAt) != messageDate) {
            newItems.add(MessageItem.DateSeparator(messageDate))
        }

        // Add the new message
        newItems.add(MessageItem.Message(message, message.senderId == currentUserId))
        // Updated before submitting, so an append made in the same frame builds on this list and
        // not on the stale currentList.
        latestItems = newItems
        // ListAdapter runs the callback only after the diff has been applied, so a caller can, for
        // example, scroll to the new last position safely.
        if (callback != null) submitList(newItems) { callback() } else submitList(newItems)
        return true
    }

    /**
     * Messages are assumed to be in display order. A separator is emitted whenever the label
     * changes, so labels A, A, B, A give: separator A, two messages, separator B, one message,
     * separator A, one message. An empty input clears the list.
     */
    fun submitMessages(messages: List<ChatMessage>) {
        val items = mutableListOf<MessageItem>()
        var lastDate: String? = null
        for (message in messages) {
            val date = extractDate(message.createdAt)
            if (date != lastDate) {
                items.add(MessageItem.DateSeparator(date))
                lastDate = date
            }
            items.add(MessageItem.Message(message, message.senderId == currentUserId))
        }
        // Keeps appendMessageIfNew in step with a full replacement, so later appends continue from
        // these items.
        latestItems = items
        submitList(items)
    }

    /**
     * getItem reads the committed currentList, so view types always match what RecyclerView is
     * laying out, even while a newer list is still being diffed.
     */
    override fun getItemViewType(position: Int): Int {
        return when (val item = getItem(position)) {
            is MessageItem.Message -> if (item.isSent) TYPE_SENT else TYPE_RECEIVED
            is MessageItem.DateSeparator -> TYPE_DATE
        }
    }

    /**
     * The else branch takes TYPE_DATE and any other code, so each view type gets a holder.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            TYPE_SENT -> SentViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_message_sent, parent, false))
            TYPE_RECEIVED -> ReceivedViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_message_received, parent, false))
            else -> DateViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_message_date, parent, false))
        }
    }

    /**
     * The casts hold because getItemViewType chose the holder type from the same item and the same
     * isSent flag.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (val item = getItem(position)) {
            is MessageItem.Message -> {
                if (item.isSent) (holder as SentViewHolder).bind(item.message)
                else (holder as ReceivedViewHolder).bind(item.message)
            }
            is MessageItem.DateSeparator -> (holder as DateViewHolder).bind(item.date)
        }
    }

    /** The list's screen is gone: running preview fetches would only hold on to its views. */
    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        // cancelChildren stops the running fetches but leaves adapterScope active, so the adapter
        // can be attached again and launch new previews.
        adapterScope.coroutineContext.cancelChildren()
    }

    /**
     * Only message holders own a preview job, so date holders need no cleanup.
     */
    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        super.onViewRecycled(holder)
        when (holder) {
            is SentViewHolder -> holder.cancelJob()
            is ReceivedViewHolder -> holder.cancelJob()
        }
    }

    inner class DateViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val dateText: TextView = itemView.findViewById(R.id.dateText)
        fun bind(date: String) { dateText.text = date }
    }

    /**
     * Inner so it can reach resolveUrl, formatTime, htmlToSpanned and adapterScope of the adapter.
     */
    inner class SentViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val contentText: TextView = itemView.findViewById(R.id.contentText)
        private val timeText: TextView = itemView.findViewById(R.id.timeText)
        private val linkPreviewCard: CardView = itemView.findViewById(R.id.linkPreviewCard)
        private val linkPreviewImage: AppCompatImageView = itemView.findViewById(R.id.linkPreviewImage)
        private val linkPreviewTitle: TextView = itemView.findViewById(R.id.linkPreviewTitle)
        private val linkPreviewUrl: TextView = itemView.findViewById(R.id.linkPreviewUrl)
        private val imageContent: AppCompatImageView = itemView.findViewById(R.id.imageContent)
        /**
         * The preview coroutine for the message currently bound here; at most one exists per
         * holder.
         */
        private var previewJob: Job? = null

        fun bind(message: ChatMessage) {
            // Cancelled first because the holder may be reused: a fetch started for an earlier
            // message would otherwise write its title into this one.
            cancelJob()

            // Handle image messages
            if (message.type == "image" && !message.fileUrl.isNullOrBlank()) {
                imageContent.visibility = View.VISIBLE
                contentText.visibility = View.GONE
                linkPreviewCard.visibility = View.GONE

                val imageUrl = resolveUrl(message.fileUrl)
                // A failed load shows the same drawable as the placeholder and logs the resolved
                // URL with its cause.
                imageContent.load(imageUrl) {
                    crossfade(true)
                    placeholder(R.drawable.ic_notification)
                    error(R.drawable.ic_notification)
                    listener(
                        onSuccess = { _, _ -> },
                        onError = { _, result ->
                            Log.e("MessageAdapter", "Failed to load image: $imageUrl", result.throwable)
                        }
                    )
                }

                imageContent.setOnClickListener(SentMessageClickListener(imageUrl, this, 0))

                timeText.text = formatTime(message.createdAt)
                // The early return skips the link-preview code; the card was already hidden above.
                return
            }

            // Reset visibility for non-image messages
            imageContent.visibility = View.GONE
            contentText.visibility = View.VISIBLE
            // Set before the text because TextView applies autoLinkMask when text is assigned;
            // changing it afterwards would not linkify text already shown.
            contentText.autoLinkMask = Linkify.WEB_URLS

            // Handle text, file, and other content messages
            if (message.type == "file") {
                // A file message with a null fileName shows "File", never its content.
                val fileName = message.fileName ?: "File"
                contentText.text = fileName
            } else {
                contentText.text = htmlToSpanned(message.content)
            }

            timeText.text = formatTime(message.createdAt)

            // URLs are taken from the raw content, not from the rendered Spanned; for file
            // messages they are ignored by the next check.
            val urls = UrlPreviewFetcher.extractUrls(message.content)
            val firstUrl = urls.firstOrNull()
            // Type "image" can reach this point only when fileUrl was blank, and such messages get
            // no preview either.
            if (firstUrl != null && message.type != "file" && message.type != "image") {
                // A text whose first URL is an image is shown as that image instead of as text.
                // This load sets no error drawable, unlike the fileUrl branch.
                if (UrlPreviewFetcher.isImageUrl(firstUrl)) {
                    linkPreviewCard.visibility = View.GONE
                    imageContent.visibility = View.VISIBLE
                    contentText.visibility = View.GONE
                    imageContent.load(firstUrl) {
                        crossfade(true)
                        placeholder(R.drawable.ic_notification)
                    }
                    imageContent.setOnClickListener(SentMessageClickListener(firstUrl, this, 1))
                } else {
                    // The card is shown at once with the raw URL as both title and address, so it
                    // has content before the fetch returns or if it fails.
                    linkPreviewCard.visibility = View.VISIBLE
                    linkPreviewImage.visibility = View.GONE
                    linkPreviewTitle.text = firstUrl
                    linkPreviewUrl.text = firstUrl
                    linkPreviewCard.setOnClickListener(SentMessageClickListener(firstUrl, this, 2))
                    // Kept in previewJob so that cancelJob can stop it on rebind or recycle, and
                    // the adapter can stop it on detach.
                    previewJob = adapterScope.launch {
                        val preview = UrlPreviewFetcher.fetch(firstUrl)
                        // A null preview leaves the raw-URL text set above in place.
                        preview?.let {
                            // With no title, the preview's own url is shown twice, in the title
                            // and the address line.
                            linkPreviewTitle.text = it.title ?: it.url
                            linkPreviewUrl.text = it.url
                            if (!it.imageUrl.isNullOrBlank()) {
                                linkPreviewImage.visibility = View.VISIBLE
                                linkPreviewImage.load(it.imageUrl) {
                                    crossfade(true)
                                    placeholder(R.drawable.ic_notification)
                                }
                            } else {
                                linkPreviewImage.visibility = View.GONE
                            }
                        }
                    }
                }
            } else {
                // With no usable URL the card is hidden, so it cannot keep a preview from an
                // earlier binding.
                linkPreviewCard.visibility = View.GONE
            }
        }

        /**
         * Also called by onViewRecycled; clearing the field makes a second call do nothing.
         */
        fun cancelJob() {
            previewJob?.cancel()
            previewJob = null
        }
    }

    /**
     * Binds the same way as SentViewHolder, plus the sender name; its click listeners take the
     * URL, the number and the holder in a different order.
     */
    inner class ReceivedViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val senderText: TextView = itemView.findViewById(R.id.senderText)
        private val contentText: TextView = itemView.findViewById(R.id.contentText)
        private val timeText: TextView = itemView.findViewById(R.id.timeText)
        private val linkPreviewCard: CardView = itemView.findViewById(R.id.linkPreviewCard)
        private val linkPreviewImage: AppCompatImageView = itemView.findViewById(R.id.linkPreviewImage)
        private val linkPreviewTitle: TextView = itemView.findViewById(R.id.linkPreviewTitle)
        private val linkPreviewUrl: TextView = itemView.findViewById(R.id.linkPreviewUrl)
        private val imageContent: AppCompatImageView = itemView.findViewById(R.id.imageContent)
        private var previewJob: Job? = null

        fun bind(message: ChatMessage) {
            cancelJob()
            // Set on every bind because the holder may still show the previous message's sender.
            senderText.text = message.senderName
            senderText.visibility = View.VISIBLE

            // Handle image messages
            if (message.type == "image" && !message.fileUrl.isNullOrBlank()) {
                imageContent.visibility = View.VISIBLE
                contentText.visibility = View.GONE
                linkPreviewCard.visibility = View.GONE

                // Relative file paths are prefixed with baseUrl here, just as for sent messages.
                val imageUrl = resolveUrl(message.fileUrl)
                imageContent.load(imageUrl) {
                    crossfade(true)
                    placeholder(R.drawable.ic_notification)
                    error(R.drawable.ic_notification)
                    listener(
                        onSuccess = { _, _ -> },
                        onError = { _, result ->
                            Log.e("MessageAdapter", "Failed to load image: $imageUrl", result.throwable)
                        }
                    )
                }

                imageContent.setOnClickListener(ViewHolderClickListener(imageUrl, 0, this))

                timeText.text = formatTime(message.createdAt)
                return
            }

            // Reset visibility for non-image messages
            imageContent.visibility = View.GONE
            contentText.visibility = View.VISIBLE
            contentText.autoLinkMask = Linkify.WEB_URLS

            // Handle text, file, and other content messages
            if (message.type == "file") {
                val fileName = message.fileName ?: "File"
                contentText.text = fileName
            } else {
                contentText.text = htmlToSpanned(message.content)
            }

            timeText.text = formatTime(message.createdAt)

            // The preview logic below matches the sent layout, so a change to one holder usually
            // needs the same change in the other.
            val urls = UrlPreviewFetcher.extractUrls(message.content)
            val firstUrl = urls.firstOrNull()
            if (firstUrl != null && message.type != "file" && message.type != "image") {
                if (UrlPreviewFetcher.isImageUrl(firstUrl)) {
                    linkPreviewCard.visibility = View.GONE
                    imageContent.visibility = View.VISIBLE
                    contentText.visibility = View.GONE
                    imageContent.load(firstUrl) {
                        crossfade(true)
                        placeholder(R.drawable.ic_notification)
                    }
                    imageContent.setOnClickListener(ViewHolderClickListener(firstUrl, 1, this))
                } else {
                    linkPreviewCard.visibility = View.VISIBLE
                    linkPreviewImage.visibility = View.GONE
                    linkPreviewTitle.text = firstUrl
                    linkPreviewUrl.text = firstUrl
                    linkPreviewCard.setOnClickListener(ViewHolderClickListener(firstUrl, 2, this))
                    // Tied to adapterScope like the sent holder's job, so detaching the adapter
                    // also cancels this fetch.
                    previewJob = adapterScope.launch {
                        val preview = UrlPreviewFetcher.fetch(firstUrl)
                        preview?.let {
                            linkPreviewTitle.text = it.title ?: it.url
                            linkPreviewUrl.text = it.url
                            if (!it.imageUrl.isNullOrBlank()) {
                                linkPreviewImage.visibility = View.VISIBLE
                                linkPreviewImage.load(it.imageUrl) {
                                    crossfade(true)
                                    placeholder(R.drawable.ic_notification)
                                }
                            } else {
                                linkPreviewImage.visibility = View.GONE
                            }
                        }
                    }
                }
            } else {
                // Hides a card left visible by an earlier binding of this reused holder.
                linkPreviewCard.visibility = View.GONE
            }
        }

        fun cancelJob() {
            previewJob?.cancel()
            previewJob = null
        }
    }

    /**
     * Mixed kinds never count as the same item, so a message can never be treated as moving into a
     * separator's slot.
     */
    class DiffCallback : DiffUtil.ItemCallback<MessageItem>() {
        override fun areItemsTheSame(oldItem: MessageItem, newItem: MessageItem): Boolean {
            return if (oldItem is MessageItem.Message && newItem is MessageItem.Message) {
                oldItem.message.id == newItem.message.id
            } else if (oldItem is MessageItem.DateSeparator && newItem is MessageItem.DateSeparator) {
                // Separators match by label, so a separator whose day is unchanged is kept in
                // place instead of being removed and inserted again.
                oldItem.date == newItem.date
            } else false
        }
        override fun areContentsTheSame(oldItem: MessageItem, newItem: MessageItem): Boolean {
            // Uses MessageItem's equals. When it reports a difference for an item with the same
            // id, that row is rebound in place rather than replaced.
            return oldItem == newItem
        }
    }
}
