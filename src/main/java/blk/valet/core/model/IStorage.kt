/*
 * A single persisted value of type T, which loads as null when absent.
 */
package blk.valet.core.model

interface IStorage<T> {
    fun load(): T?
    fun store(storeItem: T)
    fun delete()
}
