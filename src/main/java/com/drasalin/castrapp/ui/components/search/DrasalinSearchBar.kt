/*
 * Search field that shows one trailing element at a time: a search icon, a reset icon, a close
 * icon or a progress loader. Which one shows depends on focus, on whether the text is blank and on
 * whether a search is running. The focus listener and setState apply the same icon rules, the
 * first using the live text and the second a query passed in. Pressing the keyboard's search key
 * runs the callback from setSearchAction, and observeSearch streams text changes.
 */
package com.drasalin.castrapp.ui.components.search

import android.content.Context
import android.graphics.PorterDuff
import android.support.annotation.StringRes
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar

import com.drasalin.castrapp.R
import com.drasalin.castrapp.commons.relays.SoftKeyboardVisibilityRelay
import com.jakewharton.rxbinding2.widget.RxTextView

import io.reactivex.Observable

class DrasalinSearchBar: FrameLayout {

    private val mSearchInput: EditText
    private val mSearchIconSearch: ImageView
    private val mSearchIconReset: ImageView
    private val mSearchIconClose: ImageView
    private val mSearchLoader: ProgressBar

    /**
     * Stays null until setSearchAction is called, and while it is null the keyboard's search key
     * is not consumed.
     */
    private var mSearchAction: ((query: String) -> Unit)? = null

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        (context?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(R.layout.component_drasalin_search_bar, this)

        mSearchInput = findViewById(R.id.component_drasalin_search_bar_input) as EditText
        mSearchIconSearch = findViewById(R.id.component_drasalin_search_bar_icon_search) as ImageView
        mSearchIconReset = findViewById(R.id.component_drasalin_search_bar_icon_reset) as ImageView
        mSearchIconClose = findViewById(R.id.component_drasalin_search_bar_icon_close) as ImageView
        mSearchLoader = findViewById(R.id.component_drasalin_search_bar_loader) as ProgressBar

        // Gaining focus hides the search icon and shows close for blank text or reset otherwise.
        // Losing focus shows only the search icon.
        mSearchInput.setOnFocusChangeListener { v, b ->
            if (b) {
                if (mSearchInput.text.toString().isBlank()) {
                    mSearchIconReset.visibility = View.GONE
                    mSearchIconClose.visibility = View.VISIBLE
                } else {
                    mSearchIconReset.visibility = View.VISIBLE
                    mSearchIconClose.visibility = View.GONE
                }
                mSearchIconSearch.visibility = View.GONE
            } else {
                mSearchIconSearch!!.visibility = View.VISIBLE
                mSearchIconReset!!.visibility = View.GONE
                mSearchIconClose.visibility = View.GONE
            }
        }
        mSearchInput.setFocusableInTouchMode(true)

        // Requesting focus runs the focus listener above, which swaps the icons, and then the soft
        // keyboard is asked for.
        mSearchIconSearch.setOnClickListener {
            mSearchInput.requestFocus()
            val inputMethodManager = context!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputMethodManager.showSoftInput(mSearchInput, InputMethodManager.SHOW_IMPLICIT)
        }

        // Clearing focus lets the focus listener switch back to the search icon, and false is sent
        // to SoftKeyboardVisibilityRelay.
        mSearchIconClose.setOnClickListener {
            mSearchInput.clearFocus()
            SoftKeyboardVisibilityRelay.get().send(false)
        }

        // SRC_IN keeps the icon's shape but replaces its colors with white.
        mSearchIconReset.setColorFilter(resources!!.getColor(R.color.white), PorterDuff.Mode.SRC_IN)
        mSearchIconReset.setOnClickListener { mSearchInput.setText("") }

        // Only the IME search action is consumed, and only when a callback is set (returns true).
        // Any other action returns false, so the editor's default handling still runs.
        mSearchInput.setOnEditorActionListener { v, actionId, event ->
            val action = mSearchAction
            if (actionId == EditorInfo.IME_ACTION_SEARCH && action != null) {
                action.invoke(mSearchInput.editableText.toString())
                return@setOnEditorActionListener true
            }
            false
        }
    }

    fun setHint(@StringRes stringResId: Int) {
        mSearchInput.setHint(stringResId)
    }

    fun resetState() {
        resetState("")
    }

    /**
     * Writes the query into the input before applying the idle state, so the text and the icons
     * agree. resetState() does the same with an empty query.
     */
    fun resetState(query: String) {
        mSearchInput.setText(query)
        setState(false, query)
    }

    /**
     * While searching, only the loader is shown. Otherwise the icons follow the focus listener's
     * rules but judge blankness from query, not the input. For example, focused with "cat" shows
     * reset, and focused with "  " shows close.
     */
    fun setState(isSearching: Boolean, query: String) {
        if (isSearching) {
            mSearchLoader.visibility = View.VISIBLE
            mSearchIconSearch.visibility = View.GONE
            mSearchIconReset.visibility = View.GONE
            mSearchIconClose.visibility = View.GONE
        } else {
            mSearchLoader.visibility = View.GONE
            if (mSearchInput.hasFocus()) {
                if (query.isBlank()) {
                    mSearchIconSearch.visibility = View.GONE
                    mSearchIconReset.visibility = View.GONE
                    mSearchIconClose.visibility = View.VISIBLE
                } else {
                    mSearchIconSearch.visibility = View.GONE
                    mSearchIconReset.visibility = View.VISIBLE
                    mSearchIconClose.visibility = View.GONE
                }
            } else {
                mSearchIconSearch.visibility = View.VISIBLE
                mSearchIconReset.visibility = View.GONE
                mSearchIconClose.visibility = View.GONE
            }
        }
    }

    fun setSearchAction(action: (query: String) -> Unit) {
        mSearchAction = action
    }

    /**
     * Emits the input's text after changes, and a null editable becomes an empty string. The first
     * two events from the binding are skipped, so subscribers never receive them.
     */
    fun observeSearch(): Observable<String> =
            RxTextView.afterTextChangeEvents(mSearchInput)
                    .skip(2)
                    .map {
                        it.editable()?.toString() ?: ""
                    }
}
