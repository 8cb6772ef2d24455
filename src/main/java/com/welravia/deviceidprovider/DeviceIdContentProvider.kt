/*
 * Names the cursor columns that carry a device ID and its type.
 */
package com.welravia.deviceidprovider

const val DEVICE_ID_COLUMN = "deviceId"
const val DEVICE_ID_TYPE_COLUMN = "type"
