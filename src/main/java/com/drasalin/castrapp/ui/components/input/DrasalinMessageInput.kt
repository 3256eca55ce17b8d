/*
 * A compound view that inflates a layout with a text field and send and attachment buttons, and
 * exposes them to callers as Rx streams of text changes and clicks. The constructor looks up each
 * child view once, and after that the public methods only change enabled state, visibility, tint
 * and text. Nothing inside links typing to the buttons, so the swap between send and attachment
 * happens only through setSendButtonEnabled.
 */
package com.drasalin.castrapp.ui.components.input

import android.content.Context
import android.support.v7.widget.CardView
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView

import com.drasalin.castrapp.R
import com.jakewharton.rxbinding2.view.RxView
import com.jakewharton.rxbinding2.widget.RxTextView

import io.reactivex.Observable

class DrasalinMessageInput(context: Context?, attrs: AttributeSet?)
    : FrameLayout(context, attrs) {

    private val mMessageInput: EditText
    private val mSendBtnLayout: FrameLayout
    private val mSendBtn: CardView
    private val mSendIcon: ImageView
    private val mAttachmentBtn: CardView
    private val mAttachmentIcon: ImageView

    init {
        val inflater = context?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        inflater.inflate(R.layout.component_drasalin_message_input, this)
        mMessageInput = findViewById(R.id.component_drasalin_message_input_text) as EditText
        mSendBtnLayout = findViewById(R.id.component_drasalin_message_input_layout_buttons) as FrameLayout
        mSendBtn = findViewById(R.id.component_drasalin_message_input_button_send) as CardView
        mSendIcon = findViewById(R.id.component_drasalin_message_input_icon_send) as ImageView
        mAttachmentBtn = findViewById(R.id.component_drasalin_message_input_button_attachment) as CardView
        mAttachmentIcon = findViewById(R.id.component_drasalin_message_input_icon_attachment) as ImageView
        // Send starts enabled only if some character above a space survives the trim, so "  "
        // leaves it disabled; visibility is not touched here, so the layout's own defaults decide
        // which button shows.
        mSendBtn.isEnabled = mMessageInput.text.toString().trim { it <= ' ' }.isNotEmpty()
    }

    fun setComponentColor(color: Int) {
        mAttachmentIcon.setColorFilter(color)
        mSendIcon.setColorFilter(color)
        mMessageInput.setHintTextColor(color)
    }

    /**
     * Keeps the two buttons exclusive: whichever is shown is enabled, and the other is gone and
     * disabled.
     */
    fun setSendButtonEnabled(enabled: Boolean) {
        if (enabled) {
            mSendBtn.isEnabled = true
            mSendBtn.visibility = View.VISIBLE
            mAttachmentBtn.isEnabled = false
            mAttachmentBtn.visibility = View.GONE
        } else {
            mSendBtn.isEnabled = false
            mSendBtn.visibility = View.GONE
            mAttachmentBtn.isEnabled = true
            mAttachmentBtn.visibility = View.VISIBLE
        }
    }

    /**
     * Equal text is skipped, so subscribers get no redundant change; otherwise the clear emits an
     * empty string to getTextChanges before the new text arrives.
     */
    fun setText(text: String) {
        if (mMessageInput.editableText.toString() != text) {
            mMessageInput.setText("")
            if(text.isNotEmpty()){
                mMessageInput.append(text)
            }
        }
    }

    fun getText(): String = mMessageInput.text.toString()

    /**
     * RxTextView emits the current text on subscribe, then each later change, mapped to plain
     * strings.
     */
    fun getTextChanges(): Observable<String> = RxTextView.textChanges(mMessageInput).map { it.toString() }

    fun getAttachClicks(): Observable<Any> = RxView.clicks(mAttachmentBtn)

    fun getSendClicks(): Observable<Any> = RxView.clicks(mSendBtn)

    fun enableInput(b: Boolean) {
        mMessageInput.isEnabled = b
    }

    /**
     * Changes only the enabled flag; visibility stays as setSendButtonEnabled left it.
     */
    fun enableImageButton(b: Boolean) {
        mAttachmentBtn.isEnabled = b
    }

}
