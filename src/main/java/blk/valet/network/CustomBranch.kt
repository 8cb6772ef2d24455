/*
 * Branch.byName returns this for any name besides "prelive" and "main".
 */
package blk.valet.network

class CustomBranch(branch: String) : Branch(branch)
