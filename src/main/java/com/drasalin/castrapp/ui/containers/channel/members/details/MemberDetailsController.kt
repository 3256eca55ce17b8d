/*
 * Shows one channel member's profile colour, message, love and warning counts, and role controls,
 * using Conductor for navigation. inflateView caches the views, and onBindView wires the warn,
 * ban, private-message and back actions, then binds MemberDetailsPresenter with the channel and
 * member ids from the arguments. Each MemberDetailsViewState passed to render is compared with the
 * last one kept in mCurrentViewState, so only changed parts are redrawn. The four role intent
 * methods expose click streams from the role buttons. onDestroyView unbinds the presenter,
 * disposes the chat subscription and drops every view reference.
 */
package com.drasalin.castrapp.ui.containers.channel.members.details

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.bluelinelabs.conductor.RouterTransaction
import com.bluelinelabs.conductor.changehandler.FadeChangeHandler
import com.bluelinelabs.conductor.changehandler.HorizontalChangeHandler
import com.drasalin.castrapp.R
import com.drasalin.castrapp.commons.utils.ColorUtil
import com.drasalin.castrapp.data.channel.ChannelStatsMemberDTO
import com.drasalin.castrapp.data.user.UserProfileDTO
import com.drasalin.castrapp.domain.chat.ChatInteractor
import com.drasalin.castrapp.domain.model.channel.Role
import com.drasalin.castrapp.domain.model.message.MessagingContext
import com.drasalin.castrapp.ui.base.BaseController
import com.drasalin.castrapp.ui.components.buttons.DrasalinImageButton
import com.drasalin.castrapp.ui.containers.dialog.reason.ReasonDialogController
import com.drasalin.castrapp.ui.containers.messaging.MessagingController
import com.jakewharton.rxbinding2.view.RxView
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

/**
 * The arguments are expected to carry KEY_CHANNEL_ID and KEY_MEMBER_ID as strings; the channel id
 * is read directly from args by the warn and ban handlers.
 */
class MemberDetailsController(args: Bundle) : BaseController(args) {

    companion object {
        val KEY_CHANNEL_ID = "MemberDetailsController.channelId"
        val KEY_MEMBER_ID = "MemberDetailsController.memberId"
    }

    /**
     * The last state passed to render, used to skip redrawing parts that did not change; it is
     * null before the first render and after onDestroyView, which forces a full redraw.
     */
    private var mCurrentViewState: MemberDetailsViewState? = null

    private var mMessageCount: TextView? = null
    private var mLoveCount: TextView? = null
    private var mPhotosCount: TextView? = null
    private var mWarningCount: TextView? = null

    private var mAddAdminButton: DrasalinImageButton? = null
    private var mAddModButton: DrasalinImageButton? = null
    private var mRegularButton: DrasalinImageButton? = null
    private var mSpectatorModeButton: DrasalinImageButton? = null
    private var mSendWarningButton: DrasalinImageButton? = null
    private var mBanMemberButton: DrasalinImageButton? = null
    private var mPrivateMessagesButton: DrasalinImageButton? = null

    private var mBackButton: Button? = null

    /**
     * Holds the private-message click subscription so onDestroyView can dispose it together with
     * the view.
     */
    private var mChatClicksDisposable: Disposable? = null

    /**
     * Each view is looked up once here and cast to its type; an id missing from the layout, or
     * bound to a different view class, makes the cast throw at inflation.
     */
    override fun inflateView(inflater: LayoutInflater, container: ViewGroup): View {
        val view: View = inflater.inflate(R.layout.controller_member_details, container, false)

        mMessageCount = view.findViewById(R.id.controller_member_details_messages_count) as TextView
        mLoveCount = view.findViewById(R.id.controller_member_details_love_count) as TextView
        mPhotosCount = view.findViewById(R.id.controller_member_details_photo_count) as TextView
        mWarningCount = view.findViewById(R.id.controller_member_details_warnings_counts) as TextView

        mAddAdminButton = view.findViewById(R.id.controller_member_details_add_admin) as DrasalinImageButton
        mAddModButton = view.findViewById(R.id.controller_member_details_add_mod) as DrasalinImageButton
        mRegularButton = view.findViewById(R.id.controller_member_details_set_regular) as DrasalinImageButton
        mSpectatorModeButton = view.findViewById(R.id.controller_member_switch_spectator) as DrasalinImageButton
        mSendWarningButton = view.findViewById(R.id.controller_member_details_send_warning) as DrasalinImageButton
        mBanMemberButton = view.findViewById(R.id.controller_member_ban_member) as DrasalinImageButton
        mPrivateMessagesButton = view.findViewById(R.id.controller_member_private_message) as DrasalinImageButton

        mBackButton = view.findViewById(R.id.controller_member_details_back_button) as Button

        return view
    }

    override fun onBindView(view: View) {
        super.onBindView(view)
        // getString returns null for a missing key, and these values are then passed on unchecked
        // to the presenter and to ChatInteractor.
        val channelId = args.getString(KEY_CHANNEL_ID)
        val memberId = args.getString(KEY_MEMBER_ID)

        mAddAdminButton?.setIconColor(resources!!.getColor(R.color.green))
        mAddModButton?.setIconColor(resources!!.getColor(R.color.blue))
        mSendWarningButton?.setIconColor(resources!!.getColor(R.color.deep_orange))
        mBanMemberButton?.setIconColor(resources!!.getColor(R.color.red))
        mSpectatorModeButton?.setIconColor(resources!!.getColor(R.color.yellow))
        mPrivateMessagesButton?.setIconColor(resources!!.getColor(R.color.lime))

        // A warning opens ReasonDialogController with TYPE_WARN; FadeChangeHandler(false) does not
        // remove this view on push, so the details stay visible under the dialog.
        mSendWarningButton?.setOnClickListener {
            val args: Bundle = Bundle()
            args.putString(ReasonDialogController.KEY_CHANNEL_ID, this.args.getString(KEY_CHANNEL_ID))
            args.putString(ReasonDialogController.KEY_MEMBER_ID, this.args.getString(KEY_MEMBER_ID))
            args.putString(ReasonDialogController.KEY_TYPE, ReasonDialogController.Companion.TYPE_WARN)
            router.pushController(
                    RouterTransaction.with(ReasonDialogController(args))
                            .pushChangeHandler(FadeChangeHandler(false))
                            .popChangeHandler(FadeChangeHandler())
            )
        }
        // Same dialog as the warning, but with TYPE_BAN, so only the type key differs between the
        // two handlers.
        mBanMemberButton?.setOnClickListener {
            val args: Bundle = Bundle()
            args.putString(ReasonDialogController.KEY_CHANNEL_ID, this.args.getString(KEY_CHANNEL_ID))
            args.putString(ReasonDialogController.KEY_MEMBER_ID, this.args.getString(KEY_MEMBER_ID))
            args.putString(ReasonDialogController.KEY_TYPE, ReasonDialogController.Companion.TYPE_BAN)
            router.pushController(
                    RouterTransaction.with(ReasonDialogController(args))
                            .pushChangeHandler(FadeChangeHandler(false))
                            .popChangeHandler(FadeChangeHandler())
            )
        }

        // Each click asks ChatInteractor for the chat id with this member; flatMapMaybe with
        // onErrorComplete turns a failed lookup into an empty result, so one error does not end
        // the click stream and later taps still work. Results are moved to the main thread before
        // the router is touched.
        this.mChatClicksDisposable = RxView.clicks(mPrivateMessagesButton!!)
                .flatMapMaybe { ChatInteractor.getChatIdWith(memberId).toMaybe().onErrorComplete() }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    val args = Bundle()
                    // The resolved chat id and the member id together form the Chat context that
                    // MessagingController reads from KEY_CONTEXT.
                    val context: MessagingContext = MessagingContext.Chat(it, memberId)
                    args.putSerializable(MessagingController.KEY_CONTEXT, context)
                    // This screen is popped before the chat is pushed, so Back from the chat
                    // returns to whatever was below the member details.
                    router.popCurrentController()
                    router.pushController(RouterTransaction.with(MessagingController(args))
                            .pushChangeHandler(HorizontalChangeHandler())
                            .popChangeHandler(HorizontalChangeHandler())
                    )
                }

        // router is used with a safe call here, unlike the other handlers.
        mBackButton?.setOnClickListener {
            router?.popCurrentController()
        }

        // Bound last, once every view field is set; the intent methods below dereference buttons
        // with !! and would throw if called before inflateView or after onDestroyView.
        MemberDetailsPresenter.bind(this, channelId, memberId)
    }

    override fun onAttach(view: View) {
        super.onAttach(view)
    }

    override fun onDetach(view: View) {
        super.onDetach(view)
    }

    override fun onDestroyView(view: View) {
        // The presenter is unbound before the fields are cleared.
        MemberDetailsPresenter.unbind()

        mChatClicksDisposable?.dispose()
        mChatClicksDisposable = null

        // Clearing the stored state means a re-created view is drawn in full on its first render.
        mCurrentViewState = null

        mMessageCount = null
        mLoveCount = null
        mPhotosCount = null
        mWarningCount = null

        mAddAdminButton = null
        mAddModButton = null
        mRegularButton = null
        mSpectatorModeButton = null
        mSendWarningButton = null
        mBanMemberButton = null
        mPrivateMessagesButton = null

        mBackButton = null

        super.onDestroyView(view)
    }

    /**
     * Every event, including error or completion since doOnEach is used, disables all four role
     * buttons; they are re-enabled only when renderRole runs again for a changed role.
     */
    fun spectatorIntent() = RxView.clicks(mSpectatorModeButton!!)
            .doOnEach {
                mAddAdminButton?.isEnabled = false
                mAddModButton?.isEnabled = false
                mRegularButton?.isEnabled = false
                mSpectatorModeButton?.isEnabled = false
            }

    fun regularIntent() = RxView.clicks(mRegularButton!!)
            .doOnEach {
                mAddAdminButton?.isEnabled = false
                mAddModButton?.isEnabled = false
                mRegularButton?.isEnabled = false
                mSpectatorModeButton?.isEnabled = false
            }

    fun modIntent() = RxView.clicks(mAddModButton!!)
            .doOnEach {
                mAddAdminButton?.isEnabled = false
                mAddModButton?.isEnabled = false
                mRegularButton?.isEnabled = false
                mSpectatorModeButton?.isEnabled = false
            }

    fun adminIntent() = RxView.clicks(mAddAdminButton!!)
            .doOnEach {
                mAddAdminButton?.isEnabled = false
                mAddModButton?.isEnabled = false
                mRegularButton?.isEnabled = false
                mSpectatorModeButton?.isEnabled = false

            }

    /**
     * Profile and stats are compared by reference, so a new object with equal contents is still
     * redrawn, while the two roles use equality. On the first call the stored state is null, and
     * null !== state.profile is true, so all three parts are drawn.
     */
    fun render(state: MemberDetailsViewState) {
        if (mCurrentViewState?.profile !== state.profile) renderProfile(state.profile)

        // A change in either the member's role or the viewer's own role redraws the buttons,
        // because visibility depends on both.
        if (mCurrentViewState?.role != state.role || mCurrentViewState?.authRole != state.authRole) renderRole(state.role, state.authRole)

        if (mCurrentViewState?.stats !== state.stats) renderStats(state.stats)

        mCurrentViewState = state
    }

    /**
     * The colour from ColorUtil is applied to the toolbar title and to all four counters.
     */
    private fun renderProfile(profile: UserProfileDTO) {
        val color = ColorUtil.getUserColor(resources!!, profile.color)
        drasalinToolbar.setTitleLayout(profile.name, color, router)

        mMessageCount?.setTextColor(color)
        mLoveCount?.setTextColor(color)
        mPhotosCount?.setTextColor(color)
        mWarningCount?.setTextColor(color)
    }

    /**
     * For each target role, the button for that same role is disabled and hidden, and the other
     * role buttons are enabled. Visibility then depends on the viewer's authRole. For example, a
     * Moderator viewing a Member sees the mod and spectator buttons but not the admin one. For an
     * Admin target, every remaining role button is visible only to an Admin viewer.
     */
    private fun renderRole(role: Role, authRole: Role) {
        when (role) {
            Role.Admin -> {
                mAddAdminButton?.isEnabled = false
                mAddModButton?.isEnabled = true
                mRegularButton?.isEnabled = true
                mSpectatorModeButton?.isEnabled = true

                mAddAdminButton?.visibility = View.GONE
                mAddModButton?.visibility = isVisibleAdminForAuth(authRole)
                mRegularButton?.visibility = isVisibleAdminForAuth(authRole)
                mSpectatorModeButton?.visibility = isVisibleAdminForAuth(authRole)
            }
            Role.Moderator -> {
                mAddAdminButton?.isEnabled = true
                mAddModButton?.isEnabled = false
                mRegularButton?.isEnabled = true
                mSpectatorModeButton?.isEnabled = true

                mAddAdminButton?.visibility = isVisibleAdminForAuth(authRole)
                mAddModButton?.visibility = View.GONE
                mRegularButton?.visibility = isVisibleModForAuth(authRole)
                mSpectatorModeButton?.visibility = isVisibleModForAuth(authRole)
            }
            Role.Member -> {
                mAddAdminButton?.isEnabled = true
                mAddModButton?.isEnabled = true
                mRegularButton?.isEnabled = false
                mSpectatorModeButton?.isEnabled = true

                mAddAdminButton?.visibility = isVisibleAdminForAuth(authRole)
                mAddModButton?.visibility = isVisibleModForAuth(authRole)
                mRegularButton?.visibility = View.GONE
                mSpectatorModeButton?.visibility = isVisibleModForAuth(authRole)
            }
            Role.Spectator -> {
                mAddAdminButton?.isEnabled = true
                mAddModButton?.isEnabled = true
                mRegularButton?.isEnabled = true
                mSpectatorModeButton?.isEnabled = false

                mAddAdminButton?.visibility = isVisibleAdminForAuth(authRole)
                mAddModButton?.visibility = isVisibleModForAuth(authRole)
                mRegularButton?.visibility = isVisibleModForAuth(authRole)
                mSpectatorModeButton?.visibility = View.GONE
            }
            // A banned member gets no role, warn or ban controls at all; this is the only branch
            // that touches the warn and ban buttons.
            Role.Banned -> {
                mAddAdminButton?.isEnabled = false
                mAddModButton?.isEnabled = false
                mRegularButton?.isEnabled = false
                mSpectatorModeButton?.isEnabled = false
                mSendWarningButton?.isEnabled = false
                mBanMemberButton?.isEnabled = false

                mAddAdminButton?.visibility = View.GONE
                mAddModButton?.visibility = View.GONE
                mRegularButton?.visibility = View.GONE
                mSpectatorModeButton?.visibility = View.GONE
                mSendWarningButton?.visibility = View.GONE
                mBanMemberButton?.visibility = View.GONE
            }
        }
    }

    /**
     * Returns VISIBLE only when the viewer is an Admin.
     */
    private fun isVisibleAdminForAuth(authRole: Role): Int = if (authRole == Role.Admin) View.VISIBLE else View.GONE

    /**
     * Returns VISIBLE when the viewer is an Admin or a Moderator, and GONE for any other role.
     */
    private fun isVisibleModForAuth(authRole: Role): Int = if (authRole == Role.Admin || authRole == Role.Moderator) View.VISIBLE else View.GONE

    /**
     * The photo count is not set here; only messages, love and warns are written.
     */
    private fun renderStats(stats: ChannelStatsMemberDTO) {
        mMessageCount?.text = stats.messages.toString()
        mLoveCount?.text = stats.love.toString()
        // The elvis operator binds tighter than the less-than check, so the previous warning
        // count, or 0 when there was none, is compared with the new count. For example, going from
        // 2 to 3 re-enables the warn button, while 3 to 3 leaves it as it is. On the first render
        // a count above 0 enables it.
        if (mCurrentViewState?.stats?.warns ?: 0L < stats!!.warns)
            mSendWarningButton?.isEnabled = true

        mWarningCount?.text = stats?.warns.toString()
    }
}
