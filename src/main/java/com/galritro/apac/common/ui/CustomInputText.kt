package com.galritro.apac.common.ui

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.AutoCompleteTextView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import com.galritro.apac.common.R

/**
 * A titled text field with a progress spinner and a validation error line. In XML it takes
 * `app:inputTitle`, `android:hint` and `android:inputType`.
 */
class CustomInputText @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : LinearLayout(context, attrs, defStyleAttr) {

    private val titleView: TextView
    private val progressBar: ProgressBar
    private val errorView: TextView
    val inputView: AutoCompleteTextView

    /** The field's text; null when the field has none. */
    var text: String?
        get() = inputView.text?.toString()
        set(value) = inputView.setText(value)

    init {
        orientation = VERTICAL
        // Inflating with attachToRoot true makes the layout's views children of this LinearLayout,
        // so the findViewById calls below find them.
        LayoutInflater.from(context).inflate(R.layout.custom_input_text, this, true)
        titleView = findViewById(R.id.citTitleTxt)
        progressBar = findViewById(R.id.citProgress)
        errorView = findViewById(R.id.citErrorTxt)
        inputView = findViewById(R.id.citInputView)
        // Several of these views share the inner ids, so the inner field keeps no state of its own.
        inputView.isSaveEnabled = false

        val a = context.obtainStyledAttributes(attrs, R.styleable.CustomInputText)
        setTitle(a.getString(R.styleable.CustomInputText_inputTitle))
        inputView.hint = a.getString(R.styleable.CustomInputText_android_hint)
        // When the attribute is absent, the field keeps the input type its layout gives it.
        inputView.inputType = a.getInt(R.styleable.CustomInputText_android_inputType, inputView.inputType)
        a.recycle()

        inputView.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Any text change hides the error, including one made through text. So setting
                // text after setShowValidationError clears the error at once.
                errorView.visibility = View.GONE
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
    }

    fun setTitle(title: String?) {
        titleView.text = title
        // A null or empty title hides the title row, so no blank line stays above the field.
        titleView.visibility = if (title.isNullOrEmpty()) View.GONE else View.VISIBLE
    }

    /** Shows the validation error until the text changes. */
    fun setShowValidationError() {
        errorView.visibility = View.VISIBLE
        inputView.requestFocus()
    }

    fun getAutoCompleteInputView(): AutoCompleteTextView = inputView

    /** Shows or hides the progress spinner; [disableInput] blocks typing while it shows. */
    fun setProgressBarVisibility(visible: Boolean, disableInput: Boolean = false) {
        progressBar.visibility = if (visible) View.VISIBLE else View.GONE
        // The field is disabled only while the spinner shows with disableInput set. Hiding the
        // spinner always re-enables it, even if a caller disabled it some other way.
        inputView.isEnabled = !(visible && disableInput)
    }
}
