/*
 * Summarizes a chatroom; the last-message fields and otherMemberName default to null, and
 * unreadCount defaults to zero.
 */
package com.melravel.lms.chat

data class Chatroom(
    val id: Int,
    val name: String,
    val isDirect: Boolean,
    val memberCount: Int,
    val lastMessage: String? = null,
    val lastMessageAt: String? = null,
    val otherMemberName: String? = null,
    val unreadCount: Int = 0,
)
