/*
 * Declares saving a list of destination IP records and deleting the jobs stored for a destination
 * id.
 */
package app.backup

import app.backup.model.DestinationIpEntity

interface JobScheduleStore {
    fun deleteJobsFor(destinationItemId: String)
    fun saveJobs(items: List<DestinationIpEntity>)
}
