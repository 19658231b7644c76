package ib

object ApiConfig {
    /**
     * The API's base URL, taken from the system property api.base_url so that runs and tests can
     * point it at another server.
     */
    fun getBaseUrl(): String = System.getProperty("api.base_url", "https://api.example.com/")
}
