/*
 * Resolves and caches two URIs for a storage backend: the content URL of the selected storage and
 * the archives URL beneath it. getArchivesUrl first gets the content URL from getWrmUrl, then
 * fetches the storage contents from it, reports a collector event, follows the version-2 root link
 * to the archives link, and registers body masks on ArchiveProvider interceptors. Both getters are
 * synchronized on the instance and store their result in a field only on success, so a failed
 * resolution is retried on the next call.
 */
package storage

import app.api.EntityApi
import app.auth.AuthSession
import app.auth.PasswordAuthSession
import app.backup.model2.withTrailingSlash
import app.destination.cloud.executeForBody
import app.di.DestinationType
import app.network.ArchiveProvider
import app.network.PathKey
import app.network.RequestMatcher
import app.statusreporter.PlatformResolver
import com.ralrorel.mobile.domain.exception.ApiVersionNotFoundException
import com.ralrorel.mobile.domain.exception.MissingPlatformUrlException
import com.ralrorel.mobile.domain.exception.StorageNotFoundException
import collector.DataCollector
import collector.DataCollectorEvent
import java.net.URI
import okhttp3.OkHttpClient as z_2

class StorageArchiveResolver(
	private val destinationItemId: String,
	private val destinationItemType: DestinationType,
	private val authorization: AuthSession,
	private val platformResolver: PlatformResolver,
	private val okHttpClient: z_2,
	private val browserApi: EntityApi,
	private val dataCollector: DataCollector
) {
	private var wrmUrl: URI? = null
	private var archivesUrl: URI? = null

	@Synchronized
	fun getArchivesUrl(): URI {
		val url = archivesUrl
		if (url != null) {
			return url
		}

		val wrmUrl = getWrmUrl()
		val storageContents = browserApi.getStorageContents(wrmUrl.toString()).executeForBody()
		dataCollector.collect(
			DataCollectorEvent(
				destinationId = destinationItemId,
				destinationType = destinationItemType,
				serverVersion = storageContents.version?.server,
				welroLixUrl = wrmUrl
			)
		)

		// Takes the first version-2 entry and its first link named "root"; if either is missing,
		// ApiVersionNotFoundException(2) is thrown.
		val archivesHref = storageContents.versions
			.firstOrNull { it.version == 2 }
			?.links
			?.firstOrNull { it.name == "root" }
			?.href
			?: throw ApiVersionNotFoundException(2)

		val archivesUrl = wrmUrl.resolve(archivesHref).resolve(storageContents.links.archives)

		// Register the "encryption" and "password" fields of POST requests to the archives URL
		// with every logging interceptor of the client.
		val redactor = PathKey(setOf(listOf("encryption", "password")))
		okHttpClient.interceptors
			.filterIsInstance<ArchiveProvider>()
			.forEach { interceptor ->
				interceptor.matcher.addRequestBodyMask(RequestMatcher(archivesUrl.rawPath, "POST"), redactor)
			}


		// Cached only after masks are registered, so an exception above leaves the field null.
		this.archivesUrl = archivesUrl


		return archivesUrl
	}

	@Synchronized
	fun getWrmUrl(): URI {
		return wrmUrl ?: run {
			val (self, storagesCollection) = try {
				Pair(platformResolver.getGroupsSelf(reset = false), platformResolver.getDataStorages())
			} catch (ex: MissingPlatformUrlException) {
				// A stored password is moved into the secret and cleared, then both lookups run
				// once more; a second failure propagates.
				if (authorization is PasswordAuthSession) {
					val passwordPair = authorization.loadPassword() ?: throw ex

					authorization.saveSecret(passwordPair.first, passwordPair.second)
					authorization.clearPassword()

					Pair(
						platformResolver.getGroupsSelf(reset = false),
						platformResolver.getDataStorages()
					)
				} else {
					throw ex
				}
			}
			val defaultStorageId = self.storage?.id
			val defaultStorage = defaultStorageId?.let { defaultStorageId ->
				storagesCollection.items.firstOrNull { it.id?.toInt() == defaultStorageId.toInt() }
			}

			// Falls back to the first listed storage; an empty list throws with the default id,
			// which may be null.
			val selectedStorage = (defaultStorage ?: storagesCollection.items.firstOrNull())
				?: throw StorageNotFoundException(defaultStorageId)

			// The trailing slash makes the later resolve calls append to this path instead of
			// replacing its last segment.
			val wrmUrl = URI.create(selectedStorage.contentMobileUrl.withTrailingSlash())
			this.wrmUrl = wrmUrl
			return@run wrmUrl
		}
	}
}
