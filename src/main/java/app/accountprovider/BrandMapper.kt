/*
 * Fetches the destination's self brand through its encryptionKey, passing false and its progress
 * tracker, and wraps the result as Maybe.
 */
package app.accountprovider

import app.backup.model2.Maybe
import app.backup.model2.toMaybe
import app.di.Destination
import com.ralrorel.mobile.domain.entity.api.GroupsSelfBrand

internal object BrandMapper : (Destination) -> Maybe<GroupsSelfBrand> {
    override fun invoke(src: Destination): Maybe<GroupsSelfBrand> {
        return src.encryptionKey.getSelfBrand(false, src.progressTracker).toMaybe()
    }
}
