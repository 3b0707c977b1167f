package com.galritro.apac.common.net

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/** Builds the Retrofit services of the REST back end. */
object TNNetworkServiceGenerator {

    /** Dates travel as ISO-8601 text. */
    internal val gson: Gson = GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX").create()

    /**
     * [baseUrl] must end with "/". The user's token goes in the Authorization header as a bearer
     * token and the device id in the X-Device-Id header, each only when given.
     */
    fun <S> createService(cls: Class<S>, baseUrl: String, userAuthToken: String? = null, deviceId: String? = null): S {
        // A new client per service: the token and device id are fixed when it is built, so a new
        // token needs a new service.
        val client = OkHttpClient.Builder()
            .addInterceptor { chain ->
                val request = chain.request().newBuilder()
                // header() replaces any Authorization header already on the request.
                userAuthToken?.let { request.header("Authorization", "Bearer $it") }
                deviceId?.let { request.header("X-Device-Id", it) }
                chain.proceed(request.build())
            }
            .build()
        // Retrofit rejects a base URL that does not end in "/".
        return Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(client)
            .addConverterFactory(GsonConverterFactory.create(gson))
            .build()
            .create(cls)
    }
}
