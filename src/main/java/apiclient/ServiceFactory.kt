/*
 * Builds the Retrofit implementation of APIInterface that both request helpers use. Each call
 * creates a new OkHttpClient with 300-second connect, read and write timeouts, and a Retrofit
 * instance on the configured base URL.
 */
package apiclient

import android.content.Context
import `in`.pellevia.pellevia_flutter.retrofitHelper.APIInterface
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.adapter.rxjava3.RxJava3CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

class ServiceFactory {
    companion object {
        /**
         * The RxJava3 adapter lets interface methods return the reactive types the helpers
         * subscribe to. Nothing is cached, so every call builds a fresh client and service.
         */
        fun createApiService(context: Context): APIInterface {


            // Create OkHttpClient
            val okHttpClient = OkHttpClient.Builder()
                .connectTimeout(300, TimeUnit.SECONDS)
                .readTimeout(300, TimeUnit.SECONDS)
                .writeTimeout(300, TimeUnit.SECONDS)
                .build()

            // Build Retrofit instance
            val retrofit = Retrofit.Builder()
                .baseUrl(ib.ApiConfig.getBaseUrl())
                .addCallAdapterFactory(RxJava3CallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .client(okHttpClient)
                .build()

            // Create and return the APIInterface service
            return retrofit.create(APIInterface::class.java)


        }
    }
}
