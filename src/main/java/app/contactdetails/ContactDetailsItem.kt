/*
 * Wraps one DetailsType as a single row of the details list.
 */
package app.contactdetails

class ContactDetailsItem(val detailsType: DetailsType<*>)
