/*
 * Draws 1-based logical line numbers in a gutter beside a bound EditText, placing each number on
 * the baseline of the display line where that logical line begins. bindEditor and refresh copy the
 * editor's text size into the paint and request layout and redraw. onMeasure then sizes the width
 * from the largest number, and onDraw walks newline offsets through the editor's Layout. No
 * listener on the editor is registered here, so updates depend on these calls or other
 * invalidations.
 */
package com.selrelin.notepad

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import android.widget.EditText

/**
 * Draws logical line numbers for a bound [EditText].
 *
 * Line numbers follow logical lines separated by '\n', not wrapped display lines.
 */
class LineNumberView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : View(context, attrs) {

    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.RIGHT
    }
    private var boundEditor: EditText? = null

    var numberColor: Int
        get() = textPaint.color
        set(value) { textPaint.color = value; invalidate() }

    fun bindEditor(editor: EditText) {
        boundEditor = editor
        textPaint.textSize = editor.textSize
        requestLayout()
        invalidate()
    }

    fun refresh() {
        boundEditor?.let { textPaint.textSize = it.textSize }
        requestLayout()
        invalidate()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Width is sized for the last number's digits, so 123 lines measures "123". With no editor
        // or text it falls back to one line.
        val logicalLines = boundEditor?.text?.toString()?.let { countLogicalLines(it) } ?: 1
        val sample = logicalLines.toString()
        val desiredWidth = (textPaint.measureText(sample) + dp(PADDING_HORIZONTAL_DP) * 2).toInt()
        setMeasuredDimension(desiredWidth, MeasureSpec.getSize(heightMeasureSpec))
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val editor = boundEditor ?: return
        val layout = editor.layout ?: return
        val text = editor.text ?: return
        val fullText = text.toString()
        val verticalScroll = editor.scrollY
        // Numbers are right-aligned against this x, leaving the same dp padding that onMeasure
        // reserves.
        val xRight = width - dp(PADDING_HORIZONTAL_DP).toFloat()

        var lineNumber = 1
        var index = 0
        while (true) {
            val displayedLine = layout.getLineForOffset(index)
            // Layout coordinates are shifted by the editor's scroll and this view's top padding so
            // numbers stay level with scrolled text.
            val top = layout.getLineTop(displayedLine) - verticalScroll + paddingTop
            val baseline = layout.getLineBaseline(displayedLine) - verticalScroll + paddingTop
            // Only lines overlapping the view are drawn, but the loop still visits every logical
            // line.
            if (baseline + textPaint.descent() >= 0 && top <= height) {
                canvas.drawText(lineNumber.toString(), xRight, baseline.toFloat(), textPaint)
            }
            val nextLineBreak = fullText.indexOf('\n', index)
            if (nextLineBreak == -1) break
            lineNumber += 1
            index = nextLineBreak + 1
            // A trailing newline does not start a numbered line
            if (index >= fullText.length) break
        }
    }

    private fun countLogicalLines(text: String): Int {
        if (text.isEmpty()) return 1
        var count = 1
        for (index in text.indices) {
            // A final '\n' is not counted, so "a\nb\n" gives 2, matching onDraw.
            if (text[index] == '\n' && index != text.lastIndex) count += 1
        }
        return count
    }

    private fun dp(value: Int) = value * resources.displayMetrics.density

    companion object {
        private const val PADDING_HORIZONTAL_DP = 6
    }
}
