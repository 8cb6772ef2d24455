/*
 * The branch named prelive, one of the selectable API branches.
 */
package blk.valet.network

class Prelive : Branch("prelive")
