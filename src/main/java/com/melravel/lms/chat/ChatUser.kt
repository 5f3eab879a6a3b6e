/*
 * Immutable value holding a chat participant's id, username, name and role.
 */
package com.melravel.lms.chat

data class ChatUser(
    val id: Int,
    val username: String,
    val name: String,
    val role: String,
)
