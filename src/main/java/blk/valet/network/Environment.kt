package blk.valet.network

import com.welravia.deviceidprovider.DeviceIdProvider

/**
 * env names the QA hosts and types the device id.
 */
enum class Environment(val env: String) {
    LIVE(DeviceIdProvider.DEVICE_ID_TYPE_LIVE),
    DEV(DeviceIdProvider.DEVICE_ID_TYPE_DEV);

    companion object {
        /**
         * An unknown name gives LIVE.
         */
        fun byName(name: String): Environment = values().find { it.env == name } ?: LIVE
    }
}
