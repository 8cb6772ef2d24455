package blk.valet.model

import io.sentry.event.EventBuilder

/**
 * Lets a payload attach its own fields to a Sentry event.
 */
interface Reportable {
    fun report(eventBuilder: EventBuilder)
}
