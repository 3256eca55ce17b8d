/*
 * Builds a card for a labelled text field that shows how many characters remain before a maximum,
 * and also offers an error line and a loading indicator. Construction inflates the layout, reads
 * the label, placeholder and maximum count from the DrasalinTextInputCard attributes, and
 * subscribes to the field's text changes. Each change then recomputes the remaining count on the
 * main thread. render maps a DrasalinTextInputViewState to the loader's visibility, while the
 * error line is shown and cleared separately through setErrorText and unsetErrorText.
 */
package com.drasalin.castrapp.ui.components.cards

import android.content.Context
import android.graphics.PorterDuff
import android.support.v7.widget.CardView
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import com.drasalin.castrapp.R
import com.jakewharton.rxbinding2.widget.RxTextView
import io.reactivex.android.schedulers.AndroidSchedulers

class DrasalinTextInputCard(context: Context?, attrs: AttributeSet?) : CardView(context, attrs) {

    val inputCardLabel: TextView
    val inputCardField: EditText
    val inputCardError: TextView
    val inputCardCount: TextView
    val inputCardLoader: ProgressBar

    /**
     * Maximum number of characters; the count shown is this value minus the current text length,
     * and it may go negative.
     */
    var inputCardMaxCount: Int = 0

    init {
        preventCornerOverlap = false

        val inflater = context?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        inflater.inflate(R.layout.component_drasalin_input_card, this)

        inputCardLabel = findViewById(R.id.drasalin_input_card_label) as TextView
        inputCardField = findViewById(R.id.drasalin_input_card_field) as EditText
        inputCardError = findViewById(R.id.drasalin_input_card_error) as TextView
        inputCardCount = findViewById(R.id.drasalin_input_card_characters_count) as TextView
        inputCardLoader = findViewById(R.id.drasalin_input_cart_loader) as ProgressBar

        val a = context!!.obtainStyledAttributes(attrs,
                R.styleable.DrasalinTextInputCard, 0, 0)

        // Styleable indices: 0 = label, 1 = placeholder, 3 = max character count
        val inputCardLabelText = a.getString(0)
        val inputCardPlaceholderText = a.getString(1)
        // Defaults to 255 when the attribute is absent.
        val inputCardMaxCountTag = a.getInt(3, 255)
        setCardBackgroundColor(resources.getColor(R.color.colorPrimary))

        a.recycle()

        setLabel(inputCardLabelText ?: "")
        setInputPlaceholder(inputCardPlaceholderText ?: "")

        // Every text change, including the programmatic ones made by setInputText, leads to
        // updateCharacterCount.
        RxTextView.textChanges(inputCardField)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe{
                    updateCharacterCount()
                }

        inputCardMaxCount = inputCardMaxCountTag

        // Called after inputCardMaxCount is assigned so that the first count shown reflects the
        // configured maximum, for example 255 for an empty field with no attribute.
        updateCharacterCount()
    }

    fun setCardColor(color: Int) {
        inputCardLabel.setTextColor(color)
        // SRC_IN tints the field's background drawable with the color while keeping the drawable's
        // shape.
        inputCardField.getBackground().setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    fun setLabel(text: String) {
        inputCardLabel.setText(text)
    }

    fun setInputPlaceholder(text: String) {
        inputCardField.hint = text
    }

    fun setInputText(text: String) {
        // Clearing and then appending replaces any earlier content, and both edits pass through
        // the text-change subscription, which refreshes the count.
        inputCardField.setText("")
        inputCardField.append(text)
    }

    val text: String get() {
        return (inputCardField!!.getText().toString())
    }

    fun showLoader() {
        inputCardLoader!!.visibility = View.VISIBLE
    }

    fun hideLoader() {
        inputCardLoader!!.visibility = View.GONE
    }

    fun setErrorText(text: String) {
        inputCardError.visibility = View.VISIBLE
        inputCardError.text = text
    }

    fun unsetErrorText() {
        inputCardError.visibility = View.GONE
        inputCardError.text = ""
    }

    fun updateCharacterCount() {
        // With a maximum of 255, a text of 260 characters gives -5 and red; 200 characters give 55
        // and white; exactly 255 gives 0, which stays white.
        if ((inputCardMaxCount - inputCardField.text.length) < 0) {
            inputCardCount!!.setTextColor(resources.getColor(R.color.red))
        } else {
            inputCardCount!!.setTextColor(resources.getColor(R.color.white))
        }
        inputCardCount.setText((inputCardMaxCount - inputCardField.text.length).toString())
    }

    /**
     * CheckError's error value is not used here; that state only hides the loader, just as Ok
     * does.
     */
    fun render(state: DrasalinTextInputViewState) {
        when (state) {
            is DrasalinTextInputViewState.Ok -> {
                hideLoader()
            }
            is DrasalinTextInputViewState.Checking -> {
                showLoader()
            }
            is DrasalinTextInputViewState.CheckError -> {
                hideLoader()
            }
        }
    }
}
