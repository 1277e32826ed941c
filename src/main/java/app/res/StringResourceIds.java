/*
 * Named integer constants for four string resource ids, so callers use names instead of raw
 * numbers.
 */
package app.res;

public final class StringResourceIds {
   public static final int STRING_ID_ONE = 2131952099;
   public static final int STRING_ID_TWO = 2131952194;
   public static final int STRING_ID_THREE = 2131952206;
   public static final int STRING_ID_FOUR = 2131952207;
}
