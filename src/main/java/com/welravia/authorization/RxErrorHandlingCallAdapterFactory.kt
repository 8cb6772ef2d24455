/*
 * Plugs into Retrofit so that each call adapted by RxJava 2's factory has its error mapped to a
 * RetrofitException. Every mapped error goes to the injected ExceptionHandler, and server and
 * unexpected failures are also reported for tracking. get delegates to the wrapped factory and
 * wraps the adapter it returns. adapt replaces the Single's error, so subscribers see the mapped
 * exception instead of the raw one.
 */
package com.welravia.authorization

import android.util.Log
import com.welravia.core.network.RetrofitException
import io.reactivex.Single
import okhttp3.Request
import org.koin.core.KoinComponent
import org.koin.core.inject
import retrofit2.Call
import retrofit2.CallAdapter
import retrofit2.HttpException
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import java.io.IOException
import java.lang.reflect.Type

/**
 * Wraps RxJava 2's call adapter so that every failed call becomes a RetrofitException, with an
 * HTTP error body read as errorType for its cause.
 */
class RxErrorHandlingCallAdapterFactory<T : LocalizedThrowable>(
    private val errorType: Class<T>
) : CallAdapter.Factory(), KoinComponent {

    private val original = RxJava2CallAdapterFactory.create()
    private val exceptionHandler: ExceptionHandler by inject()

    @Suppress("UNCHECKED_CAST")
    override fun get(returnType: Type, annotations: Array<Annotation>, retrofit: Retrofit): CallAdapter<*, *>? {
        // Returns null when RxJava's factory can't handle the type, so Retrofit tries its next
        // factory.
        val wrapped = original.get(returnType, annotations, retrofit) as CallAdapter<Any, Any>? ?: return null
        return object : CallAdapter<Any, Any> {
            override fun responseType(): Type = wrapped.responseType()

            /**
             * Services must return Single, because the adapted value is cast to it.
             */
            override fun adapt(call: Call<Any>): Any =
                (wrapped.adapt(call) as Single<Any>).onErrorResumeNext { throwable: Throwable ->
                    Single.error(asRetrofitException(throwable, call.request(), retrofit))
                }
        }
    }

    private fun asRetrofitException(throwable: Throwable, request: Request, retrofit: Retrofit): RetrofitException {
        val exception = when (throwable) {
            is HttpException -> {
                // An unreadable error body gives a null error, and the exception still carries the
                // HTTP message and code.
                val error = try {
                    throwable.response()?.errorBody()?.let {
                        retrofit.responseBodyConverter<T>(errorType, arrayOf()).convert(it)
                    }
                } catch (e: Exception) {
                    null
                }
                RetrofitException.httpError(throwable.message(), error, throwable.code()).apply {
                    localizedDescription = error?.localizedDescription
                }
            }
            is IOException -> RetrofitException.networkError(throwable)
            else -> RetrofitException.unexpectedError(throwable)
        }
        // The handler sees every failure, whether or not it is reported.
        exceptionHandler.handleException(exception)
        // Server errors and unexpected ones are worth logging; the user's and the network's are not.
        if (exception.kind == RetrofitException.Kind.UNEXPECTED || (exception.errorCode ?: 0) >= 500) {
            // For example, a 503 is reported, while a 404 or a network error (whose null code
            // counts as 0) is not. An IOException while reporting is only logged, so the mapped
            // error is still returned.
            try {
                exceptionHandler.reportExceptionToTracking(request, exception.errorCode, exception)
            } catch (e: IOException) {
                Log.e(RxErrorHandlingCallAdapterFactory::class.java.simpleName, e.toString())
            }
        }
        return exception
    }
}
