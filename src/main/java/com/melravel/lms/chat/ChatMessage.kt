/*
 * Holds one message in a chatroom; type defaults to "text", and both file fields default to null.
 */
package com.melravel.lms.chat

data class ChatMessage(
    val id: Int,
    val chatroomId: Int,
    val senderId: Int,
    val senderName: String,
    val content: String,
    val type: String = "text",
    val fileUrl: String? = null,
    val fileName: String? = null,
    val createdAt: String,
)
