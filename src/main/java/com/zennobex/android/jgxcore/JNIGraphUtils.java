/*
 * Decodes images and renders text with Android graphics, exchanging data with its caller through
 * public fields. The caller sizes aImageFileData with fillImageFileData, fills it and calls
 * loadImage, then reads the dimensions and ARGB pixels from the iImage fields and aImageData.
 * drawText renders one character into a fixed 64x64 bitmap and leaves its pixels and size in
 * aTextData and the iText fields. computeSampleSize is a standalone helper for picking a
 * BitmapFactory sample size.
 */
package com.zennobex.android.jgxcore;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

public class JNIGraphUtils
{
	public Paint	oFont			= new Paint();
	public Bitmap	fontImage		= null;
	public Canvas	fontCanvas		= null;

	public byte[]	aImageFileData	= null;
	public int		iImageWidth		= 0;
	public int		iImageHeight	= 0;
	public int		iImagePitch		= 0;
	public int		iImageAlpha		= 0;
	public int[]	aImageData		= null;

	public int		iTextWidth		= 0;
	public int		iTextHeight		= 0;
	public int		iTextPitch		= 0;
	public int		iTextAlpha		= 0;
	public int[]	aTextData		= null;

	private Rect	mTextRect		= new Rect();

	JNIGraphUtils()
	{
		// aTextData holds 4096 ints, exactly 64 times 64, so any copy clipped to the bitmap fits.
		fontImage = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
		fontCanvas = new Canvas(fontImage);
		fontImage.eraseColor(0x00000000);
		aTextData = new int[4096];

		oFont.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));
		oFont.setAntiAlias(true);
	}

	public void setFontFace(Typeface font_face)
	{
		oFont.setTypeface(font_face);
		oFont.setAntiAlias(true);
	}

	public void fillImageFileData(int file_length)
	{
		aImageFileData = new byte[file_length];
	}

	/**
	 * Returns 0 on success and -1 if decoding fails. The file bytes are dropped either way, so
	 * each load needs freshly filled data.
	 */
	public int loadImage()
	{
		int ret = 0;

		Bitmap img = BitmapFactory.decodeByteArray(aImageFileData, 0, aImageFileData.length);
		aImageFileData = null;

		if (img != null)
		{
			iImageWidth		= img.getWidth();
			iImageHeight	= img.getHeight();
			// Bytes per row for 32-bit pixels; for example a width of 100 gives 400.
			iImagePitch		= iImageWidth << 2;
			iImageAlpha		= img.hasAlpha() ? 1 : 0;
			aImageData		= new int[iImageWidth * iImageHeight];
			img.getPixels(aImageData, 0, iImageWidth, 0, 0, iImageWidth, iImageHeight);
			img.recycle();
		} else {
			ret = -1;
		}

		return ret;
	}

	public void releaseImageData()
	{
		aImageFileData	= null;
		aImageData		= null;
	}

	public int getTextWidth(String text, int size)
	{
		int ret = 0;

		oFont.setTextSize(size);
		oFont.getTextBounds(text, 0, text.length(), mTextRect);
		// Empty text gives 0.
		if (mTextRect.width() >= 0)		ret = mTextRect.width();

		return ret;
	}

	public void drawText(char szText, int size)
	{
		String s = String.format("%c", szText);

		oFont.setTextSize(size);
		fontImage.eraseColor(0x00000000);

		oFont.getTextBounds(s, 0, 1, mTextRect);
		oFont.setColor(0xFFFFFFFF);

		// Uses the right edge of the glyph bounds measured from x = 0, so any left bearing is
		// included.
		iTextWidth = mTextRect.right;
		iTextHeight = (int)(-oFont.ascent() + oFont.descent() + mTextRect.bottom);
		// Drawing the baseline at -ascent puts the top of the font's ascent on row 0.
		fontCanvas.drawText(s, 0, -oFont.ascent(), oFont);

		// The copy is clipped to 64x64 with a row stride of 64. A glyph with zero width, such as a
		// space, copies nothing and leaves the previous pixels in aTextData.
		if (iTextWidth > 0) fontImage.getPixels(aTextData, 0, fontImage.getWidth(), 0, 0,
				Math.min(iTextWidth, fontImage.getWidth()), Math.min(iTextHeight, fontImage.getHeight()));

		// Always 256 bytes, the stride of the 64-pixel-wide buffer, whatever the glyph width.
		iTextPitch = fontImage.getWidth() << 2;
	}

	// Compute the sample size from minSideLength and maxNumOfPixels
	public static int computeSampleSize(BitmapFactory.Options options, int minSideLength, int maxNumOfPixels)
	{
		// A value of -1 for either limit means that limit does not apply. If the two bounds
		// conflict, the pixel-count bound wins. Results up to 8 round up to a power of two; larger
		// ones round up to a multiple of 8. For example, 4000x3000 with maxNumOfPixels 1000000
		// gives ceil(sqrt(12)) = 4, which stays 4, while an initial size of 11 becomes 16.
		final double w = options.outWidth;
		final double h = options.outHeight;
		final int lower_bound	= (maxNumOfPixels == -1)	? 1 : (int)Math.ceil(Math.sqrt(w * h / maxNumOfPixels));
		final int upper_bound	= (minSideLength == -1)		? 128 : (int)Math.min(Math.floor(w / minSideLength), Math.floor(h / minSideLength));

		int initial_size = 0;
		if (upper_bound < lower_bound)
		{
			initial_size = lower_bound;
		}
		else
		{
			if ((maxNumOfPixels == -1) && (minSideLength == -1))
			{
				initial_size = 1;
			}
			else if (minSideLength == -1)
			{
				initial_size = lower_bound;
			}
			else
			{
				initial_size = upper_bound;
			}
		}

		int round_init_size;
		if (initial_size <= 8)
		{
			round_init_size = 1;
			while (round_init_size < initial_size)
				round_init_size <<= 1;
		}
		else
		{
			round_init_size = (initial_size + 7) / 8 * 8;
		}

		return round_init_size;
	}
}
