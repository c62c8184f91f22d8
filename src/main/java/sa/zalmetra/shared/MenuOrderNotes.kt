/*
 * The length rule for the notes a customer adds to an order: limit cuts an edit to the longest
 * note allowed, and valid tells whether a note fits.
 */
package sa.zalmetra.shared

object MenuOrderNotes {
    const val MAX_LENGTH = 200

    fun valid(notes: String): Boolean = notes.length <= MAX_LENGTH

    fun limit(notes: String): String = notes.take(MAX_LENGTH)
}
