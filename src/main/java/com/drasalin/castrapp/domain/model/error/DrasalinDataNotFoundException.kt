package com.drasalin.castrapp.domain.model.error

/**
 * Exception to throw when data does not exist in the database.
 */
class DrasalinDataNotFoundException(ref: String) : Exception("Data does not exist at $ref")
