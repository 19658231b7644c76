/*
 * Declares the success, error and fallback callbacks a request reports to, each tagged with its
 * request code.
 */
package apiclient

interface ApiResponseListener {
    fun onSuccess(requestCode: Int, obj: Any)
    fun onError(requestCode: Int, obj: Any)
    fun onFallback(requestCode: Int)
}
