/*
 * Defines a machine key that wraps the machine's host id.
 */
package desktop.archive

data class MachineId(val machineId: String) : ResourceId2()
