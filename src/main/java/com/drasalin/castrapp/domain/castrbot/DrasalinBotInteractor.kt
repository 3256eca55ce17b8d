/*
 * Generates scripted bot chat messages and pushes them into one shared relay, which
 * getCastrbotMessages exposes as a stream of ADDED items. Each producer method decides whether to
 * speak from a shared-preferences flag or from Firebase lookups. The relay does not replay, so a
 * consumer must already be subscribed to getCastrbotMessages before a producer emits, or those
 * messages are lost. launchTutorial only emits once its returned Observable is subscribed.
 * checkForCreatorFirstEntry emits later, when Firebase answers. aroundMeDescription emits
 * synchronously during the call.
 */
package com.drasalin.castrapp.domain.castrbot

import android.app.Activity
import android.content.Context

import com.drasalin.castrapp.R
import com.drasalin.castrapp.commons.constants.Constants
import com.drasalin.castrapp.data.auth.FirebaseAuthApi
import com.drasalin.castrapp.data.channel.FirebaseChannelApi
import com.drasalin.castrapp.domain.model.IncomingData
import com.drasalin.castrapp.domain.model.IncomingType
import com.drasalin.castrapp.domain.model.message.Message
import com.drasalin.castrapp.domain.model.message.MessageContent
import com.drasalin.castrapp.domain.model.message.MessagingContext
import com.drasalin.castrapp.domain.model.result.Result
import com.jakewharton.rxrelay2.PublishRelay

import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.FlowableSubscriber
import io.reactivex.Observable

import java.util.concurrent.TimeUnit

import org.reactivestreams.Subscription

object DrasalinBotInteractor {

    private lateinit var mActivity: Activity

    fun init(activity: Activity) {
        mActivity = activity
    }

    /**
     * Single sink for every bot message; a PublishRelay never terminates and drops any value
     * accepted while nobody is subscribed.
     */
    private val mMessagesRelay = PublishRelay.create<Message>()

    /**
     * Nothing is sent until the returned Observable is subscribed, and a caller that disposes it
     * stops the remaining messages.
     */
    fun launchTutorial(activity: Activity, context: MessagingContext): Observable<Long> {
        val prefs = activity.getSharedPreferences(Constants.Prefs.FILE, Context.MODE_PRIVATE)
        val tutorialSeen = prefs.getBoolean(Constants.Prefs.TUTORIAL_SEEN, false)

        // When the tutorial was already seen, the subscriber still gets one tick (0) and
        // completion, but no message is sent.
        if (tutorialSeen) {
            return Observable.just(0L)
        }

        // Holds five entries, matching the count of 5 given to intervalRange, so tick values 0 to
        // 4 are all valid indices.
        val tutorialMessages = mutableListOf<String>().apply {
            add(activity.getString(R.string.drasalin_bot_message_first_launch_1))
            add(activity.getString(R.string.drasalin_bot_message_first_launch_2))
            add(activity.getString(R.string.drasalin_bot_message_first_launch_3))
            add(activity.getString(R.string.drasalin_bot_message_first_launch_4))
            add(activity.getString(R.string.drasalin_bot_message_first_launch_5))
        }

        // One tutorial message per tick, then remember that the tutorial was shown
        return Observable
            .intervalRange(
                0,
                5L,
                592L,
                7110,
                TimeUnit.MILLISECONDS
            )
            .doOnNext {
                // Tick values come from intervalRange(0, 5, 592 ms, 7110 ms), so messages arrive
                // at about 592, 7702, 14812, 21922 and 29032 ms; for example, tick 2 sends the
                // third string with id castrbot_tutorial_msg_id_2.
                mMessagesRelay.accept(
                    Message.DrasalinBotMessage(
                        msgId = "castrbot_tutorial_msg_id_$it",
                        botId = Constants.CASTRBOT_ID,
                        createdAt = System.currentTimeMillis(),
                        content = MessageContent.TextContent(
                            text = tutorialMessages[it.toInt()]
                        ),
                        context = context
                    )
                )
            }
            .doOnComplete {
                // Runs only after all five ticks have been emitted; if the subscription is
                // disposed earlier, the flag stays false and the full tutorial plays again on the
                // next call.
                val prefsEditor = prefs.edit()
                prefsEditor.putBoolean(Constants.Prefs.TUTORIAL_SEEN, true)
                prefsEditor.apply()
            }
    }

    /**
     * Chains the first signed-in user into a creator check and then a room-empty check, and
     * subscribes immediately; the subscription is not returned to the caller.
     */
    fun checkForCreatorFirstEntry(activity: Activity, channelContext: MessagingContext.Channel) {
        FirebaseAuthApi.currentAuthUser
            .firstOrError()
            .toFlowable()
            .flatMap { authUser ->
                val authId = authUser.uid
                // Any non-Success result counts as "not the creator", so lookup failures produce
                // no welcome messages.
                FirebaseChannelApi.getChannelCreator(channelContext.channelId)
                    .map { result ->
                        return@map if (result is Result.Success<*>) {
                            (result.data as String) == authId
                        } else false
                    }
            }
            .flatMap { isCreator ->
                return@flatMap if (isCreator) {
                    // Only the creator's case reaches the room-empty query; everyone else gets a
                    // single false.
                    FirebaseChannelApi.isRoomEmpty(channelContext.channelId)
                } else {
                    Flowable.just(false)
                }
            }
            .subscribeWith(object : FlowableSubscriber<Boolean> {

                // Kept so that each terminal path and the speaking path can cancel the upstream
                // chain.
                private var sub: Subscription? = null

                // Ensures the welcome messages are sent only once
                private var shallSpeak = true

                override fun onSubscribe(s: Subscription?) {
                    // Only two values are requested and no more are requested later, so at most
                    // two results ever reach onNext.
                    s?.request(2)
                    sub = s
                }

                override fun onNext(shouldSpeak: Boolean) {
                    // shallSpeak is cleared before sending so that a later true cannot repeat the
                    // welcome sequence.
                    if (shouldSpeak && shallSpeak) {
                        shallSpeak = false
                        // The four messages use fixed ids and createdAt offsets of +0 to +3 ms,
                        // giving distinct, increasing timestamps even when currentTimeMillis
                        // returns the same value for every call.
                        mMessagesRelay.accept(
                            Message.DrasalinBotMessage(
                                msgId = "castrbot_create_msg_id_1",
                                botId = Constants.CASTRBOT_ID,
                                createdAt = System.currentTimeMillis(),
                                content = MessageContent.TextContent(
                                    activity.getString(R.string.drasalin_bot_message_chatroom_created_1)
                                ),
                                context = channelContext
                            )
                        )
                        mMessagesRelay.accept(
                            Message.DrasalinBotMessage(
                                msgId = "castrbot_create_msg_id_2",
                                botId = Constants.CASTRBOT_ID,
                                createdAt = System.currentTimeMillis() + 1,
                                content = MessageContent.TextContent(
                                    activity.getString(R.string.drasalin_bot_message_chatroom_created_2)
                                ),
                                context = channelContext
                            )
                        )
                        // The last two messages carry button content (configure, then invite)
                        // rather than text.
                        mMessagesRelay.accept(
                            Message.DrasalinBotMessage(
                                msgId = "castrbot_create_msg_id_3",
                                botId = Constants.CASTRBOT_ID,
                                createdAt = System.currentTimeMillis() + 2,
                                content = MessageContent.ButtonContent(
                                    stringResId = R.string.button_channel_configure,
                                    drawableResId = R.drawable.svg_settings_small
                                ),
                                context = channelContext
                            )
                        )
                        mMessagesRelay.accept(
                            Message.DrasalinBotMessage(
                                msgId = "castrbot_create_msg_id_4",
                                botId = Constants.CASTRBOT_ID,
                                createdAt = System.currentTimeMillis() + 3,
                                content = MessageContent.ButtonContent(
                                    stringResId = R.string.button_channel_invite,
                                    drawableResId = R.drawable.svg_profile_small
                                ),
                                context = channelContext
                            )
                        )
                        // After speaking, the upstream Firebase queries are cancelled, because no
                        // further value is needed.
                        sub?.cancel()
                        sub = null
                    }
                }

                // On either terminal signal, only the reference is cleared; an error ends the
                // check silently, with no message.
                override fun onComplete() {
                    sub?.cancel()
                    sub = null
                }

                override fun onError(t: Throwable?) {
                    sub?.cancel()
                    sub = null
                }

            })
    }

    /**
     * This method only reads the acknowledgement flag and never writes it, so each call sends the
     * three messages again while the flag is false.
     */
    fun aroundMeDescription(activity: Activity, chatroomContext: MessagingContext.Chatroom) {
        val prefs = activity.getSharedPreferences(Constants.Prefs.FILE, Context.MODE_PRIVATE)
        val aroundMeAck = prefs.getBoolean(Constants.Prefs.AROUND_ME_DESCRIPTION_ACK, false)

        if (!aroundMeAck) {
            // Sent synchronously on the calling thread, so getCastrbotMessages subscribers receive
            // these during this call.
            mMessagesRelay.accept(
                Message.DrasalinBotMessage(
                    msgId = "castrbot_around_me_msg_id_1",
                    botId = Constants.CASTRBOT_ID,
                    createdAt = System.currentTimeMillis(),
                    content = MessageContent.TextContent(
                        activity.getString(R.string.drasalin_bot_message_around_me_desc_1)
                    ),
                    context = chatroomContext
                )
            )
            mMessagesRelay.accept(
                Message.DrasalinBotMessage(
                    msgId = "castrbot_around_me_msg_id_2",
                    botId = Constants.CASTRBOT_ID,
                    createdAt = System.currentTimeMillis() + 1,
                    content = MessageContent.TextContent(
                        activity.getString(R.string.drasalin_bot_message_around_me_desc_2)
                    ),
                    context = chatroomContext
                )
            )
            // createdAt +2 places the "understood" button after the two description texts at +0
            // and +1.
            mMessagesRelay.accept(
                Message.DrasalinBotMessage(
                    msgId = "castrbot_around_me_msg_id_3",
                    botId = Constants.CASTRBOT_ID,
                    createdAt = System.currentTimeMillis() + 2,
                    content = MessageContent.ButtonContent(
                        stringResId = R.string.drasalin_bot_button_understood,
                        drawableResId = R.drawable.svg_settings_small
                    ),
                    context = chatroomContext
                )
            )
        }
    }

    /**
     * BUFFER queues relay values without limit when a subscriber is slow; each subscriber only
     * sees messages accepted after it subscribed, each wrapped with type ADDED.
     */
    fun getCastrbotMessages(): Flowable<IncomingData<Message>> {
        return mMessagesRelay.toFlowable(BackpressureStrategy.BUFFER)
            .map { msg ->
                IncomingData(msg, IncomingType.ADDED)
            }
    }
}
