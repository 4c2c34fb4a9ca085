/*
 * Pairs a label with a value, keyed by a random UUID by default.
 */
package com.selrelin.notepad

import java.util.UUID

data class VoiceSnippet(
    val id: String = UUID.randomUUID().toString(),
    var label: String,
    var value: String
)
