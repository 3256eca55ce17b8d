/*
 * Runs the notification settings screen: it inflates the layout, keeps references to nine switches
 * and two form cards, turns clicks on the switches into Boolean streams, and applies each incoming
 * view state in render. The presenter is bound in onBindView and unbound in onDestroyView. Views
 * must be looked up before any intent method is called, and unbinding happens before the
 * references are cleared. The intent methods therefore only work between inflateView and
 * onDestroyView.
 */
package com.drasalin.castrapp.ui.containers.profile.settings.notifications

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Switch
import com.drasalin.castrapp.R
import com.drasalin.castrapp.ui.base.BaseController
import com.drasalin.castrapp.ui.components.cards.DrasalinFormCard
import com.jakewharton.rxbinding2.view.RxView
import io.reactivex.Observable

class SettingsNotificationsController : BaseController() {

    /**
     * All view references are nullable so onDestroyView can release them; they hold values only
     * from inflateView until onDestroyView.
     */
    private var mGeneralDisabled: Switch? = null
    private var mGeneralAllowOnline: Switch? = null
    /**
     * The two card fields are never read for clicks; render only switches their whole form on or
     * off.
     */
    private var mChatGroup: DrasalinFormCard? = null
    private var mChatPrivateMessage: Switch? = null
    private var mChatChannelInvite: Switch? = null
    private var mChatChannelQuoted: Switch? = null
    private var mChatChannelWarn: Switch? = null
    private var mChatChannelBan: Switch? = null
    private var mChatMessageLoved: Switch? = null
    private var mAdminGroup: DrasalinFormCard? = null
    private var mAdminChannelActivity: Switch? = null

    override fun inflateView(inflater: LayoutInflater, container: ViewGroup): View {
        val controllerView = inflater.inflate(R.layout.controller_profile_settings_notifications, container, false)

        // If an id is missing from the layout or points to another view type, the cast throws
        // while the view is being inflated.
        mGeneralDisabled = controllerView.findViewById<View>(R.id.controller_profile_settings_notifications_general_disabled) as Switch
        mGeneralAllowOnline = controllerView.findViewById<View>(R.id.controller_profile_settings_notifications_general_allow_online) as Switch
        mChatGroup = controllerView.findViewById<View>(R.id.controller_profile_settings_notifications_chat_group) as DrasalinFormCard
        mChatPrivateMessage = controllerView.findViewById<View>(R.id.controller_profile_settings_notifications_chat_private_message) as Switch
        mChatChannelInvite = controllerView.findViewById<View>(R.id.controller_profile_settings_notifications_chat_channel_invite) as Switch
        mChatChannelQuoted = controllerView.findViewById<View>(R.id.controller_profile_settings_notifications_chat_channel_quoted) as Switch
        mChatChannelWarn = controllerView.findViewById<View>(R.id.controller_profile_settings_notifications_chat_channel_warn) as Switch
        mChatChannelBan = controllerView.findViewById<View>(R.id.controller_profile_settings_notifications_chat_channel_ban) as Switch
        mChatMessageLoved = controllerView.findViewById<View>(R.id.controller_profile_settings_notifications_chat_message_loved) as Switch
        mAdminGroup = controllerView.findViewById<View>(R.id.controller_profile_settings_notifications_admin_group) as DrasalinFormCard
        mAdminChannelActivity = controllerView.findViewById<View>(R.id.controller_profile_settings_notifications_admin_channel_activity) as Switch

        return controllerView
    }

    override fun onBindView(view: View) {
        // Binding happens after inflateView has filled the fields and before the base class
        // handles the bind, so anything the presenter wires up during bind finds non-null
        // switches.
        SettingsNotificationsPresenter.bind(this)
        super.onBindView(view)
    }

    override fun onAttach(view: View) {
        // If resources is null, the title falls back to an empty string and the color argument
        // becomes null.
        drasalinToolbar.setTitleLayout(resources?.getString(R.string.settings_notifications_title) ?: "", resources?.getColor(R.color.deep_orange), router)
        super.onAttach(view)
    }

    override fun onDetach(view: View) {
        super.onDetach(view)
    }

    override fun onDestroyView(view: View) {
        // Unbinding comes first so the presenter is released while the switches still exist,
        // before the fields are set to null below.
        SettingsNotificationsPresenter.unbind()

        mGeneralDisabled = null
        mGeneralAllowOnline = null
        mChatGroup = null
        mChatPrivateMessage = null
        mChatChannelInvite = null
        mChatChannelQuoted = null
        mChatChannelWarn = null
        mChatChannelBan = null
        mChatMessageLoved = null
        mAdminGroup = null
        mAdminChannelActivity = null

        super.onDestroyView(view)
    }


    /**
     * Intents
     */
    fun disableIntent(): Observable<Boolean> = RxView.clicks(mGeneralDisabled!!).map { mGeneralDisabled?.isChecked ?: false }
    /**
     * Each intent maps a click to the switch's checked state read after the click, which is the
     * new value. For example, tapping an unchecked switch emits true. The !! throws if the method
     * is called before inflateView or after onDestroyView, and the ?: false covers a field cleared
     * after subscription.
     */
    fun allowOnlineIntent(): Observable<Boolean> = RxView.clicks(mGeneralAllowOnline!!).map { mGeneralAllowOnline?.isChecked ?: false }
    fun privateMessageIntent(): Observable<Boolean> = RxView.clicks(mChatPrivateMessage!!).map { mChatPrivateMessage?.isChecked ?: false }
    fun channelInviteIntent(): Observable<Boolean> = RxView.clicks(mChatChannelInvite!!).map { mChatChannelInvite?.isChecked ?: false }
    fun channelQuotedIntent(): Observable<Boolean> = RxView.clicks(mChatChannelQuoted!!).map { mChatChannelQuoted?.isChecked ?: false }
    fun channelWarnIntent(): Observable<Boolean> = RxView.clicks(mChatChannelWarn!!).map { mChatChannelWarn?.isChecked ?: false }
    fun channelBanIntent(): Observable<Boolean> = RxView.clicks(mChatChannelBan!!).map { mChatChannelBan?.isChecked ?: false }
    fun messageLovedIntent(): Observable<Boolean> = RxView.clicks(mChatMessageLoved!!).map { mChatMessageLoved?.isChecked ?: false }
    fun channelActivityIntent(): Observable<Boolean> = RxView.clicks(mAdminChannelActivity!!).map { mAdminChannelActivity?.isChecked ?: false }


    /**
     * Render function
     * @param state View state
     */
    fun render(state: SettingsNotificationsViewState) {
        // Each switch is written only when its checked value differs from the state, so
        // re-rendering the same state leaves the views untouched. If a field is null, the
        // comparison is false and the safe call then does nothing.
        if (!(mGeneralDisabled?.isChecked == state.disabled)) mGeneralDisabled?.isChecked = state.disabled
        if (!(mGeneralAllowOnline?.isChecked == state.allowOnline)) mGeneralAllowOnline?.isChecked = state.allowOnline
        if (!(mChatPrivateMessage?.isChecked == state.privateMessage)) mChatPrivateMessage?.isChecked = state.privateMessage
        if (!(mChatChannelInvite?.isChecked == state.channelInvite)) mChatChannelInvite?.isChecked = state.channelInvite
        if (!(mChatChannelQuoted?.isChecked == state.channelQuoted)) mChatChannelQuoted?.isChecked = state.channelQuoted
        if (!(mChatChannelWarn?.isChecked == state.channelWarn)) mChatChannelWarn?.isChecked = state.channelWarn
        if (!(mChatChannelBan?.isChecked == state.channelBan)) mChatChannelBan?.isChecked = state.channelBan
        if (!(mChatMessageLoved?.isChecked == state.messageLoved)) mChatMessageLoved?.isChecked = state.messageLoved
        if (!(mAdminChannelActivity?.isChecked == state.channelActivity)) mAdminChannelActivity?.isChecked = state.channelActivity

        // The master disabled flag drives enablement: with disabled true, the allow-online switch
        // and both cards are turned off, and with false they are turned on. The disabled switch
        // itself is never disabled, so the user can always turn notifications back on.
        if (!(mGeneralAllowOnline?.isEnabled == !state.disabled)) mGeneralAllowOnline?.isEnabled = !state.disabled
        // The check reads the card's isEnabled, but the change is made through setFormEnabled.
        if (!(mAdminGroup?.isEnabled == !state.disabled)) mAdminGroup?.setFormEnabled(!state.disabled)
        if (!(mChatGroup?.isEnabled == !state.disabled)) mChatGroup?.setFormEnabled(!state.disabled)
    }
}
