// Stand-in for the manufacturing-base app's date helper; the real app is not here.
package kd.mmc.fmm.common.util;

import java.util.Date;

public class DateCommonUtils {

    /**
     * Whether the periods [start1, end1] and [start2, end2] overlap (ends included); a null start
     * is open to the past, a null end open to the future.
     */
    public static boolean DateIsUnion(Date start1, Date end1, Date start2, Date end2) {
        boolean firstEndsBefore = end1 != null && start2 != null && end1.before(start2);
        boolean secondEndsBefore = end2 != null && start1 != null && end2.before(start1);
        return !firstEndsBefore && !secondEndsBefore;
    }
}
