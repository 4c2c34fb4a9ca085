/*
 * Collects a file name and an encoding in a bottom-sheet dialog and returns them through the
 * constructor callbacks. onViewCreated fills the fields from the constructor values, wires the
 * buttons and keeps references to the views, so that updatePathLabel can change the path label
 * later, for example after the caller has handled onChooseFolder. The Cancel button, a swipe and a
 * tap outside the sheet all end in onCancelled. Confirm ends in onSave and then dismiss. A sheet
 * the system restores (after a rotation, say) has no callbacks and closes at once.
 */
package com.selrelin.notepad

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Spinner

import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.textfield.TextInputEditText

/**
 * Диалог "Сохранить как…" в формате нижней шторки.
 *
 * Содержит: имя файла, подпись текущего места сохранения (приходит извне), кнопку выбора папки,
 * кодировку и кнопки «Отмена» / «Сохранить».
 */
class SaveAsBottomSheet(
    private val initialFileName: String,
    private val initialPathLabel: String,
    private val defaultEncoding: String,
    private val onChooseFolder: () -> Unit,
    private val onSave: (fileName: String, encoding: String) -> Unit,
    private val onCancelled: () -> Unit
) : BottomSheetDialogFragment() {

    /** Used only when the system restores the sheet, which then closes, since its callbacks are gone. */
    constructor() : this("", "", "", {}, { _, _ -> }, {})

    /**
     * These references stay null until onViewCreated runs, so a call to updatePathLabel before
     * then does nothing.
     */
    private var etFileNameRef: TextInputEditText? = null
    private var etPathRef: TextInputEditText? = null
    private var spinnerRef: Spinner? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState != null) dismiss()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.bottomsheet_save_as, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val etFileName = view.findViewById<TextInputEditText>(R.id.etFileName)
        val etPath = view.findViewById<TextInputEditText>(R.id.etPath)
        val spinner = view.findViewById<Spinner>(R.id.spinnerEncoding)
        val btnChooseFolder = view.findViewById<View>(R.id.btnChooseFolder)
        val btnCancel = view.findViewById<View>(R.id.btnSaveAsCancel)
        val btnConfirm = view.findViewById<View>(R.id.btnSaveAsConfirm)
        etFileNameRef = etFileName
        etPathRef = etPath
        spinnerRef = spinner

        etFileName.setText(initialFileName)
        etPath.setText(initialPathLabel)

        val encodings = resources.getStringArray(R.array.encodings)
        val adapter = ArrayAdapter(requireContext(), android.R.layout.simple_spinner_item, encodings)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinner.adapter = adapter
        // indexOf returns -1 when defaultEncoding is not in the resource array, and the spinner
        // then falls back to the first entry, index 0.
        val defaultIndex = encodings.indexOf(defaultEncoding)
        spinner.setSelection(if (defaultIndex < 0) 0 else defaultIndex)

        // The folder button only calls back and leaves the sheet open, so the caller can pick a
        // folder and then push the new label in.
        btnChooseFolder.setOnClickListener { onChooseFolder() }
        btnCancel.setOnClickListener {
            onCancelled()
            dismiss()
        }
        // The typed name is trimmed, and a blank result falls back to initialFileName. For
        // example, " notes.txt " becomes "notes.txt", and "   " becomes initialFileName.
        btnConfirm.setOnClickListener {
            // Пустое имя заменяется исходным
            val fileName = etFileName.text?.toString()?.trim().orEmpty().ifEmpty { initialFileName }
            // "UTF-8" is used only when the spinner has no selected item, for example when the
            // encodings array is empty.
            val encoding = spinner.selectedItem?.toString() ?: "UTF-8"
            onSave(fileName, encoding)
            dismiss()
        }
    }

    /** Обновляет подпись места сохранения, если разметка уже создана. */
    fun updatePathLabel(label: String) {
        etPathRef?.setText(label)
    }

    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        // Закрытие свайпом или тапом мимо диалога тоже считается отменой
        onCancelled()
    }
}
