/*
 * Extends AppCompatEditText so callers get a callback with the new selection start and end
 * whenever the selection moves.
 */
package com.selrelin.notepad

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatEditText

/**
 * EditText that reports every selection change to [onSelectionChangedListener].
 */
class AccessibleEditText @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : AppCompatEditText(context, attrs) {

    var onSelectionChangedListener: ((Int, Int) -> Unit)? = null

    /**
     * The base call runs first, so the listener sees the updated selection.
     */
    override fun onSelectionChanged(selStart: Int, selEnd: Int) {
        super.onSelectionChanged(selStart, selEnd)
        onSelectionChangedListener?.invoke(selStart, selEnd)
    }
}
