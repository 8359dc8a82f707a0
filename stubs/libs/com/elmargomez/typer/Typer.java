/*
 * Stand-in for the Typer font library: Typer.set(context).getFont(name) gives the Typeface read
 * from the app's assets "fonts/<name>", loaded once per name and cached.
 */
package com.elmargomez.typer;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

public class Typer {

    private static final Map<String, Typeface> cache = new HashMap<>();
    private final Context context;

    private Typer(Context context) {
        this.context = context;
    }

    public static Typer set(Context context) {
        return new Typer(context);
    }

    public Typeface getFont(String fileName) {
        synchronized (cache) {
            Typeface font = cache.get(fileName);
            if (font == null) {
                font = Typeface.createFromAsset(context.getAssets(), "fonts/" + fileName);
                cache.put(fileName, font);
            }
            return font;
        }
    }
}
