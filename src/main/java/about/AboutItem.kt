/*
 * One About row: its type, its title and subtitle resource ids, and whether its end image shows.
 */
package about

class AboutItem(val type: AboutItemType) {
    var titleRes: Int = 0
    /**
     * Stays 0 unless set inside this class; 0 makes the adapter hide the second line.
     */
    var subtitleRes: Int = 0
        private set
    var isEndImageVisible: Boolean = false
}
