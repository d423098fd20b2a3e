/*
 * Stand-in for the obfuscated image loader's bitmap transformation base (com.a.a.d.d.a.d, not
 * served by any registry): a(Bitmap) returns the transformed bitmap.
 */
package com.a.a.d.d.a;

import android.content.Context;
import android.graphics.Bitmap;

public abstract class d {
    public d(Context context) {
    }

    public abstract Bitmap a(Bitmap source);
}
