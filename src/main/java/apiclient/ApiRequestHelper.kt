/*
 * Sends form-style POST requests through a Retrofit service and reports each outcome to an
 * ApiResponseListener, keyed by requestCode. postRequest checks connectivity, may show a loader
 * dialog, and adds credentials and fixed fields to the caller's map. It then subscribes on an IO
 * thread and handles the response on the main thread. Successful bodies and 400 error bodies are
 * parsed with Gson into responseModel, while being offline, transport errors and parse errors end
 * in onFallback. All subscriptions share one CompositeDisposable, which dispose() clears.
 */
package apiclient

import android.content.Context
import android.widget.Toast
import com.google.gson.Gson
import ib.ApiConstants
import `in`.pellevia.pellevia_flutter.retrofitHelper.APIInterface
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.functions.Consumer
import io.reactivex.rxjava3.schedulers.Schedulers
import tb.AppUtils
import tb.LoaderDialog
import tb.NetworkUtils
import tb.PrefUtils

class ApiRequestHelper(
    private val context: Context,
) {

    /**
     * Built on first use and then reused by every request from this helper; each helper instance
     * gets its own service from ServiceFactory.
     */
    val apiService: APIInterface by lazy { ServiceFactory.createApiService(context) }

    private var loader: LoaderDialog? = null
    /**
     * Holds every subscription, so dispose() cancels all requests still running.
     */
    private val disposables = CompositeDisposable()

    fun postRequest(
        url: String,
        hmap: HashMap<String, String>,
        responseModel: Class<*>,
        apiResponseListener: ApiResponseListener,
        requestCode: Int,
        message: String,
        showLoader: Boolean
    ){
        AppUtils.log("Access_token","Value: ****")
            // Proceed to make the API call
            if (NetworkUtils.isNetworkAvailable(context)) {
                if (showLoader) {
                    showLoader(message, url)
                }
                // Every URL except the registration one gets the stored client id and secret. The
                // map passed in is changed in place, so the caller sees these keys afterwards.
                if (url !="app-register") {
                    hmap[ApiConstants.getClientIdKey()] = PrefUtils.getValue(context, "client_id").toString()
                    hmap["client_secret"] = PrefUtils.getString(context, "client_secret","").toString()
                }
                // These two fixed values go on every request, registration included, and overwrite
                // any keys of the same name that the caller set.
                hmap["app_version_code"] = "183"
                hmap["studio_random_id"] = "stage"
                logRequestMap(url, hmap)
                // Subscribing on the IO scheduler keeps the network call off the UI thread.
                // Observing on the main thread lets the callbacks show toasts, dismiss the dialog
                // and call the listener on the UI thread.
                disposables.add(
                    apiService.postRequest(url, hmap).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(
                        Consumer { r ->

                            if (showLoader) hideLoader()

                            if (r.isSuccessful) {
                                // A 204 response has no body to parse, so the listener gets an
                                // empty string instead of a model object.
                                if (r.code()==204){
                                    apiResponseListener.onSuccess(requestCode,"")
                                }else {

                                    val rawResult = r.body()!!.string()
                                    logRawResponse(rawResult, r.code(), url)

                                    // A parse failure is logged, and the listener falls back.
                                    try {
                                        // responseModel is a raw Class, so the listener receives
                                        // an untyped object that it must cast to the model it
                                        // expects.
                                        val obj =
                                            Gson().fromJson(rawResult, responseModel)
                                        apiResponseListener.onSuccess(requestCode, obj)
                                    } catch (e: Exception) {
                                        e.printStackTrace()
                                        logErrorResponse(e.message, url)
                                        apiResponseListener.onFallback(requestCode)
                                    }
                                }
                            } else {
                                val rawResult = r.errorBody()!!.string()
                                logRawResponse(rawResult, r.code(), url)

                                // Only 304, 500, 400 and 401 are handled here; any other error
                                // code is logged above and reaches no listener method.
                                when (r.code()) {

                                    304 -> {
                                        // Example: a 304 for albums/update calls onFallback, while
                                        // a 304 for any URL outside these three returns without
                                        // notifying the listener.
                                        if(url!="albums/pre-designed" && url !="pellevia-events/update" && url !="albums/update"){
                                            return@Consumer
                                        }
                                        apiResponseListener.onFallback(requestCode)

                                    }
                                    500 ->{
                                        // Only this one URL falls back on a 500; every other URL
                                        // shows a toast and the listener is not called.
                                        if(url=="pellevia-events"){
                                            apiResponseListener.onFallback(requestCode)
                                        }else {
                                            Toast.makeText(
                                                context, "Try again later", Toast.LENGTH_LONG
                                            ).show()
                                        }
                                    }
                                    400 -> {
                                        // The error body is parsed into the same responseModel
                                        // type as a success and handed to onError.
                                        val obj =
                                            Gson().fromJson(rawResult, responseModel)
                                        apiResponseListener.onError(requestCode, obj)
                                    }
                                    401 -> {
                                        // A 401 is only logged, and the listener is not notified.
                                        AppUtils.log("messagesss 401 :",url)
                                    }

                                }
                            }
                        },
                        Consumer { e ->
                            if (showLoader) hideLoader()
                            // On a transport failure the loader is hidden, the error logged and
                            // the listener falls back, as when offline.
                            e.printStackTrace()
                            AppUtils.log("response error", e.toString())
                            apiResponseListener.onFallback(requestCode)
                        }
                    ))
            } else {
                // When offline, no loader is shown and the map is left untouched; the listener
                // falls back at once.
                showOfflineMessage()
                apiResponseListener.onFallback(requestCode)

            }


    }


    fun dispose() {
        // clear() disposes the pending requests but, unlike dispose() on the container, keeps it
        // usable, so this helper can still send new requests afterwards.
        disposables.clear()
    }



    /**
     * Show loader dialog
     */
    private fun showLoader(message: String, url: String) {
        // Each call dismisses the previous dialog before a new one replaces the reference, so
        // hideLoader never leaves an earlier one on screen.
        hideLoader()
        loader = LoaderDialog(context, url)
        loader!!.show()
    }

    /**
     * Hide loader dialog
     */
    private fun hideLoader() {
        // Dismisses the dialog shown last; the reference is kept, so a later call dismisses it
        // again.
        loader?.dismiss()
    }


    /**
     * Log request data, leaving out the client secret
     * @param url the request URL
     * @param hmap the request parameters
     */

    private fun logRequestMap(url: String, hmap: HashMap<String, String>) {

        // filterKeys builds a copy, so the secret is dropped from the log only and is still sent
        // in hmap.
        AppUtils.log("api $url ", "Hasmap-> ${Gson().toJson(hmap.filterKeys { it != "client_secret" })}")
    }




    /**
     * Log error response
     * @param message the error message
     * @param url the request URL
     */
    private fun logErrorResponse(message: String?, url: String?) {
        AppUtils.log("Api Response GsonConverter error message ($url)", message.toString())
    }

    /**
     * Log raw JSON response
     * @param json the raw JSON string
     * @param code the HTTP response code
     * @param url the request URL
     */
    private fun logRawResponse(json: String, code: Int, url: String) {
        AppUtils.log("raw_result for $url", " Response code-> $code , Json-> $json")

    }


    /**
     * Show offline message
     */
    fun showOfflineMessage() {
        AppUtils.showToast(
            context,
            "You are offline"
        )
    }

}
