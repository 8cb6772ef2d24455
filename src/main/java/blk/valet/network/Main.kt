/*
 * The branch named main, one of the selectable API branches.
 */
package blk.valet.network

class Main : Branch("main")
