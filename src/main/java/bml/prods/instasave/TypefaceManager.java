/*
 * Singleton that loads "font.ttf" from assets once and applies it to text views. If loading fails,
 * both setTypeface methods do nothing.
 */
package bml.prods.instasave;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class TypefaceManager
{
	private static Typeface typeface;
	private static TypefaceManager instance = null;
	
	private TypefaceManager(Context context)
	{
		try
		{
			typeface = Typeface.createFromAsset(context.getAssets(), "font.ttf");
		}
		catch(Throwable e)
		{
			typeface = null;
		}
	}
	
	public static TypefaceManager getInstance(Context context)
	{
		if (instance == null)
			instance = new TypefaceManager(context);
		return instance;
	}
	
	public void setTypeface(ViewGroup group)
	{
		if (typeface == null)
			return;
		
		// Goes down nested groups so that every TextView in the tree, Buttons included, gets the
		// font.
		for(int i = 0; i < group.getChildCount(); i++)
		{
			View view = group.getChildAt(i);
			if(view instanceof ViewGroup)
				setTypeface((ViewGroup)view);
			else if(view instanceof TextView)
				setTypeface((TextView)view);
		}
	}

	public void setTypeface(TextView view)
	{
		if (typeface == null)
			return;
		
		view.setTypeface(typeface);
		// OR keeps the view's existing paint flags.
		view.setPaintFlags(view.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
	}
}
