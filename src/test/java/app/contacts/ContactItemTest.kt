package app.contacts

import app.backup.model3.Contact
import app.backup.model3.ItemId
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.net.URI

/** Job F3: contacts of the same name are shown as one row holding all their numbers and photos. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], application = android.app.Application::class)
class ContactItemTest {

    private data class Id(val value: String) : ItemId

    private fun contact(id: String, numbers: List<String>, avatar: String? = null) = object : Contact {
        override val itemId: ItemId = Id(id)
        override val emails = numbers
        override val displayName = "Ann Lee"
        override val phone: String? = null
        override val title: String? = null
        override val avatarUri = avatar?.let { URI(it) }
    }

    @Test
    fun aGroupedContactAddsOnlyNumbersTheRowLacksAndListsInnerPhotosFirst() {
        val row = ContactItem(contact("1", listOf("+1 555 0100"), "https://cloud.example/a.jpg"))
        row.addInnerItem(ContactItem(contact("2", listOf("+15550100", "+1 555 0199"), "https://cloud.example/b.jpg")))

        assertEquals(listOf("+1 555 0100", "+1 555 0199"), row.phoneNumbers)
        assertEquals(
            listOf(URI("https://cloud.example/b.jpg"), URI("https://cloud.example/a.jpg")),
            row.collectUris(false)
        )
        assertEquals(listOf(Id("2"), Id("1")), row.allContacts)
    }
}
