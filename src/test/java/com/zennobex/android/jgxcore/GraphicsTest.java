/*
 * Checks image decoding and the text calls of the graph utils, and that a font the app lacks falls
 * back to the default typeface.
 */
package com.zennobex.android.jgxcore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import com.zennobex.android.qyqz.uc.MainActivity;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// Robolectric's legacy graphics (the one mode that runs on Arm and x86 here) decodes images but
// measures and draws no text: text widths and glyphs are only run through.
@RunWith(RobolectricTestRunner.class)
public class GraphicsTest {

	@Test
	public void decodesImagesAndRunsText() throws Exception {
		JNIGraphUtils g = (JNIGraphUtils) TestApp.start().mMainApp.getGraphUtils();
		byte[] png = Files.readAllBytes(Paths.get("src/main/assets/res/logo/bg.png"));
		// The caller sizes the file buffer with fillImageFileData and copies the encoded bytes in
		// before loadImage.
		g.fillImageFileData(png.length);
		System.arraycopy(png, 0, g.aImageFileData, 0, png.length);
		assertEquals(0, g.loadImage());
		BufferedImage ref = ImageIO.read(new ByteArrayInputStream(png));
		int w = ref.getWidth();
		assertEquals(w, g.iImageWidth);
		assertEquals(ref.getHeight(), g.iImageHeight);
		assertEquals(w * 4, g.iImagePitch);
		// The test expects pixels equal to ImageIO's getRGB output, four bytes per pixel; the file
		// buffer is dropped after a load, and releaseImageData drops the pixels.
		assertArrayEquals(ref.getRGB(0, 0, w, ref.getHeight(), null, 0, w), g.aImageData);
		assertNull(g.aImageFileData);
		g.releaseImageData();
		assertNull(g.aImageData);

		g.getTextWidth("Wig", 20);
		g.drawText('W', 20);
		// drawText leaves a text pitch of 256 even though no glyph is drawn.
		assertEquals(256, g.iTextPitch);
	}

	/**
	 * Sets FontName between create and launch so the graph utils pick it up as they start, then
	 * returns the family name Robolectric records for the chosen typeface.
	 */
	private static String fontOf(String font) throws Exception {
		MainActivity a = TestApp.create();
		a.mMainApp.setProperty("FontName", font);
		JNIGraphUtils g = (JNIGraphUtils) TestApp.launch(a).mMainApp.getGraphUtils();
		return shadowOf(g.oFont.getTypeface()).getFontDescription().getFamilyName();
	}

	@Test
	public void aFontTheAppDoesNotHaveLeavesTheDefaultFace() throws Exception {
		assertEquals(fontOf(""), fontOf("fonts/none.ttf"));
	}
}
