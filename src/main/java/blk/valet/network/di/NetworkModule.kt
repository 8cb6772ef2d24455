/*
 * Registers a single shared LoginManager and a single shared ExceptionHandler implementation as
 * Koin singletons.
 */
package blk.valet.network.di

import blk.valet.network.ExceptionHandlerImpl
import blk.valet.network.LoginManagerImpl
import com.welravia.authorization.ExceptionHandler
import com.welravia.authorization.LoginManager
import org.koin.dsl.module

val networkToolsModule = module {
    single<LoginManager> { LoginManagerImpl() }
    single<ExceptionHandler> { ExceptionHandlerImpl() }
}
