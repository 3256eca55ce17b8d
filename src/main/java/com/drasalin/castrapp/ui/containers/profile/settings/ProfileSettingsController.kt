/*
 * Drives a profile settings screen as a Conductor controller with three views: a button that opens
 * the notifications settings screen, a switch whose value is sent to UserSettingsInteractor, and a
 * text with the app's version name. inflateView looks the views up and keeps them in nullable
 * fields. onBindView wires their behaviour, and onDestroyView clears the fields again. Outside
 * code sets the switch through render with a ProfileSettingsViewState, while a failed update puts
 * the switch back locally.
 */
package com.drasalin.castrapp.ui.containers.profile.settings

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Switch
import android.widget.TextView

import com.bluelinelabs.conductor.RouterTransaction
import com.bluelinelabs.conductor.changehandler.HorizontalChangeHandler
import com.drasalin.castrapp.R
import com.drasalin.castrapp.domain.user.UserSettingsInteractor
import com.drasalin.castrapp.ui.base.BaseController
import com.drasalin.castrapp.ui.components.buttons.DrasalinImageButton
import com.drasalin.castrapp.ui.containers.profile.settings.notifications.SettingsNotificationsController

import io.reactivex.SingleObserver
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

class ProfileSettingsController : BaseController() {
    /**
     * The three fields are set in inflateView and nulled in onDestroyView, and every use goes
     * through ?., so calls made while no view exists do nothing.
     */
    private var mNotificationsSettingsButton: DrasalinImageButton? = null
    private var mUselessParam : Switch? = null
    private var mAppVersion : TextView? = null

    override fun inflateView(inflater: LayoutInflater, container: ViewGroup): View {
        val view = inflater.inflate(R.layout.controller_profile_settings, container, false)

        // A missing id or a view of another type makes these non-null casts throw while inflating.
        mNotificationsSettingsButton = view.findViewById<View>(R.id.controller_profile_settings_notifications_button) as DrasalinImageButton
        mUselessParam = view.findViewById<View>(R.id.controller_profile_settings_useless_param) as Switch
        mAppVersion = view.findViewById<View>(R.id.controller_profile_settings_app_version) as TextView

        return view
    }

    override fun onBindView(view: View) {

        mNotificationsSettingsButton?.setIconColor(resources!!.getColor(R.color.deep_orange))

        mNotificationsSettingsButton?.setOnClickListener {
            // The same change handler class is used for push and pop, so the notifications screen
            // slides in and slides back out horizontally.
            router.pushController(RouterTransaction.with(SettingsNotificationsController())
                    .pushChangeHandler(HorizontalChangeHandler())
                    .popChangeHandler(HorizontalChangeHandler()))
        }

        mUselessParam?.setOnClickListener {
            // The switch has already toggled when the click listener runs, so this is the value
            // the user just picked; the early return covers a destroyed view.
            val isChecked : Boolean = mUselessParam?.isChecked ?: return@setOnClickListener

            // The observer keeps only its own Disposable and releases it on either outcome. On
            // failure the switch is set back to its previous value; otherwise only render changes it.
            UserSettingsInteractor.updateUselessButton(isChecked)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeWith(object : SingleObserver<Unit> {
                        private var disp: Disposable? = null

                        override fun onSubscribe(d: Disposable?) {
                            disp = d
                        }

                        override fun onSuccess(t: Unit?) {
                            disp?.dispose()
                            disp = null
                        }

                        override fun onError(e: Throwable?) {
                            disp?.dispose()
                            disp = null
                            // For example, turning the switch on sends true; if that fails, the
                            // switch is set back to false.
                            mUselessParam?.isChecked = !isChecked
                        }
                    })
        }

        // If activity is null the chain yields null, and the string template writes it as the text
        // null.
        mAppVersion?.text =
                "Drasalin ${activity?.packageManager?.getPackageInfo(activity?.packageName, 0)?.versionName} Beta" + "\n" +
                        "\"" + "À la recherche du respect" + "\""

        super.onBindView(view)
    }

    override fun onAttach(view: View) {
        // Runs on every attach, so the title comes back after returning from a pushed controller.
        // Throws if drasalinToolbar is null.
        drasalinToolbar!!.setTitleLayout(resources?.getString(R.string.settings_title) ?: "", resources?.getColor(R.color.green), router)
        super.onAttach(view)
    }

    override fun onDetach(view: View) {
        super.onDetach(view)
    }

    override fun onDestroyView(view: View) {
        mNotificationsSettingsButton = null
        mUselessParam = null
        mAppVersion = null

        super.onDestroyView(view)
    }

    /**
     * Setting isChecked from code fires no click listener, so render never sends another update.
     */
    fun render(state: ProfileSettingsViewState) {
        mUselessParam?.isChecked = state.uselessParamValue
    }
}
