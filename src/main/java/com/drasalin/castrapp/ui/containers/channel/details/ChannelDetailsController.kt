/*
 * Displays a channel's details: picture, name, description, message/love/member counts, a
 * new-message notification checkbox, the creator, and lists of admins and mods. inflateView looks
 * up every child view once. onBindView reads the channel id from args, gives each of the two user
 * lists its own adapter, and then binds ChannelDetailsPresenter with this controller and that id.
 * render copies a ChannelDetailsViewState onto the views and remembers it in mPrevState for the
 * checkbox check. onDestroyView unbinds the presenter before clearing every view reference.
 */
package com.drasalin.castrapp.ui.containers.channel.details

import android.os.Bundle
import android.support.v7.widget.AppCompatCheckBox
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import com.bluelinelabs.conductor.RouterTransaction
import com.bluelinelabs.conductor.changehandler.HorizontalChangeHandler
import com.drasalin.castrapp.R
import com.drasalin.castrapp.commons.utils.ColorUtil
import com.drasalin.castrapp.domain.chat.ChatInteractor
import com.drasalin.castrapp.domain.model.message.MessagingContext
import com.drasalin.castrapp.ui.base.BaseController
import com.drasalin.castrapp.ui.components.DrasalinProfilePic
import com.drasalin.castrapp.ui.containers.messaging.MessagingController
import com.google.firebase.auth.FirebaseAuth
import com.jakewharton.rxbinding2.view.RxView

import io.reactivex.Observable
import io.reactivex.SingleObserver
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

class ChannelDetailsController(args: Bundle) : BaseController(args) {

  companion object {
    /**
     * Callers put the channel id under this key in the constructor Bundle, and onBindView reads it
     * back with getString.
     */
    val KEY_CHANNEL_ID = "ChannelDetailsController.channelId"
  }

  /**
   * View references are nullable because they exist only between inflateView and onDestroyView, so
   * each use in render goes through a safe call.
   */
  private var mPictureView: DrasalinProfilePic? = null
  private var mNameView: TextView? = null
  private var mDescriptionView: TextView? = null
  private var mStatsMessages: TextView? = null
  private var mStatsLove: TextView? = null
  private var mStatsMembers: TextView? = null
  private var mNotifNewMsg: AppCompatCheckBox? = null
  private var mCreatorLayout: LinearLayout? = null
  private var mCreatorPicture: DrasalinProfilePic? = null
  private var mCreatorName: TextView? = null
  private var mAdminsTitle: TextView? = null
  /**
   * The layout managers and adapters are created in onBindView rather than inflateView.
   */
  private var mAdminsLayoutManager: LinearLayoutManager? = null
  private var mAdminsAdapter: ChannelDetailsUserAdapter? = null
  private var mAdminsList: RecyclerView? = null
  private var mModsTitle: TextView? = null
  private var mModsLayoutManager: LinearLayoutManager? = null
  private var mModsAdapter: ChannelDetailsUserAdapter? = null
  private var mModsList: RecyclerView? = null


  /**
   * The layout is inflated without attaching to the container. Each cast throws if an id is
   * missing from the layout or names a view of another type.
   */
  override fun inflateView(inflater: LayoutInflater, container: ViewGroup): View =
      inflater.inflate(R.layout.controller_channel_details, container, false).apply {
        mPictureView = findViewById(R.id.controller_channel_details_channel_pic) as DrasalinProfilePic
        mNameView = findViewById(R.id.controller_channel_details_channel_name) as TextView
        mDescriptionView = findViewById(R.id.controller_channel_details_channel_desc) as TextView
        mStatsMessages = findViewById(R.id.controller_channel_details_stats_messages) as TextView
        mStatsLove = findViewById(R.id.controller_channel_details_stats_love) as TextView
        mStatsMembers = findViewById(R.id.controller_channel_details_stats_members) as TextView
        mNotifNewMsg = findViewById(R.id.controller_channel_details_notif_new_msg) as AppCompatCheckBox
        mCreatorLayout = findViewById(R.id.controller_channel_details_creator_layout) as LinearLayout
        mCreatorPicture = findViewById(R.id.controller_channel_details_creator_pic) as DrasalinProfilePic
        mCreatorName = findViewById(R.id.controller_channel_details_creator_name) as TextView
        mAdminsTitle = findViewById(R.id.controller_channel_details_admins_title) as TextView
        mAdminsList = findViewById(R.id.controller_channel_details_admins_list) as RecyclerView
        mModsTitle = findViewById(R.id.controller_channel_details_mods_title) as TextView
        mModsList = findViewById(R.id.controller_channel_details_mods_list) as RecyclerView
      }


  override fun onBindView(view: View) {
    super.onBindView(view)

    // If the key is absent, getString yields null, and that null is passed on unchanged to both
    // adapters and the presenter.
    val channelId = args.getString(KEY_CHANNEL_ID)

    mAdminsLayoutManager = LinearLayoutManager(applicationContext)
    mAdminsAdapter = ChannelDetailsUserAdapter(router, channelId)
    mAdminsList?.layoutManager = mAdminsLayoutManager
    mAdminsList?.adapter = mAdminsAdapter

    mModsLayoutManager = LinearLayoutManager(applicationContext)
    mModsAdapter = ChannelDetailsUserAdapter(router, channelId)
    mModsList?.layoutManager = mModsLayoutManager
    mModsList?.adapter = mModsAdapter

    // Binding comes after both adapters are set, so any render that reaches the lists finds an
    // adapter to fill.
    ChannelDetailsPresenter.bind(this, channelId)
  }

  override fun onAttach(view: View) {
    // The title is set before super.onAttach. If resources is null, the title falls back to an
    // empty string and the color to null.
    drasalinToolbar.setTitleLayout(
        resources?.getString(R.string.channel_details_title) ?: "",
        resources?.getColor(R.color.light_blue),
        router
    )
    super.onAttach(view)
  }

  override fun onDetach(view: View) {
    super.onDetach(view)
  }

  override fun onDestroyView(view: View) {
    // The presenter is unbound first, so it is detached before the view fields below are set to
    // null.
    ChannelDetailsPresenter.unbind()

    mPictureView = null
    mNameView = null
    mDescriptionView = null
    mStatsMessages = null
    mStatsLove = null
    mStatsMembers = null
    mNotifNewMsg = null
    mCreatorLayout = null
    mCreatorPicture = null
    mCreatorName = null
    mAdminsTitle = null
    mAdminsLayoutManager = null
    mAdminsAdapter = null
    mAdminsList = null
    mModsTitle = null
    mModsLayoutManager = null
    mModsAdapter = null
    mModsList = null

    super.onDestroyView(view)
  }

  /**
   * Each click emits the checkbox state after the click has toggled it. The !! throws if this is
   * called while the view is not inflated.
   */
  fun notificationNewMessagesIntent(): Observable<Boolean> =
      RxView.clicks(this.mNotifNewMsg!!).map { this.mNotifNewMsg?.isChecked == true }


  /**
   * This holds the last rendered state and starts as a default ChannelDetailsViewState, so the
   * first render compares against those defaults.
   */
  private var mPrevState = ChannelDetailsViewState()

  fun render(state: ChannelDetailsViewState) {

    // resources!! throws when the controller has no resources, so render must only run while a
    // view is bound.
    val channelColor = ColorUtil.getUserColor(resources!!, state.channel.color)
    val creatorColor = ColorUtil.getUserColor(resources!!, state.creator.color)

    mPictureView?.setPicture(state.channel.picture?.uri, channelColor)

    mNameView?.setTextColor(channelColor)
    mNameView?.text = state.channel.name

    // A null, empty or whitespace-only description hides the view, but its text is still assigned.
    if (state.channel.description.isNullOrBlank())  mDescriptionView?.visibility = View.GONE
    else mDescriptionView?.visibility = View.VISIBLE
    mDescriptionView?.text = state.channel.description


    mStatsMessages?.setTextColor(channelColor)
    mStatsLove?.setTextColor(channelColor)
    mStatsMembers?.setTextColor(channelColor)
    
    mStatsMessages?.text = state.stats.messages.toString()
    mStatsLove?.text = state.stats.love.toString()
    mStatsMembers?.text = state.stats.members.toString()


    // Only touch the checkbox when the state changed and differs from what is shown
    if (mPrevState.notifNewMessage != state.notifNewMessage && state.notifNewMessage != mNotifNewMsg?.isChecked)
      // For example, the user ticks the box and the new state then carries notifNewMessage true;
      // the previous state was false, but the box already shows true, so nothing is set.
      mNotifNewMsg?.isChecked = state.notifNewMessage

    mCreatorPicture?.setPicture(state.creator.picture?.uri, creatorColor)
    mCreatorName?.text = state.creator.name
    mCreatorName?.setTextColor(creatorColor)

    // Opens a chat with the channel creator, unless it is the current user
    mCreatorLayout?.setOnClickListener {
      // A null or blank creator id makes the click do nothing.
      if (!state.channel.creator.isNullOrBlank()) {

        // With no signed-in user, userId is null, which differs from any creator id, so a chat is
        // still requested.
        val userId = FirebaseAuth.getInstance().currentUser?.uid
        if (userId != state.channel.creator)
          // The listener captures this render's state, and each later render replaces the
          // listener, so a click always uses the latest state.
          ChatInteractor.getChatIdWith(state.channel.creator)
              .observeOn(AndroidSchedulers.mainThread())
              .subscribeWith(object : SingleObserver<String> {
                // The Disposable from onSubscribe is kept so it can be disposed once the Single
                // finishes, whether it succeeds or fails.
                var disp: Disposable? = null
                override fun onSuccess(chatId: String) {
                  val args = Bundle().apply {
                    // The messaging screen receives a serializable chat context holding the chat
                    // id and the creator's user id.
                    putSerializable(MessagingController.KEY_CONTEXT, MessagingContext.Chat(chatId, state.channel.creator))
                  }
                  router?.pushController(RouterTransaction
                      .with(MessagingController(args))
                      .pushChangeHandler(HorizontalChangeHandler())
                      .popChangeHandler(HorizontalChangeHandler())
                  )
                  disp?.dispose()
                  disp = null
                }
                override fun onSubscribe(d: Disposable?) { disp = d }
                // Failures are only disposed of, so the click then navigates nowhere and nothing
                // is shown.
                override fun onError(e: Throwable?) {
                  disp?.dispose()
                  disp = null
                }
              })
      }
    }

    // When the list is empty, the section title and list are hidden together.
    if (state.admins.isEmpty()) {
      mAdminsTitle?.visibility = View.GONE
      mAdminsList?.visibility = View.GONE
    } else {
      mAdminsTitle?.visibility = View.VISIBLE
      mAdminsList?.visibility = View.VISIBLE
    }
    // At most the first 10 entries are shown
    mAdminsAdapter?.mValues = if (state.admins.size > 10) state.admins.subList(0, 10) else state.admins
    mAdminsAdapter?.notifyDataSetChanged()

    if (state.mods.isEmpty()) {
      mModsTitle?.visibility = View.GONE
      mModsList?.visibility = View.GONE
    } else {
      mModsTitle?.visibility = View.VISIBLE
      mModsList?.visibility = View.VISIBLE
    }
    // Mods get the same ten-entry cap and the same hide-when-empty rule as admins.
    mModsAdapter?.mValues = if (state.mods.size > 10) state.mods.subList(0, 10) else state.mods
    mModsAdapter?.notifyDataSetChanged()

    // The stored state is the previous state compared in the next render's checkbox check.
    mPrevState = state
  }


}
