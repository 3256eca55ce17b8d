/*
 * Three-state outcome: InProgress, Success holding data of any type, or Failure holding a
 * DrasalinError; Result has no type parameter, so callers cast Success data.
 */
package com.drasalin.castrapp.domain.model.result

import com.drasalin.castrapp.domain.model.error.DrasalinError

sealed class Result {
    object InProgress : Result()
    data class Success<out T>(val data: T) : Result()
    data class Failure(val reason: DrasalinError) : Result()
}
