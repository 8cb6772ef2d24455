/*
 * Declares the Retrofit endpoints for device registration and valet requests, and builds a client
 * for them. create wires an OkHttp client with timeouts and the given interceptor and
 * authenticator. It then builds a Retrofit instance that converts JSON with the shared gson and
 * returns calls as RxJava Single. Each endpoint except the next-link one also takes an optional
 * query map appended to the request.
 */
package blk.valet.network

import blk.valet.model.BLDeviceInfo
import blk.valet.model.BLDeviceRequestBody
import blk.valet.model.ValetRequest
import blk.valet.network.error.ApiError

import com.welravia.authorization.RxCallAdapterFactory
import com.google.gson.ExclusionStrategy
import com.google.gson.FieldAttributes
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.annotations.Expose

import io.reactivex.Single

import java.util.concurrent.TimeUnit

import okhttp3.Authenticator
import okhttp3.Interceptor
import okhttp3.OkHttpClient

import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.QueryMap
import retrofit2.http.Url

interface ApiService {

    @POST("Devices/v2/RegisterNewDevice")
    fun registerDevice(
        @Body device: BLDeviceRequestBody,
        @QueryMap options: Map<String, String> = emptyMap()
    ): Single<BLDeviceInfo>

    @GET("Valet/PropEmp/v1/Requests")
    fun getRequests(
        @QueryMap options: Map<String, String> = emptyMap()
    ): Single<ODataList<ValetRequest>>

    /**
     * For id 42 the path becomes Requests(42). Returning Response<Unit> leaves the status code to
     * the caller instead of parsing a body.
     */
    @PATCH("Valet/PropEmp/v1/Requests({key})")
    fun updateValetRequest(
        @Path("key") id: Int,
        @Body valetRequest: ValetRequest,
        @QueryMap options: Map<String, String> = emptyMap()
    ): Single<Response<Unit>>

    @GET
    fun getDataFromNextLink(@Url url: String): Single<ODataList<ValetRequest>>

    companion object Factory {
        // Built once on first use and shared by every service that create returns.
        val gson: Gson by lazy {
            // The Z pattern writes and reads the zone offset without a colon, such as +0100.
            GsonBuilder()
                .setDateFormat("yyyy'-'MM'-'dd'T'HH':'mm':'ssZ")
                .addSerializationExclusionStrategy(object : ExclusionStrategy {
                    override fun shouldSkipField(f: FieldAttributes?): Boolean {
                        // A field without @Expose yields null here and is kept. Only fields marked
                        // @Expose(serialize = false) are dropped from the output.
                        return f?.getAnnotation(Expose::class.java)?.serialize?.not() ?: false
                    }

                    override fun shouldSkipClass(clazz: Class<*>?): Boolean {
                        return false
                    }
                })
                .addDeserializationExclusionStrategy(object : ExclusionStrategy {
                    override fun shouldSkipField(f: FieldAttributes?): Boolean {
                        // The same rule applies when reading: only @Expose(deserialize = false)
                        // fields are ignored while parsing.
                        return f?.getAnnotation(Expose::class.java)?.deserialize?.not() ?: false
                    }

                    override fun shouldSkipClass(clazz: Class<*>?): Boolean {
                        return false
                    }
                }).create()
        }

        // Retrofit resolves the relative endpoint paths against baseUrl.
        fun create(
            baseUrl: String,
            apiInterceptor: Interceptor,
            authenticator: Authenticator
        ): ApiService {
            // The interceptor sees every call, while OkHttp consults the authenticator only when a
            // response demands credentials, such as a 401.
            val okHttpClient = OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .addInterceptor(apiInterceptor)
                .authenticator(authenticator)
                .build()
            val retrofit = Retrofit.Builder()
                .client(okHttpClient)
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .addCallAdapterFactory(
                    RxCallAdapterFactory.getCallAdapterFactory(ApiError::class.java)
                )
                .build()
            return retrofit.create(ApiService::class.java)
        }
    }
}
