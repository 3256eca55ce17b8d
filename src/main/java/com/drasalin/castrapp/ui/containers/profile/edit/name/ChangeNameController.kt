/*
 * Runs the screen for changing the user's name. inflateView caches the widgets, and onBindView
 * shows the current name from args and tints the status icons. onAttach binds ChangeNamePresenter
 * with this controller and that name, and onDetach unbinds it. The two intent methods turn text
 * edits and button clicks into Observables, and render turns each ChangeNameViewState into loader,
 * icon, error text and button state. The intent methods dereference widgets with !!, so they only
 * work between inflateView and onDestroyView.
 */
package com.drasalin.castrapp.ui.containers.profile.edit.name

import android.graphics.PorterDuff
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import com.drasalin.castrapp.R
import com.drasalin.castrapp.ui.base.BaseController
import com.jakewharton.rxbinding2.view.RxView
import com.jakewharton.rxbinding2.widget.RxTextView

import io.reactivex.Observable

class ChangeNameController(args: Bundle) : BaseController(args) {
    companion object {
        /**
         * Args key for the current name, read both when binding the view and when binding the
         * presenter.
         */
        val USER_NAME_KEY = "ChangeNameController.username"
    }

    /**
     * Nullable so onDestroyView can release them; inflateView sets each one.
     */
    private var mCurrentName: TextView? = null
    private var mNewNameInput: EditText? = null
    private var mValidateButton: Button? = null
    private var mLoader: ProgressBar? = null
    private var mErrorTextView: TextView? = null
    private var mValidInput: ImageView? = null
    private var mErrorInput: ImageView? = null

    override fun inflateView(inflater: LayoutInflater, container: ViewGroup): View {
        val view = inflater.inflate(R.layout.controller_profile_change_name, container, false)

        // Each cast throws if the layout lacks the id or the view has another type.
        mCurrentName = view.findViewById<View>(R.id.profile_change_name_current_name_text) as TextView
        mNewNameInput = view.findViewById<View>(R.id.profile_change_name_new_name_input) as EditText
        mValidateButton = view.findViewById<View>(R.id.profile_change_name_validate) as Button
        mLoader = view.findViewById<View>(R.id.profile_change_name_input_loader) as ProgressBar
        mErrorTextView = view.findViewById<View>(R.id.profile_change_name_error_textview) as TextView
        mValidInput = view.findViewById<View>(R.id.profile_change_name_valid_input) as ImageView
        mErrorInput = view.findViewById<View>(R.id.profile_change_name_error_input) as ImageView

        return view
    }

    override fun onBindView(view: View) {
        super.onBindView(view)
        mCurrentName?.text = args.getString(USER_NAME_KEY)
        // The !! throws if the controller has no resources at this point.
        mValidInput?.setColorFilter(resources?.getColor(R.color.purple)!!, PorterDuff.Mode.SRC_IN)
        mErrorInput?.setColorFilter(resources?.getColor(R.color.red)!!, PorterDuff.Mode.SRC_IN)
    }

    override fun onAttach(view: View) {
        drasalinToolbar.setTitleLayout(
                resources?.getString(R.string.profile_change_name_title) ?: "",
                resources?.getColor(R.color.purple),
                router
        )
        super.onAttach(view)
        // Called after super.onAttach, and undone in onDetach before super.onDetach, so the
        // presenter is only bound while the view is attached.
        ChangeNamePresenter.bind(this, args.getString(USER_NAME_KEY))
    }

    override fun onDetach(view: View) {
        ChangeNamePresenter.unbind()
        super.onDetach(view)
    }

    /**
     * After this, checkNameIntent and changeNameIntent would throw on their !!, so nothing may
     * call them once the view is destroyed.
     */
    override fun onDestroyView(view: View) {
        mCurrentName = null
        mNewNameInput = null
        mValidateButton = null
        mLoader = null
        mErrorTextView = null
        mValidInput = null
        mErrorInput = null
        super.onDestroyView(view)
    }

    /**
     * textChanges emits the current text as soon as it is subscribed. skip(1) drops that value, so
     * with an empty field nothing is checked until the user types, and typing "A" then emits "A".
     */
    fun checkNameIntent(): Observable<String> = RxTextView.textChanges(mNewNameInput!!)
            .map { it.toString() }
            .skip(1)

    /**
     * doOnEach disables the button on every notification before map reads the field, so a second
     * click cannot go through until render enables it again on Valid. The name sent is the text at
     * click time.
     */
    fun changeNameIntent(): Observable<String> = RxView.clicks(mValidateButton!!)
            .doOnEach {
                mValidateButton?.isEnabled = false
            }
            .map {
                mNewNameInput?.text.toString()
            }

    /**
     * Checking and Saving leave the error text as it was, and only Initial and Valid clear it.
     */
    fun render(state: ChangeNameViewState) {
        when (state) {
            is ChangeNameViewState.Initial -> {
                mLoader?.visibility = View.GONE
                mValidInput?.visibility = View.GONE
                mErrorInput?.visibility = View.GONE
                mErrorTextView?.text = ""
                mValidateButton?.isEnabled = false
            }
            is ChangeNameViewState.Checking -> {
                mLoader?.visibility = View.VISIBLE
                mValidInput?.visibility = View.GONE
                mErrorInput?.visibility = View.GONE
                mValidateButton?.isEnabled = false
            }
            is ChangeNameViewState.Valid -> {
                mLoader?.visibility = View.GONE
                mValidInput?.visibility = View.VISIBLE
                mErrorInput?.visibility = View.GONE
                mErrorTextView?.text = ""
                mValidateButton?.isEnabled = true
            }
            is ChangeNameViewState.Saving -> {
                mLoader?.visibility = View.VISIBLE
                mValidInput?.visibility = View.GONE
                mErrorInput?.visibility = View.GONE
                mValidateButton?.isEnabled = false
            }
            is ChangeNameViewState.CheckError -> {
                mLoader?.visibility = View.GONE
                mValidInput?.visibility = View.GONE
                mErrorInput?.visibility = View.VISIBLE
                // state.error is a string resource id, so an unknown id makes getString throw.
                mErrorTextView?.text = resources!!.getString(state.error)
                mValidateButton?.isEnabled = false
            }
            is ChangeNameViewState.SaveError -> {
                mLoader?.visibility = View.GONE
                mValidInput?.visibility = View.GONE
                mErrorInput?.visibility = View.VISIBLE
                mErrorTextView?.text = resources!!.getString(state.error)
                mValidateButton?.isEnabled = false
            }
            is ChangeNameViewState.SaveSuccess -> {
                // On success the screen closes itself by popping back to the previous controller.
                router.popCurrentController()
            }
        }
    }
}
