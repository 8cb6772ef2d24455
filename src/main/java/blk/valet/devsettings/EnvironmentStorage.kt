/*
 * Persists the chosen Environment in the shared developer preferences under ENVIRONMENT_KEY.
 */
package blk.valet.devsettings

import blk.valet.network.Environment

class EnvironmentStorage : DeveloperSettingsStorage<Environment> {

    /**
     * With nothing stored, LIVE's env string is read. A null result becomes an empty string before
     * Environment.byName.
     */
    override fun load(): Environment =
            Environment.byName(prefs.getString(ENVIRONMENT_KEY, Environment.LIVE.env) ?: "")

    override fun store(storeItem: Environment) {
        prefs.edit().putString(ENVIRONMENT_KEY, storeItem.env).apply()
    }

    override fun delete() {
        prefs.edit().remove(ENVIRONMENT_KEY).apply()
    }
}
