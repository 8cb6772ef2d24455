/*
 * Holds the environment and optional branch from which subclasses compute their domain string.
 */
package blk.valet.network

abstract class AbstractDomain(
    val environment: Environment = Environment.LIVE,
    val branch: Branch? = null
) {
    abstract val domain: String
}
