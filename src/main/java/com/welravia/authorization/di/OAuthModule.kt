/*
 * Registers the Koin definitions for the login and API networking stack. Inside the OAUTH_SCOPE
 * scope, each service definition takes its base URL (and, for the API, a logging interceptor) as
 * parameters and forwards them to a named Retrofit definition that builds the client. Both
 * Retrofits convert JSON with the single Gson below and route calls through RxCallAdapterFactory
 * with OAuthError as the error type. Only the API client gets an OkHttp authenticator, which
 * re-sends unauthorized requests with the main user's token from the OAuthManager singleton.
 */
package com.welravia.authorization.di

import com.welravia.authorization.LoginManager
import com.welravia.authorization.RxCallAdapterFactory
import com.welravia.authorization.multilogin.BLAuthApiService
import com.welravia.authorization.oauth.HEADER_AUTHORIZATION
import com.welravia.authorization.oauth.BLAuthService
import com.welravia.authorization.oauth.MultiAuthTokenBag
import com.welravia.authorization.oauth.MultiAuthTokenBagTypeAdapter
import com.welravia.authorization.oauth.OAuthError
import com.welravia.authorization.oauth.OAuthManager
import com.welravia.authorization.oauth.OAuthToken
import com.welravia.authorization.oauth.OAuthTokenTypeAdapter
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import okhttp3.Authenticator
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.Route
import org.koin.core.parameter.parametersOf
import org.koin.core.qualifier.named
import org.koin.dsl.module
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

const val OAUTH_SCOPE = "oauth_scope"

const val OAUTH_RETROFIT = "oauth_retrofit"
const val API_RETROFIT = "api_retrofit"

val oauthModule = module {
    scope(named(OAUTH_SCOPE)) {
        // Because this is scoped, the first resolution in a scope instance fixes the base URL, and
        // later parameters given to that same scope instance don't rebuild the service.
        scoped { (oauthBaseUrl: String) ->
            get<Retrofit>(named(OAUTH_RETROFIT)) { parametersOf(oauthBaseUrl) }
                .create(BLAuthService::class.java)
        }

        // No client is set here, so OAuth calls use Retrofit's default OkHttp client, without the
        // logging interceptor or the authenticator.
        scoped(named(OAUTH_RETROFIT)) { (oauthBaseUrl: String) ->

            Retrofit.Builder()
                .baseUrl(oauthBaseUrl)
                .addConverterFactory(GsonConverterFactory.create(get()))
                .addCallAdapterFactory(RxCallAdapterFactory.getCallAdapterFactory(OAuthError::class.java))
                .build()
        }

        scoped { (apiBaseUrl: String, logging: Interceptor) ->
            get<Retrofit>(named(API_RETROFIT)) { parametersOf(apiBaseUrl, logging) }
                .create(BLAuthApiService::class.java)
        }

        scoped(named(API_RETROFIT)) { (apiBaseUrl: String, logging: Interceptor) ->
            val gson = get<Gson>()
            // Resolved once while the client is built, so the authenticator below keeps using this
            // OAuthManager singleton.
            val oAuthManager = get<OAuthManager>()
            val okHttpClient = OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .addInterceptor(logging)
                // Retries an unauthorized request with the main user's token, when one can be obtained
                .authenticator(object : Authenticator {
                    // OkHttp calls this after a 401 response and sends the returned request in
                    // place of the failed one.
                    override fun authenticate(route: Route?, response: Response): Request? {
                        val request = response.request().newBuilder()

                        // If no token came back, null gives up and hands the 401 to the caller.
                        val mainAccessToken = oAuthManager.authenticateMainUser() ?: return null
                        // header() replaces any Authorization value the failed request carried
                        // rather than adding a second one.
                        request.header(HEADER_AUTHORIZATION, mainAccessToken.authorizationHeader)

                        return request.build()
                    }
                })
                .build()

            Retrofit.Builder()
                .baseUrl(apiBaseUrl)
                .client(okHttpClient)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .addCallAdapterFactory(RxCallAdapterFactory.getCallAdapterFactory(OAuthError::class.java))
                .build()
        }
    }

    // Both Retrofit converters share this Gson, so token types are read and written through the
    // custom adapters.
    single {
        GsonBuilder()
            .registerTypeAdapter(MultiAuthTokenBag::class.java, MultiAuthTokenBagTypeAdapter())
            .registerTypeAdapter(OAuthToken::class.java, OAuthTokenTypeAdapter())
            .create()
    }

    single { OAuthManager(get<LoginManager>()) }
}
