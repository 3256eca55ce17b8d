/*
 * Shows a channel's access rules and lets the user edit them: public or private visibility, and
 * whether access is limited to registered users. User input reaches ChannelRulesPresenter through
 * the observables returned by the three intent methods, and render draws each
 * ChannelRulesViewState. onBindView wires the control listeners and binds the presenter by the
 * channel id from args. onDestroyView unbinds the presenter under the same id and drops the view
 * references. isLoaded stays false until the first Editing render fills in the controls, so the
 * checks the code makes itself are not sent out as user input.
 */
package com.drasalin.castrapp.ui.containers.channel.rules

import android.os.Bundle
import android.support.v7.widget.AppCompatCheckBox
import android.support.v7.widget.AppCompatRadioButton
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.RadioGroup
import android.widget.Toast

import com.drasalin.castrapp.R
import com.drasalin.castrapp.data.channel.ChannelRulesDTO
import com.drasalin.castrapp.ui.base.BaseController
import com.jakewharton.rxbinding2.view.RxView
import com.jakewharton.rxrelay2.PublishRelay

import io.reactivex.Observable

class ChannelRulesController(
        args: Bundle
) : BaseController(args) {

    companion object {
        /**
         * The channel id must be stored in args under this key. Both onBindView and onDestroyView
         * read it, so bind and unbind use the same id.
         */
        val KEY_CHANNEL_ID = "ChannelRulesController.KeyChannelId"
    }

    private var mProgressLayout: FrameLayout? = null
    private var mAccessRadioGroup: RadioGroup? = null
    private var mAccessPublicRadioButton: AppCompatRadioButton? = null
    private var mAccessPrivateRadioButton: AppCompatRadioButton? = null
    private var mAccessRegisteredOnlyCheckBox: AppCompatCheckBox? = null
    private var mSaveButton: Button? = null

    /**
     * Each relay only passes on values and never completes, so subscribers keep receiving changes
     * across many edits.
     */
    private val mAccessVisibilityRelay = PublishRelay.create<Boolean>()
    private val mAccessRegisteredOnlyRelay = PublishRelay.create<Boolean>()

    // Set once the initial rules are rendered, so programmatic checks don't emit intents
    private var isLoaded = false

    /**
     * Each view is looked up once here and kept in a field until onDestroyView clears it.
     */
    override fun inflateView(inflater: LayoutInflater, container: ViewGroup): View = inflater
            .inflate(R.layout.controller_channel_rules, container, false).apply {
                mProgressLayout = findViewById(R.id.controller_channel_rules_progress_layout) as FrameLayout
                mAccessRadioGroup = findViewById(R.id.part_channel_rules_access_radio_group) as RadioGroup
                mAccessPublicRadioButton = findViewById(R.id.part_channel_rules_access_radio_group_public) as AppCompatRadioButton
                mAccessPrivateRadioButton = findViewById(R.id.part_channel_rules_access_radio_group_private) as AppCompatRadioButton
                mAccessRegisteredOnlyCheckBox = findViewById(R.id.part_channel_rules_access_registered_only) as AppCompatCheckBox
                mSaveButton = findViewById(R.id.channel_rules_save_button) as Button
            }

    override fun onBindView(view: View) {
        super.onBindView(view)

        val channelId = args.getString(KEY_CHANNEL_ID)

        // Only the public and private button ids are mapped to a value. Any other id, such as -1
        // when the group is cleared, emits nothing.
        mAccessRadioGroup?.setOnCheckedChangeListener { _, id ->
            if (isLoaded) {
                when (id) {
                    R.id.part_channel_rules_access_radio_group_public -> mAccessVisibilityRelay.accept(true)
                    R.id.part_channel_rules_access_radio_group_private -> mAccessVisibilityRelay.accept(false)
                }
            }
        }
        mAccessRegisteredOnlyCheckBox?.setOnCheckedChangeListener { _, isChecked ->
            if (isLoaded) {
                mAccessRegisteredOnlyRelay.accept(isChecked)
            }
        }

        // saveRulesIntent uses mSaveButton with !!, so it must be called after inflateView and
        // before onDestroyView nulls the field.
        ChannelRulesPresenter.bind(
                view = this,
                channelId = channelId
        )
    }

    override fun onAttach(view: View) {
        drasalinToolbar.setTitleLayout(
                title = resources?.getString(R.string.channel_rules_title) ?: "",
                color = resources?.getColor(R.color.cyan),
                router = router
        )
        super.onAttach(view)
    }

    override fun onDetach(view: View) {
        super.onDetach(view)
    }

    override fun onDestroyView(view: View) {
        ChannelRulesPresenter.unbind(
                channelId = args.getString(KEY_CHANNEL_ID)
        )
        // These views are the same ones cached in inflateView.
        mProgressLayout = null
        mAccessRadioGroup = null
        mAccessPublicRadioButton = null
        mAccessPrivateRadioButton = null
        mAccessRegisteredOnlyCheckBox = null
        mSaveButton = null
        super.onDestroyView(view)
    }

    fun accessVisibilityIntent(): Observable<Boolean> =
            mAccessVisibilityRelay

    fun accessRegisteredOnlyIntent(): Observable<Boolean> =
            mAccessRegisteredOnlyRelay

    fun saveRulesIntent(): Observable<Any> =
            RxView.clicks(mSaveButton!!)
                    .doOnEach { mSaveButton?.isEnabled = false }

    fun render(state: ChannelRulesViewState) {
        when (state) {
            is ChannelRulesViewState.Init -> {
                mProgressLayout?.visibility = View.VISIBLE
                mSaveButton?.isEnabled = false
            }
            is ChannelRulesViewState.InitError -> {
                mProgressLayout?.visibility = View.VISIBLE
                mSaveButton?.isEnabled = false
                // The controller shows the error's message and then closes, because the rules
                // could not be loaded.
                Toast.makeText(applicationContext, state.error.stringResId, Toast.LENGTH_SHORT).show()
                router.popCurrentController()
            }
            is ChannelRulesViewState.Editing -> {
                // The controls are only filled from the data when both fields hold the very same
                // object (an identity check). After the user toggles a choice, newRules points to
                // a different object, so the user's selection is not overwritten.
                if (state.currentRulesUpdate && state.currentRules === state.newRules) {
                    renderRulesState(state.currentRules)
                    isLoaded = true
                }
                mProgressLayout?.visibility = View.GONE
                // This check uses equals, not identity. If the user changes a setting and then
                // changes it back, the result can compare equal to currentRules, which keeps Save
                // off.
                mSaveButton?.isEnabled = state.currentRules != state.newRules
            }
            is ChannelRulesViewState.Saving -> {
                mProgressLayout?.visibility = View.VISIBLE
                mSaveButton?.isEnabled = false
            }
            is ChannelRulesViewState.SavingSuccess -> router.popCurrentController()
            is ChannelRulesViewState.SavingError -> {
                mProgressLayout?.visibility = View.GONE
                mSaveButton?.isEnabled = true
            }
        }
    }

    private fun renderRulesState(rules: ChannelRulesDTO) {
        // On the first call isLoaded is still false, so the listeners triggered by these checks
        // emit nothing.
        if (rules.public) {
            mAccessRadioGroup?.check(R.id.part_channel_rules_access_radio_group_public)
        } else {
            mAccessRadioGroup?.check(R.id.part_channel_rules_access_radio_group_private)
        }
        mAccessRegisteredOnlyCheckBox?.isChecked = rules.registeredOnly
    }

}
