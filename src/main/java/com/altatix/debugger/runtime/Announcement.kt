/*
 * A sealed set of two messages, an attach address or a text note.
 */
package com.altatix.debugger.runtime

sealed interface Announcement {
    data class Attach(val address: String) : Announcement

    data class Note(val text: String) : Announcement
}
