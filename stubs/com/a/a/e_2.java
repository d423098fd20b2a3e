/*
 * Stand-in for the obfuscated image loader (com.a.a.e_2, not served by any registry), with only
 * the chain the app calls: b(context).a(url).a().a(placeholder).b(error).a(transformations).a(view).
 * It shows the placeholder, loads the URL off the main thread, applies the transformations and
 * sets the result on the view, or the error image when the load fails.
 */
package com.a.a;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.a.a.d.d.a.d;

import java.io.InputStream;
import java.net.URL;

public class e_2 {
    private String url;
    private int placeholderId;
    private int errorId;
    private d[] transformations = new d[0];

    public static e_2 b(Context context) {
        return new e_2();
    }

    public e_2 a(String url) {
        this.url = url;
        return this;
    }

    /** Loads as a bitmap, which is all this stand-in does. */
    public e_2 a() {
        return this;
    }

    public e_2 a(int placeholderId) {
        this.placeholderId = placeholderId;
        return this;
    }

    public e_2 b(int errorId) {
        this.errorId = errorId;
        return this;
    }

    public e_2 a(d[] transformations) {
        this.transformations = transformations;
        return this;
    }

    public void a(final ImageView view) {
        view.setImageResource(placeholderId);
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                try (InputStream in = new URL(url).openStream()) {
                    bitmap = BitmapFactory.decodeStream(in);
                    for (int i = 0; bitmap != null && i < transformations.length; i++) {
                        bitmap = transformations[i].a(bitmap);
                    }
                } catch (Exception e) {
                    bitmap = null;
                }
                final Bitmap result = bitmap;
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        if (result != null) {
                            view.setImageBitmap(result);
                        } else {
                            view.setImageResource(errorId);
                        }
                    }
                });
            }
        }).start();
    }
}
