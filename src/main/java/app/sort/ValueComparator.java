/*
 * Orders SortableItem objects by ascending getSortOrder and returns -1, 0 or 1 through direct
 * comparisons, so no subtraction can overflow; equal orders give 0.
 */
package app.sort;

import ordering.SortableItem;

import java.io.Serializable;
import java.util.Comparator;

public class ValueComparator implements Comparator<SortableItem>, Serializable {
    @Override
    public int compare(SortableItem first, SortableItem second) {
        int result;
        if (first.getSortOrder() < second.getSortOrder()) {
            result = -1;
        } else if (first.getSortOrder() > second.getSortOrder()) {
            result = 1;
        } else {
            result = 0;
        }

        return result;
    }
}
