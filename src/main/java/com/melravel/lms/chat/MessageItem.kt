/*
 * Chat list rows: either a date separator or a message flagged sent.
 */
package com.melravel.lms.chat

sealed class MessageItem {
    data class DateSeparator(val date: String) : MessageItem()
    data class Message(val message: ChatMessage, val isSent: Boolean) : MessageItem()
}
