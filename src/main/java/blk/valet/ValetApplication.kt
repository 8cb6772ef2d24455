/*
 * Starts dependency injection and the network client when the process starts, and keeps the
 * application reachable for code that has no Context of its own. onCreate must run before
 * context() or logout() is called, since instance is a lateinit field.
 */
package blk.valet

import android.app.Application
import android.content.Context
import blk.valet.core.model.StoreManager
import blk.valet.core.utils.createLogoutIntent
import blk.valet.devsettings.DeveloperSettings
import blk.valet.model.Repository
import blk.valet.network.Client
import blk.valet.network.di.networkToolsModule
import com.welravia.authorization.di.oauthModule
import org.koin.core.context.startKoin
import org.koin.dsl.module

class ValetApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        // Assigned before anything else, so context() works for all the code started below.
        instance = this
        startKoin {
            // The Context binding lets injected classes get the application.
            modules(oauthModule, networkToolsModule, module { single<Context> { this@ValetApplication } })
        }
        // The developer-settings choice holds across starts.
        Client.initialize(DeveloperSettings.environmentStorage.load(), DeveloperSettings.branchStorage.load())
    }

    companion object {
        /**
         * Reading this before onCreate throws, as with any unset lateinit.
         */
        private lateinit var instance: ValetApplication

        fun context(): Context = instance.applicationContext

        /**
         * Ends the session: tokens and stored credentials are gone, syncing stops and the login
         * screen opens.
         */
        fun logout() {
            Client.logout()
            StoreManager.usernameStore.delete()
            StoreManager.passwordStore.delete()
            Repository.cancelSyncTimer()
            context().startActivity(createLogoutIntent())
        }
    }
}
