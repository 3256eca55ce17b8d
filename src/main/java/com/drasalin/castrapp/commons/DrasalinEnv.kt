package com.drasalin.castrapp.commons

/**
 * A singleton representing the data specific to the environment in use.
 */
object DrasalinEnv : EnvData {
    /**
     * Base URL of the API, version segment included.
     */
    override val api: String = System.getProperty("drasalin.api", "https://service.example/api/v1")
}
