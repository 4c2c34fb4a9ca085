package com.selrelin.notepad

import android.net.Uri
import java.util.UUID

/**
 * Состояние одной открытой вкладки/документа.
 */
data class DocumentSession(
    val id: String = UUID.randomUUID().toString(),
    var uri: Uri? = null,
    var fileName: String = "Документ.txt",
    var encoding: String = "UTF-8",
    var isDirty: Boolean = false,
    var text: String = "",
    var selectionStart: Int = 0,
    var selectionEnd: Int = 0,
    var pathLabel: String = ""
)
