package app.archive2

import android.content.Context
import android.net.Uri
import app.backup.dashboard.BackupDashboard
import app.backup.model2.AppConfig
import app.backup.model2.DateFormatter
import app.backup.model2.logSingleAction
import app.di.Destination
import app.di.DestinationRepository
import app.di.DestinationType
import app.di.DestinationWithStats
import app.di.DiscoveryConfigFactory
import app.discovery.DiscoveryResult
import app.model.QrCode
import com.ralrorel.cyberb2c.R
import device.DeviceInfo
import logging.Logger2
import java.net.URL
import java.util.Locale
import java.util.UUID
import io.reactivex.Single as t_2

/**
 * Discovers or creates destination items based on the given parameters.
 * @param context Application context.
 * @param destinationManager destinations manager instance.
 * @param androidDevice current android device.
 */
class DestinationDiscovery(private val context: Context,
                           val destinationManager: DestinationRepository,
                           private val androidDevice: DeviceInfo) {

	/**
	 * Possible statuses of discovered destination item.
	 */
	enum class DiscoveryStatus {
		/**
		 * A new destination item was created.
		 */
		CREATED,

		/**
		 * An old unused destination item was found in a deactivated state.
		 */
		UNUSED,

		/**
		 * An old destination item was found in an active state.
		 */
		EXISTS
	}

	/**
	 * Creates new single destination item of specified type taking into account optional [qrCode] params.
	 * @param type type of a new destination item.
	 * @param url destination URL.
	 * @param qrCode optional qrCode object that is used to configure destination item.
	 * @param destinationItemsCache cached list of all destination items.
	 * @param checkCertificates whether certificates should be checked.
	 */
	private fun createDestinationItem(type: DestinationType, url: String, qrCode: QrCode?, destinationItemsCache: List<Destination>, checkCertificates: Boolean): Destination {
		// URL() throws MalformedURLException on an invalid url, so nothing is created in the
		// repository in that case.
		val destUrl = URL(url)
		val destinationId = UUID.randomUUID().toString()
		val deviceId = androidDevice.id
		val destinationItemParams = buildDestinationParams(type, qrCode, destinationItemsCache)
		// A UUID string is 36 characters long, so substring(33) keeps only its last 3 characters
		// for the log.
		Logger2.log(
			"MIGRATION FIXME " + "Creating destinationId " + destinationId.substring(33) + ", archiveId "
					+ deviceId.substring(33) + ", using the real deviceId"
		)
		return destinationManager.createDestination(
			destinationId,
			deviceId,
			type,
			destUrl.toString(),
			destinationItemParams,
			if (qrCode != null)
				// Build optional destination discovery config from qrCode params
				DiscoveryConfigFactory.fromQrCode(qrCode)
			else
				null,
			checkCertificates
		)
	}

	/**
	 * Every destination gets a "date" and a "name". CLOUD always uses the localized resource name.
	 * Other types use "<type>-<host>" from the QR code, or the first free "<type>-<n>" when there
	 * is no QR code.
	 */
	private fun buildDestinationParams(type: DestinationType, qrCode: QrCode?, destinationItemsCache: List<Destination>): Map<String, String> {
		val destinationItemParams = mutableMapOf<String, String>()
		destinationItemParams["date"] = DateFormatter.formatIsoTime(System.currentTimeMillis())
		when (type) {
			DestinationType.CLOUD -> {
				val res = context.getString(R.string.destination_type_cloud_name)
				destinationItemParams["name"] = res
			}
			else -> {
				if (qrCode != null) {
					val host = Uri.parse(qrCode.url).host
					val name = "$type-$host"
					destinationItemParams["name"] = name
				} else {
					destinationItemParams["name"] = generateUniqueName(type, destinationItemsCache)
				}
			}
		}
		return destinationItemParams
	}

	/**
	 * Counting starts at 1. If "LOCAL-1" and "LOCAL-2" exist in the cache, this returns "LOCAL-3".
	 * Locale.ROOT keeps the digits ASCII whatever the device locale is.
	 */
	private fun generateUniqueName(type: DestinationType, destinationItemsCache: List<Destination>): String {
		var i = 0
		var name: String
		do {
			++i
			name = String.format(Locale.ROOT, "%s-%d", type, i)
		} while (findDestinationByName(name, destinationItemsCache) != null)
		return name
	}

	private fun findDestinationByName(name: String, destinationItemsCache: List<Destination>): Destination? {
		for (destinationItem in destinationItemsCache) {
			if (name == destinationItem.name) {
				return destinationItem
			}
		}
		return null
	}

	/**
	 * Discovers local destination item for the origin of [qrCode].
	 * @param preferDiId optional ID of destination item to be used as default if it suits the origin of [qrCode].
	 * @param qrCode QR-Code object that should be used as a source for auto-configuration aka 'discovery'.
	 * @param result result of QR-Code local discovery procedure.
	 */
	private fun resolveLocalDestination(qrCode: QrCode,
	                            result: DiscoveryResult,
	                            preferDiId: String?): Destination {
		val destinations = destinationManager.getDestinationsByType(DestinationType.LOCAL)
		Logger2.log("Has local destinationItems:")
		run {
			var i = 0
			for (destinationItem in destinations) {
				Logger2.log(" $i: $destinationItem")
				i++
			}
		}

		// Suggested fields to be used for creating new destinationItem.
		val origin = qrCode.url
		val login = qrCode.username
		val fingerprint = qrCode.fingerprint
		Logger2.log(String.format("QrCode: origin=%s, login=%s", origin, login))

		// Getting inactivated destination items list.
		val inactivatedList = mutableListOf<Destination>()
		for (destinationItem in destinations) {
			val destinationItemLogin = destinationItem.taskScheduler.getFrom()
			// A destination with a null or empty scheduler login counts as inactivated.
			val isInactivated = destinationItemLogin.isNullOrEmpty()
			if (isInactivated) inactivatedList.add(destinationItem)
		}

		// Getting type of the resolution procedure for this local destination.
		val preferredDestinationItem: Destination? = destinations.find { destinationItem ->
			destinationItem.id == preferDiId
		}
		// A destination with a certificate matches on fingerprint alone. Without one, it must
		// match both login and origin. return@find inside run returns from the find predicate, not
		// from this method.
		val suggestedDestinationItem : Destination? = destinations.find { destinationItem ->
			val expectedFingerprint = destinationItem.taskScheduler.getDeviceInfo()?.fingerprint ?: run {
				return@find destinationItem.taskScheduler.getFrom() == login && destinationItem.taskScheduler.getOrigin() == origin
			}
			return@find expectedFingerprint == fingerprint
		}
		Logger2.log("preferredDestinationItem: $preferredDestinationItem")
		Logger2.log("suggestedDestinationItem: $suggestedDestinationItem")
		for (inactivatedDestinationItem in inactivatedList) {
			Logger2.log("inactivated: $inactivatedDestinationItem")
		}

		// Determine a destination item for the resolved type.
		val destinationItem = when {
			// A preferred destination item was provided and it suits the requested origin.
			preferredDestinationItem != null && suggestedDestinationItem == preferredDestinationItem -> {
				Logger2.log("Will used preferred DI: $preferredDestinationItem")
				val logged = preferredDestinationItem.encryptionKey.currentProcess.processState
				// An encryption key left in the ERROR state is reset so the reused destination can
				// proceed.
				if (logged == BackupDashboard.ProcessState.ERROR) {
					// When logged state is broken - reset it.
					preferredDestinationItem.encryptionKey.reset()
				}
				preferredDestinationItem
			}
			// There is no any suitable destination item for requested origin, new one was created.
			suggestedDestinationItem == null -> {
				Logger2.log("Will created a new DI")
				createDestinationItem(DestinationType.LOCAL, origin, qrCode, destinations, AppConfig.isEnabled)
			}
			// Old destination item for given origin exists.
			else -> {
				// Reuse the first one.
				Logger2.log("Will used existing DI: $suggestedDestinationItem")
				suggestedDestinationItem
			}
		}

		// The origin differs from the discovered one - updating.
		if(destinationItem.taskScheduler.getOrigin() != origin) {
			destinationItem.taskScheduler.setOrigin(origin)
		}

		(destinationItem as DestinationWithStats).backupStatistics.update(result)
		return destinationItem
	}

	/**
	 * Discovers cloud destination item for specified [serverUrl].
	 * @param preferDiId optional ID of destination item to be used as default if it suits the given [serverUrl].
	 * @param useExists whether to use existing destination item for the given [serverUrl].
	 * @param serverUrl server API URL.
	 */
	private fun resolveCloudDestination(useExists: Boolean,
	                            serverUrl: String,
	                            preferDiId: String?): Pair<DiscoveryStatus, Destination> {
		val destinations = destinationManager.getDestinationsByType(DestinationType.CLOUD)
		Logger2.log("Has cloud destinationItems:")
		run {
			var i = 0
			for (destinationItem in destinations) {
				Logger2.log(" $i: $destinationItem, checkCertificates=${destinationItem.taskScheduler.isEnabled()}")
				i++
			}
		}
		Logger2.log("Requested checkCertificates: ${AppConfig.isEnabled}")

		// Make lists of created and inactivated destination items.
		val inactivated = mutableListOf<Destination>()
		for (destinationItem in destinations) {
			val destinationItemLogin = destinationItem.taskScheduler.getFrom()
			val isInactivated = destinationItemLogin.isNullOrEmpty()
			// Only items with no login, the same origin and the same checkCertificates setting as
			// the app config count as inactivated.
			if (isInactivated
					&& destinationItem.origin == serverUrl
					&& destinationItem.taskScheduler.isEnabled() == AppConfig.isEnabled) {
				inactivated.add(destinationItem)
			}
		}
		val preferred = destinations.firstOrNull { destinationItem ->
			destinationItem.id == preferDiId
		}
		val created = mutableListOf<Destination>()
		// Logged-in items with the same origin and checkCertificates setting; inactivated ones are
		// excluded.
		for (destinationItem in (destinations - inactivated)) {
			if (destinationItem.origin == serverUrl
					&& destinationItem.taskScheduler.isEnabled() == AppConfig.isEnabled) {
				created.add(destinationItem)
			}
		}
		for (createdDestinationItem in created) {
			Logger2.log("created: $createdDestinationItem")
		}
		for (inactivatedFilteredDestinationItem in inactivated) {
			Logger2.log("inactivated: $inactivatedFilteredDestinationItem")
		}
		Logger2.log("preferred: $preferred")

		// Determine a proper destination item for the resolved type.
		var newDestinationItem: Destination?
		var status = DiscoveryStatus.EXISTS
		// Priority is: preferred by id (no origin or certificate check), then the first logged-in
		// match if useExists is set, then the first inactivated match (UNUSED), else a new item
		// (CREATED). The first two keep the status EXISTS.
		if (preferred != null) {
			// Use the preferred destination item (possibly old one).
			newDestinationItem = preferred
			Logger2.log("Will used preferred DI: $newDestinationItem")
			val logged = newDestinationItem.encryptionKey.currentProcess.processState
			if (logged == BackupDashboard.ProcessState.ERROR) {
				// When logged state is broken - reset it.
				newDestinationItem.encryptionKey.reset()
			}
		} else if (created.isNotEmpty() && useExists) {
			// Use the first created destination item.
			newDestinationItem = created[0]
			Logger2.log("Will used created DI: $newDestinationItem")
		} else if (inactivated.isNotEmpty()) {
			// Use the first inactivated filtered destination item.
			newDestinationItem = inactivated[0]
			Logger2.log("Will used inactivated DI: $newDestinationItem")
			status = DiscoveryStatus.UNUSED
		} else {
			// There are no destination items of the requested type or it should be created anyway.
			// Create a new destination item immediately.
			Logger2.log("Will created a new DI")
			status = DiscoveryStatus.CREATED
			newDestinationItem = createDestinationItem(DestinationType.CLOUD, serverUrl, null, destinations, AppConfig.isEnabled)
		}
		return Pair(status, newDestinationItem)
	}

	/**
	 * Same as [discoverCloud] but for local destinations configured via QR-Code.
	 */
	fun discoverLocal(preferDiId: String?,
		qrCode: QrCode,
		result: DiscoveryResult): t_2<Destination> {
		val obs = t_2.fromCallable { resolveLocalDestination(qrCode, result, preferDiId) }
		return obs.logSingleAction("discovery completion actions for $result")
	}

/**
	 * Discover destination item for specified [serverUrl].
	 * @param preferDiId optional ID of destination item to be used as default if it suits the given [serverUrl].
	 * @param useExists whether to use existing destination item for the given [serverUrl].
	 * @param serverUrl server API URL.
	 */
	fun discoverCloud(preferDiId: String?,
		useExists: Boolean,
		serverUrl: String = AppConfig.baseUrl): t_2<Pair<DiscoveryStatus, Destination>> {
		// serverUrl defaults to AppConfig.baseUrl when it is not given.
		return t_2.fromCallable { resolveCloudDestination(useExists, serverUrl, preferDiId) }
	}
}
