// Stand-in for the maker's BsSDK BsImage (the SDK is not available here): a texture held as a
// mutable ARGB_8888 Bitmap; decodes images and draws text into it.
package com.veldevo.BsSDK;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;

public class BsImage {

	private final Bitmap mBitmap;

	private BsImage(Bitmap bitmap) {
		mBitmap = bitmap;
	}

	public Bitmap getBitmap() {
		return mBitmap;
	}

	public static BsImage createCompressedTexture(byte[] data, int off, int len) {
		if(data == null) {
			return null;
		}
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inMutable = true;
		opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
		opt.inScaled = false;
		Bitmap bmp = BitmapFactory.decodeByteArray(data, off, len, opt);
		if(bmp == null) {
			return null;
		}
		if(!bmp.isMutable() || bmp.getConfig() != Bitmap.Config.ARGB_8888) {
			bmp = bmp.copy(Bitmap.Config.ARGB_8888, true);
		}
		return new BsImage(bmp);
	}

	// Clears the band [v, v + h) from u to the right edge, draws text with its top-left at (u, v)
	// and returns the drawn width.
	public int setSubImage(String text, int u, int v, int h, int r, int g, int b, boolean antiAlias) {
		Canvas c = new Canvas(mBitmap);
		c.save();
		c.clipRect(u, v, mBitmap.getWidth(), v + h);
		c.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		c.restore();
		if(text == null || text.length() == 0) {
			return 0;
		}
		Paint p = new Paint();
		p.setAntiAlias(antiAlias);
		p.setTextSize(h);
		p.setColor(Color.rgb(r, g, b));
		c.drawText(text, u, v - p.ascent(), p);
		return (int)Math.ceil(p.measureText(text));
	}
}
