package com.drasalin.castrapp.commons

/**
 * Represents all the data specific to an environment
 */
interface EnvData {
    /**
     * Base URL that API calls use for this environment.
     */
    val api: String
}
