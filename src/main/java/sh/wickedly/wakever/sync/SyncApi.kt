/*
 * Suspend calls for fetching changes after a Long cursor and pushing items for one device.
 */
package sh.wickedly.wakever.sync

interface SyncApi {
    suspend fun changes(since: Long, limit: Int = 500): ChangesResponse
    suspend fun push(deviceId: String, items: List<PushItem>): List<PushResult>
}
