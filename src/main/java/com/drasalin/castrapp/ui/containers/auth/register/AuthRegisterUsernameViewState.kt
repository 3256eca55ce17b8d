/*
 * Models the states a registration username field can show: nothing entered, a check running,
 * accepted, or rejected with a DrasalinError.
 */
package com.drasalin.castrapp.ui.containers.auth.register

import com.drasalin.castrapp.domain.model.error.DrasalinError

sealed class AuthRegisterUsernameViewState {

	object Empty:	    AuthRegisterUsernameViewState()
	object Checking: 	AuthRegisterUsernameViewState()
	object Valid:		AuthRegisterUsernameViewState()
	data class Error(
		val error: DrasalinError
	): AuthRegisterUsernameViewState()

}
