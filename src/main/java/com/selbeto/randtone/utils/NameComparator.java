/*
 * Orders FileInfo objects by name using the default locale's Collator, comparing collation keys
 * rather than raw strings. compare casts both arguments, so any other type throws
 * ClassCastException.
 */
package com.selbeto.randtone.utils;

import com.selbeto.randtone.data.FileInfo;

import java.text.Collator;
import java.util.Comparator;

public class NameComparator implements Comparator {
    private Collator collator = Collator.getInstance();

    public NameComparator() {
    }

    public int compareByName(FileInfo lhs, FileInfo rhs) {
        return this.collator.getCollationKey(lhs.getName()).compareTo(this.collator.getCollationKey(rhs.getName()));
    }

    @Override
    public int compare(Object object1, Object object2) {
        return this.compareByName((FileInfo) object1, (FileInfo) object2);
    }
}
