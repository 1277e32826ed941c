/*
 * Pairs the contacts and groups collection URIs of one account root.
 */
package app.backup2

import java.net.URI

internal data class ContactAccountLinks(val contacts: URI, val groups: URI)
