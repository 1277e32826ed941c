/*
 * Item source for computers, with listing, nullable lookup by id, rename, unregister and refresh.
 */
package app.backup.model3

interface MachineRepository: ItemSource {
    fun rename(newName: String)

    fun listComputers(refresh: Boolean): List<Computer>

    fun unregister(sourceId: String)

    fun getComputer(id: String, refresh: Boolean): Computer?

    fun refresh()
}
