/*
 * Reacts to scrolling of a MessagingController's message list. In channel contexts it fades the
 * button bar in when scrolling stops and out while dragging, and drag also hides the keyboard. At
 * the top of the list it asks the controller for an older page, keyed by the top message id.
 */
package com.drasalin.castrapp.ui.containers.messaging

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.os.Bundle
import android.support.v7.widget.RecyclerView
import android.view.View
import com.drasalin.castrapp.commons.constants.Constants
import com.drasalin.castrapp.commons.relays.SoftKeyboardVisibilityRelay
import com.drasalin.castrapp.domain.model.message.Message
import com.drasalin.castrapp.domain.model.message.MessagingContext

class MessagingScrollListener(private val controller: MessagingController, private val args: Bundle) : RecyclerView.OnScrollListener() {

    override fun onScrollStateChanged(recyclerView: RecyclerView?, newState: Int) {
        val context = args.getSerializable(MessagingController.KEY_CONTEXT)
        // Only channel contexts animate the buttons. Other contexts leave them as they are.
        if (context !is MessagingContext.Channel) return

        when (newState) {
            RecyclerView.SCROLL_STATE_IDLE -> {
                // The bar is made visible at animation start so the fade-in can be seen.
                // mButtonsLayout must be non-null here.
                controller.mButtonsLayout!!.animate().alpha(1.0f).setDuration(125)
                    .setListener(object : AnimatorListenerAdapter() {
                        override fun onAnimationStart(animation: Animator?) {
                            controller.mButtonsLayout?.visibility = View.VISIBLE
                        }
                    }).start()
            }
            RecyclerView.SCROLL_STATE_DRAGGING -> {
                // GONE is set only after the 125 ms fade-out ends, so the bar vanishes once it is
                // transparent.
                controller.mButtonsLayout!!.animate().alpha(0.0f).setDuration(125)
                    .setListener(object : AnimatorListenerAdapter() {
                        override fun onAnimationEnd(animation: Animator?) {
                            controller.mButtonsLayout?.visibility = View.GONE
                        }
                    }).start()

                SoftKeyboardVisibilityRelay.get().send(false)
            }
        }
    }

    override fun onScrolled(recyclerView: RecyclerView?, dx: Int, dy: Int) {
        // The cast throws unless the args hold a MessagingContext under KEY_CONTEXT.
        val context = args.getSerializable(MessagingController.KEY_CONTEXT) as MessagingContext

        val firstVisible = controller.mMessagesListLayoutManager?.findFirstCompletelyVisibleItemPosition()

        // A null layout manager gives null, which goes to the else branch.
        if (firstVisible == 0) {
            val listCount = controller.mMessagesListAdapter?.mValues?.size ?: 0
            // A list shorter than one page is not paged. For example, with a page size of 20, a
            // list of 15 items returns here.
            if (listCount < Constants.Firebase.MESSAGES_PAGE_SIZE) { return }
            val topMessage = controller.mMessagesListAdapter?.mValues?.get(0)

            if (topMessage is Message.Header) { return }

            val topMessageFirebaseKey = controller.mMessagesListAdapter?.mValues?.get(0)?.id

            // The flag is set before the key is sent, so repeated onScrolled calls at the top send
            // no second request.
            if (topMessageFirebaseKey != null && !controller.mIsLoadMorePageRequestSent) {
                controller.mIsLoadMorePageRequestSent = true
                controller.mTopListRelay.accept(topMessageFirebaseKey)
            }

        } else {
            val lastVisible = controller.mMessagesListLayoutManager
                ?.findLastCompletelyVisibleItemPosition() == (controller.mMessagesListLayoutManager?.itemCount?.minus(1) ?: 0)
        }
    }
}
