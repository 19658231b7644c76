/*
 * Retrofit declarations of two POST calls to a URL given per call: one sends the map as form
 * fields, the other sends a JSON object as the body, and each yields the raw response.
 */
package `in`.pellevia.pellevia_flutter.retrofitHelper

import com.google.gson.JsonObject
import io.reactivex.rxjava3.core.Observable
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST
import retrofit2.http.Url

interface APIInterface {

    @FormUrlEncoded
    @POST
    fun postRequest(@Url url: String, @FieldMap hmap: HashMap<String, String>): Observable<Response<ResponseBody>>

    @POST
    fun postJson(@Url url: String, @Body jObject: JsonObject): Observable<Response<ResponseBody>>
}
