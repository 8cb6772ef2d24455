package blk.valet.view.adapters

/**
 * Status codes are plain Ints, so each of the three values must stay distinct.
 */
const val STATUS_ACCEPT_PENDING = 1

const val STATUS_ACCEPTED = 2

const val STATUS_CLOSED = 3
