package blk.valet.model

/**
 * The value is in milliseconds: 1000 * 20 = 20000.
 */
private const val SYNC_INTERVAL = (1000 * 20).toLong() // 20 seconds
/**
 * The backslash stops Kotlin from reading $expand as a string template.
 */
private const val EXPAND = "Status,Vehicle(\$expand=Tag,State),RequestUser,RequestUnit,Property"
private const val FILTER = "StatusId eq 1 or StatusId eq 2"
private const val ORDER_BY = "RequestDate desc, CreateDate desc"
