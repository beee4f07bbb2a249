package app.resource;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Typeface;

import app.module.AppContext;

/**
 * Both fonts load when the class is first used.
 */
public final class Fonts {

    public static final Typeface regularFont;

    public static final Typeface boldFont;

    static {
        // ContextHolder must return a context by then; a null context fails class initialization.
        Context context = AppContext.getContext();
        AssetManager assets = context.getAssets();
        Typeface typeface = Typeface.createFromAsset(assets,
                "fonts/likeefont_regular.otf");
        // Style 0 is Typeface.NORMAL; 1 below is Typeface.BOLD.
        typeface = Typeface.create(typeface, 0);
        regularFont = typeface;
        context = AppContext.getContext();
        assets = context.getAssets();
        typeface = Typeface.createFromAsset(assets,
                "fonts/likeefont_bold.otf");
        typeface = Typeface.create(typeface, 1);
        boldFont = typeface;
    }
}
