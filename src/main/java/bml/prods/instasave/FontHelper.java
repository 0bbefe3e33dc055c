/*
 * Loads one typeface from the app's assets and applies it to single text views or to every text
 * view under a layout. If loading fails for any reason, the typeface stays null and both apply
 * methods return at once, so views keep their default font.
 */
package bml.prods.instasave;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class FontHelper {
    private Typeface typeface;

    public FontHelper(Context context) {
        try {
            typeface = Typeface.createFromAsset(context.getAssets(), "font.ttf");
        } catch(Throwable t) {
            typeface = null;
        }
    }

    public void applyFontRecursive(ViewGroup parent) {
    	if(typeface == null) {
    		return;
    	}
    	
        // Walks the tree depth first; a ViewGroup is recursed into before the TextView check, so
        // text views nested at any depth are reached.
        for(int i = 0 ; i < parent.getChildCount() ; i++) {
            View v = parent.getChildAt(i);
            if(v instanceof ViewGroup) {
                applyFontRecursive((ViewGroup)v);
            } else if(v instanceof TextView) {
                applyFont((TextView)v);
            }
        }
    }

    public void applyFont(TextView target) {
        if(typeface == null) {
            return;
        }
        target.setTypeface(typeface);
        // OR-ing keeps the view's existing paint flags and only adds subpixel positioning.
        target.setPaintFlags(target.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
    }
}
