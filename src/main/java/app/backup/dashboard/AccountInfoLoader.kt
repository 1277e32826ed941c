/*
 * Loads account quota, user and shared-folder details for one destination and caches the result.
 * requestAccountInfo starts a background load only for CLOUD destinations, only when nothing is
 * cached and no load is marked as running. It runs loadAccountInfo on the io scheduler and hands
 * the result to the optional consumer on the main thread. loadAccountInfo stores its result under
 * the write lock and pushes it to the emitter that observeAccountInfo registered. invalidate
 * clears the cache and raises flags so the next account load and the next getSelfBrand call both
 * ask the resolver to refresh.
 */
package app.backup.dashboard

import android.annotation.SuppressLint
import app.di.DestinationRepository
import app.di.DestinationType
import logging.Logger2
import app.model.AccountInfo
import app.model.Quota
import app.statusreporter.AccountInfoResolver
import com.ralrorel.mobile.domain.entity.api.GroupsSelfBrand
import io.reactivex.schedulers.Schedulers
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.FlowableEmitter
import io.reactivex.Single as t_2
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import java.util.concurrent.atomic.AtomicReference
import java.util.concurrent.locks.ReentrantReadWriteLock

class AccountInfoLoader(private val destinationType: DestinationType, private val destinationItemId: String, private val destinationManager: DestinationRepository) {
    private val lock = ReentrantReadWriteLock()

    private val readLock = lock.readLock()
    private val writeLock = lock.writeLock()
    /**
     * Holds a single emitter; each new subscription to observeAccountInfo's Flowable replaces the
     * previous one, so only the latest subscriber receives later loads.
     */
    private val emitter = AtomicReference<FlowableEmitter<AccountInfo>>()

    @Volatile
    private var cachedInfo: AccountInfo? = null
    private var loading = false
    private var refreshPending = false
    private var stale = false

    private var refreshRequested = false

    /**
     * Runs synchronously on the calling thread. The user is always fetched without refresh; only
     * quotas and folder info follow the flag.
     */
    fun loadAccountInfo(refresh: Boolean, accountInfoResolver: AccountInfoResolver): AccountInfo {
        val quotas = accountInfoResolver.getQuotas(
                arrayOf(Quota.STORAGE_UNIT, Quota.MOBILES_UNIT),
                refresh
        )

        val self = accountInfoResolver.getUser(false)
        val sharedRootFolder = destinationManager.getDestinationById(destinationItemId).path
        val destinationId = destinationManager.getDestinationById(destinationItemId).id.substring(33)
        val rootFolderId = sharedRootFolder.substring(33)
        Logger2.log("MIGRATION FIXME Getting account info, $destinationId->$rootFolderId")
        val av = self.login
        val ai = AccountInfo(av,
                quotas[Quota.STORAGE_UNIT],
                quotas[Quota.MOBILES_UNIT],
                accountInfoResolver.getFolderInfo(sharedRootFolder, refresh))

        writeLock.lock()
        try {
            cachedInfo = ai
        } finally {
            writeLock.unlock()
        }

        // Pushed after the lock is released; nothing is emitted when no one has subscribed yet.
        emitter.get()?.onNext(ai)
        return ai
    }

    @SuppressLint("CheckResult")
    fun requestAccountInfo(refresh: Boolean, accountInfoResolver: AccountInfoResolver, dataConsumer: Consumer<AccountInfo>?): AccountInfo? {
        if (refresh) {
            invalidate()
        }

        writeLock.lock()
        try {
            if (cachedInfo == null && !loading && destinationType == DestinationType.CLOUD) {
                loading = true
                // A refresh left pending by invalidate is consumed here, so invalidate followed by
                // requestAccountInfo(false, ...) still loads with refresh true.
                val shouldRefresh = refresh || refreshPending
                refreshPending = false
                t_2.fromCallable {
                    loadAccountInfo(shouldRefresh, accountInfoResolver)
                }.subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                                Consumer {
                                    if (null != dataConsumer) {
                                        // The consumer receives whatever cachedInfo holds when the
                                        // main thread runs this, not the value the callable
                                        // returned.
                                        val ci = cachedInfo
                                        dataConsumer.accept(ci)
                                    }
                                },

                                Consumer {
                                    loading = false
                                    Logger2.error(it)
                                }
                        )
            }
            // Returns the existing cache, or null while a load is still in flight, because the
            // load completes asynchronously.
            return cachedInfo
        } finally {
            writeLock.unlock()
        }
    }

    fun getSelfBrand(refresh: Boolean, accountInfoResolver: AccountInfoResolver): GroupsSelfBrand {
        // The flag set by invalidate is consumed by the first call, whether or not the caller
        // asked for a refresh.
        val shouldRefresh = refresh || refreshRequested
        refreshRequested = false
        return accountInfoResolver.getSelfBrand(shouldRefresh)
    }

    fun invalidate() {
        writeLock.lock()
        try {
            cachedInfo = null
            loading = false
            refreshPending = true
            stale = true
            refreshRequested = true
        } finally {
            writeLock.unlock()
        }
    }

    fun observeAccountInfo(accountInfoResolver: AccountInfoResolver): Flowable<AccountInfo> {
        requestAccountInfo(refresh = false, accountInfoResolver, null)
        // The cached value is not replayed; subscribers see only loads that finish after
        // subscription, and LATEST keeps just the newest unconsumed value.
        return Flowable.create({ emitter ->
            this.emitter.set(emitter)
        }, BackpressureStrategy.LATEST)
    }
}
