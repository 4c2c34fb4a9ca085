/*
 * Holds one symbol and its description, keyed by a random UUID by default.
 */
package com.selrelin.notepad

import java.util.UUID

data class SymbolEntry(
    val id: String = UUID.randomUUID().toString(),
    var symbol: String,
    var description: String
)
