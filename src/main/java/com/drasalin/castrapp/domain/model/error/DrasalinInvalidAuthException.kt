package com.drasalin.castrapp.domain.model.error

/**
 * Exception to throw when the firebase auth uid is empty, indicating no user is signed in.
 */
class DrasalinInvalidAuthException : Exception("Auth uid is empty. No user signed in?")
