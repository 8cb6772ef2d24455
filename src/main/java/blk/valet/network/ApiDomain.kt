package blk.valet.network

class ApiDomain(
    environment: Environment = Environment.LIVE,
    branch: Branch? = null
) : AbstractDomain(environment, branch) {
    /**
     * A null branch ignores the environment; otherwise both name the QA host.
     */
    override val domain: String =
        if (branch == null) {
            // The setting points production at another host, such as the stand-in in stubs/.
            System.getProperty("valet.api.url") ?: "https://api.valet-host.example/"
        } else {
            "https://api-${branch.name}-${environment.env}.qa-host.example/"
        }
}
