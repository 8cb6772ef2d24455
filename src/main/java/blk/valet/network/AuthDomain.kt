package blk.valet.network

class AuthDomain(
    environment: Environment = Environment.LIVE,
    branch: Branch? = null
) : AbstractDomain(environment, branch) {
    override val domain: String =
        if (branch == null) {
            // The setting points production at another host, such as the stand-in in stubs/.
            System.getProperty("valet.auth.url") ?: "https://auth.valet-host.example/"
        } else {
            "https://auth-${branch.name}-${environment.env}.qa-host.example/"
        }
}
