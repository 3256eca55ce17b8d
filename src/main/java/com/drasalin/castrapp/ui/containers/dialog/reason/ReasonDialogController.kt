/*
 * Dialog screen that collects a free-text reason and submits either a channel ban or a warning for
 * one member, chosen by the type passed in its arguments. onBindView reads the channel id, member
 * id and type from the arguments, labels the button and wires its click to the matching
 * ChannelInteractor call. Results are delivered on the main thread, and either outcome closes the
 * dialog, with an error also showing a toast. The latest request's disposable is kept in mRequest
 * so onDestroy can cancel one still in flight.
 */
package com.drasalin.castrapp.ui.containers.dialog.reason

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import com.drasalin.castrapp.R
import com.drasalin.castrapp.domain.channel.ChannelInteractor
import com.drasalin.castrapp.domain.model.result.Result
import com.drasalin.castrapp.ui.base.BaseController
import io.reactivex.SingleObserver
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

class ReasonDialogController(args: Bundle) : BaseController(args) {

    /**
     * Argument keys and type values that callers put into the Bundle; the type must equal TYPE_BAN
     * or TYPE_WARN to enable submission.
     */
    companion object {
        val KEY_CHANNEL_ID = "ReasonDialogController.KeyChannelId"
        val KEY_MEMBER_ID = "ReasonDialogController.KeyMemberId"
        val KEY_TYPE = "ReasonDialogController.KeyType"

        val TYPE_BAN = "ReasonDialogController.TypeBan"
        val TYPE_WARN = "ReasonDialogController.TypeWarn"
    }

    private var mReasonText: EditText? = null
    private var mButton: Button? = null
    /**
     * Disposable of the latest submitted request, kept until onDestroy so a request still running
     * after the view goes away can be cancelled.
     */
    private var mRequest: Disposable? = null

    override fun inflateView(inflater: LayoutInflater, container: ViewGroup): View {
        val view = inflater.inflate(R.layout.controller_dialog_reason, container, false)
        mReasonText = view.findViewById<View>(R.id.controller_dialog_reason_text) as EditText
        mButton = view.findViewById<View>(R.id.controller_dialog_reason_button) as Button
        return view
    }

    /**
     * Drops only the view references; a running request survives view destruction and is cancelled
     * in onDestroy.
     */
    override fun onDestroyView(view: View) {
        mReasonText = null
        mButton = null
        super.onDestroyView(view)
    }

    override fun onDestroy() {
        mRequest?.dispose()
        mRequest = null
        super.onDestroy()
    }

    @SuppressLint("CheckResult")
    override fun onBindView(view: View) {
        super.onBindView(view)
        val channelId = args.getString(KEY_CHANNEL_ID)
        val memberId = args.getString(KEY_MEMBER_ID)
        val type = args.getString(KEY_TYPE)
        // Any other type leaves the button without a click listener, so nothing can be submitted.
        if (type == TYPE_BAN) {
            mButton?.setText(resources?.getString(R.string.button_ban))
            mButton?.setOnClickListener {
                // Disabled before the call so repeat taps cannot send a second request; it is
                // never re-enabled because both outcomes close the dialog.
                mButton?.isEnabled = false
                // A missing view or text yields an empty reason rather than null.
                val text = mReasonText?.text?.toString() ?: ""
                ChannelInteractor.banFromChannel(channelId, memberId, text)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeWith(object : SingleObserver<Result> {
                            private var disp: Disposable? = null
                            override fun onSuccess(t: Result?) {
                                router.popCurrentController()
                                disp?.dispose()
                                disp = null
                            }
                            override fun onSubscribe(d: Disposable?) {
                                disp = d
                                // Also stored on the controller so onDestroy can cancel this
                                // request.
                                mRequest = d
                            }
                            // A failure still closes the dialog, after showing a generic error
                            // toast.
                            override fun onError(e: Throwable?) {
                                Toast.makeText(applicationContext, R.string.error_generic_unknown, Toast.LENGTH_SHORT).show()
                                router.popCurrentController()
                                disp?.dispose()
                                disp = null
                            }
                        })
            }
        } else if (type == TYPE_WARN) {
            mButton?.setText(resources?.getString(R.string.button_warn))
            // Same flow as the ban branch, but calls warnUser instead.
            mButton?.setOnClickListener {
                mButton?.isEnabled = false
                val text = mReasonText?.text?.toString() ?: ""
                ChannelInteractor.warnUser(channelId, memberId, text)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeWith(object : SingleObserver<Result> {
                            private var disp: Disposable? = null
                            override fun onSuccess(t: Result?) {
                                router.popCurrentController()
                                disp?.dispose()
                                disp = null
                            }
                            override fun onSubscribe(d: Disposable?) {
                                disp = d
                                mRequest = d
                            }
                            override fun onError(e: Throwable?) {
                                Toast.makeText(applicationContext, R.string.error_generic_unknown, Toast.LENGTH_SHORT).show()
                                router.popCurrentController()
                                disp?.dispose()
                                disp = null
                            }
                        })
            }
        }
    }

}
