/*
 * Posts a Gson JsonObject body through the Retrofit service and reports the result to an
 * ApiResponseListener, keyed by requestCode. postJson checks connectivity, may show a loader, and
 * adds the stored client id to the object. It then runs the call on an IO thread and handles the
 * result on the main thread. Success bodies and 400 error bodies are parsed into responseModel,
 * while being offline, transport failures and parse failures end in onFallback. Pending calls are
 * held in one CompositeDisposable that dispose() clears.
 */
package apiclient

import android.content.Context
import android.widget.Toast
import com.google.gson.Gson
import com.google.gson.JsonObject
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

class JsonApiHelper(val context: Context) {

    /**
     * Created on first use and shared by every call from this helper.
     */
    private val apiService: APIInterface by lazy { ServiceFactory.createApiService(context) }

    private var loader: LoaderDialog? = null
    private val disposables = CompositeDisposable()

    /**
     * Both flags default to true, so a caller that passes only the first five arguments gets a
     * loader, plus the maintenance message on a 503.
     */
    fun postJson(
        url: String,
        jObject: JsonObject,
        responseModel: Class<*>,
        apiResponseListener: ApiResponseListener,
        requestCode: Int,
        showLoader: Boolean = true, // Default value for loader
        showMaintenanceMessage: Boolean = true // Default value for maintenance message
    ){

            if (NetworkUtils.isNetworkAvailable(context)) {
                if (showLoader) {
                    showLoader()
                }

                // Only the client id is added, on every URL, and no secret; the caller's
                // JsonObject is changed in place.
                jObject.addProperty(ApiConstants.getClientIdKey(), PrefUtils.getValue(context, "client_id"))
                // The whole object is logged, client id included, because nothing is filtered
                // here.
                logRequestMap(url, jObject)

                disposables.add(
                    apiService.postJson(url, jObject).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(
                        Consumer { r ->

                            if (showLoader) hideLoader()

                            // A 204 is not treated on its own here, so every successful response
                            // has its body read and parsed.
                            if (r.isSuccessful) {
                                val rawResult = r.body()!!.string()
                                logRawResponse(rawResult, r.code(), url)

                                // A parse failure is logged, and the listener falls back.
                                try {
                                    val obj = Gson().fromJson(rawResult, responseModel)
                                    apiResponseListener.onSuccess(requestCode, obj)
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                    logErrorResponse(e.message)
                                    apiResponseListener.onFallback(requestCode)
                                }
                            } else {
                                // This check does not return, so the switch below still runs: a
                                // 400 for this URL calls onFallback and then onError.
                                if (url=="pellevia-events/exist"){
                                    apiResponseListener.onFallback(requestCode)
                                }
                                val rawResult = r.errorBody()!!.string()
                                logRawResponse(rawResult, r.code(), url)

                                // Codes other than these four are only logged, and 401, 500 and
                                // 503 also leave the listener uncalled.
                                when (r.code()) {
                                    400 -> {
                                        val obj = Gson().fromJson(rawResult, responseModel)
                                        apiResponseListener.onError(requestCode, obj)
                                    }

                                    401 -> {
                                        AppUtils.log("messagesss 401 :",url)

                                    }

                                    500 -> {
                                        Toast.makeText(context, "Try again later,", Toast.LENGTH_LONG).show()
                                    }
                                    503 -> {

                                        // Passing showMaintenanceMessage = false silences the 503
                                        // message; in both cases the listener is not called.
                                        if (showMaintenanceMessage) {
                                            AppUtils.showMessage(context, "Server Under Maintenance")
                                        }
                                    }
                                }
                            }
                        },
                        Consumer { e ->
                            if (showLoader) hideLoader()
                            // Transport failures are logged, and the listener falls back, as
                            // when offline.
                            e.printStackTrace()
                            AppUtils.log("JSON response error", e.toString())
                            apiResponseListener.onFallback(requestCode)
                        }
                    ))
            }else {
                showOfflineMessage()
                // When offline, no loader is shown and no client id is added, and onFallback is
                // called at once.
                apiResponseListener.onFallback(requestCode)

            }



    }


    fun dispose() {
        // clear() cancels running calls but leaves the container open, so later postJson calls
        // still work.
        disposables.clear()
    }

    /**
     * Show loader dialog
     */
    private fun showLoader() {
        // A new dialog is made per call, after the previous one is dismissed, and only the latest
        // one is kept for hideLoader.
        hideLoader()
        // The dialog is given an empty string, where the form helper passes the request URL.
        loader = LoaderDialog(context, "")
        loader!!.show()
    }

    /**
     * Hide loader dialog
     */
    private fun hideLoader() {
        loader?.dismiss()
    }

    /**
     * Log request data
     * @param url the request URL
     * @param jObject the request JSON object
     */
    private fun logRequestMap(url: String, jObject: JsonObject) {
        AppUtils.log("JSON api $url ", "Hasmap-> $jObject")
    }

    /**
     * Log error response
     * @param message the error message
     */
    private fun logErrorResponse(message: String?) {
        AppUtils.log("JSON Api Response GsonConverter error message", message.toString())
    }

    /**
     * Log raw JSON response
     * @param json the raw JSON string
     * @param code the HTTP response code
     * @param url the request URL
     */
    private fun logRawResponse(json: String, code: Int, url: String) {
        AppUtils.log("JSON raw_result for $url", " Response code-> $code , Json-> $json")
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
