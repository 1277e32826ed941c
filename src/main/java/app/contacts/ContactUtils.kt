/*
 * Maps contact account types to label string resources and derives the section letter and avatar
 * initials for a contact name.
 */
package app.contacts

import com.ralrorel.cyberb2c.R
import java.util.Arrays

object ContactUtils {
    private val ACCOUNT_TYPE_LABELS = Arrays.asList(
        "com.android.contacts.default", "vnd.sec.contacts.phone"
    )

    /**
     * Both phone account types share one label; insertion order is kept, and a repeated key in
     * putAll would replace the earlier entry.
     */
    private val DEFAULT_TYPES: Map<String, Int> = LinkedHashMap<String, Int>().apply {
        for (label in ACCOUNT_TYPE_LABELS) {
            put(label, R.string.fragment_contact_list_account_type_phone)
        }
        putAll(
            Arrays.asList(
                "com.google" to R.string.fragment_contact_list_account_type_google,
                "com.whatsapp" to R.string.fragment_contact_list_account_type_whatsapp,
                "org.telegram.messenger" to R.string.fragment_contact_list_account_type_telegram,
                "com.skype.raider" to R.string.fragment_contact_list_account_type_skype,
                "com.viber.voip" to R.string.fragment_contact_list_account_type_viber,
                "com.facebook.messenger" to R.string.fragment_contact_list_account_type_facebook
            )
        )
    }

    val accountTypeLabels: Map<String, Int>
        get() = DEFAULT_TYPES

    /**
     * Any name not starting with a letter falls into '#': "9Lives" gives '#', while "émile" gives
     * 'É'.
     */
    fun firstLetter(contactName: String?): Char {
        return if (contactName.isNullOrEmpty() || !Character.isLetter(contactName!![0])) {
            '#'
        } else {
            Character.toUpperCase(contactName[0])
        }
    }

    /**
     * Takes the first letter of each of the first two tokens, so "mary ann smith" gives "MA"; the
     * index test runs on the unfiltered split, so "ann  lee" (two spaces) has an empty second
     * token and gives only "A".
     */
    fun initials(str: String): String {
        return str.split(" ".toRegex()).dropLastWhile { it.isEmpty() }
            .filterIndexed { i, s -> s.isNotEmpty() && i < 2 }
            .map { it[0] }.joinToString("") { Character.toUpperCase(it).toString() }
    }
}
