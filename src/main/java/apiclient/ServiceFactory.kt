package apiclient

import af.c0_2
import android.content.Context
import `in`.pellevia.pellevia_flutter.retrofitHelper.APIInterface
import java.util.concurrent.TimeUnit
import rf.s_2

class ServiceFactory {
    companion object {
        /**
         * Builds a new client and service on every call, with the base URL read from ApiConfig.
         * Each helper keeps its own through a lazy property.
         */
        fun createApiService(context: Context): APIInterface {


            // Create OkHttpClient
            val okHttpClient = c0_2.b_2()
                .b(300, TimeUnit.SECONDS)
                .c(300, TimeUnit.SECONDS)
                .d(300, TimeUnit.SECONDS)
                .a()

            // Build Retrofit instance
            val retrofit = s_2.b_2()
                .d(ib.ApiConfig.getBaseUrl())
                .a(sf.h_2.d())
                .b(tf.a_2.f())
                .g(okHttpClient)
                .e()

            // Create and return the APIInterface service
            return retrofit.b(APIInterface::class.java)


        }
    }
}
