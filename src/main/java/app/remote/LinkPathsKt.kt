/*
 * Walks a chain of named links down to leaf collections, paging each level and flattening the
 * transformed leaf entries into one list.
 */
package app.remote

import app.api.EntityApi
import app.destination.cloud.collectPages
import app.destination.cloud.executeForBody
import app.sync.Page
import java.net.URI

/**
 * Follows the links named in [linkKeyPathList] from [resourceLink] down to the leaf collections and returns
 * their entries mapped by [transform].
 */
public fun <E, T> collectByLinkPath(
    browsingApi: EntityApi,
    resourceLink: URI,
    params: RetrievalParameters,
    linkKeyPathList: List<String>,
    leafCollectionRetriever: (URI) -> Page<out E>,
    transform: (E, URI) -> T,
): List<T> =
    if (linkKeyPathList.isEmpty()) {
        // No keys left: resourceLink is a leaf collection, and each entry gets that link as its
        // parent URL.
        collectPages(resourceLink, leafCollectionRetriever).map { transform(it, resourceLink) }
    } else {
        val linkKey = linkKeyPathList.first()
        val nextLinkKeyList = linkKeyPathList.subList(1, linkKeyPathList.size)
        // For keys [a, b], each bare resource's a link, resolved against resourceLink, is recursed
        // into with [b].
        collectPages(resourceLink) { browsingApi.getBareResources(it.toString(), params.showDeleted).executeForBody() }
            .flatMap { collectByLinkPath(browsingApi, resourceLink.resolve(it.get(linkKey)), params, nextLinkKeyList, leafCollectionRetriever, transform) }
    }
