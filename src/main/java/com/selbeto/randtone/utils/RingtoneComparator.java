/*
 * Orders RingtoneInfo objects by title using the default locale's Collator, so the order follows
 * locale rules rather than raw char codes. compare casts both arguments, and any other type throws
 * ClassCastException.
 */
package com.selbeto.randtone.utils;

import com.selbeto.randtone.data.RingtoneInfo;

import java.text.Collator;
import java.util.Comparator;

public class RingtoneComparator implements Comparator
{
    private Collator collator = Collator.getInstance();

    public RingtoneComparator()
    {
    }

    public int compareByName(RingtoneInfo lhs, RingtoneInfo rhs)
    {
        return this.collator.getCollationKey(lhs.getTitle()).compareTo(this.collator.getCollationKey(rhs.getTitle()));
    }

    @Override
    public int compare(Object object1, Object object2)
    {
        return this.compareByName((RingtoneInfo) object1, (RingtoneInfo) object2);
    }
}
