/*
 * Loads two typefaces from the app's assets once, when the class is first initialized, and keeps
 * them in static fields. The regular face and the bold face are built from separate font files.
 */
package app.resource;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Typeface;

import app.module.AppContext;

public final class Fonts {

    public static final Typeface regularFont;

    public static final Typeface boldFont;

    static {
        // AppContext must hold a context by then; a null context fails class initialization.
        Context context = AppContext.getContext();
        AssetManager assets = context.getAssets();
        Typeface typeface = Typeface.createFromAsset(assets,
                "fonts/likeefont_regular.otf");
        // Derives a face with the normal style from the family loaded from the asset.
        typeface = Typeface.create(typeface, Typeface.NORMAL);
        regularFont = typeface;
        // The context is fetched again, so the bold file is read through whatever getContext
        // returns at this point.
        context = AppContext.getContext();
        assets = context.getAssets();
        typeface = Typeface.createFromAsset(assets,
                "fonts/likeefont_bold.otf");
        typeface = Typeface.create(typeface, Typeface.BOLD);
        boldFont = typeface;
    }
}
