/*
 * Stand-in for android-gif-drawable's GifDrawable, whose native decoder cannot load on this JVM.
 * It decodes the GIF with the JDK's javax.imageio and shows its first frame at the file's size.
 */
package pl.droidsonroids.gif;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

public class GifDrawable extends BitmapDrawable {

	public GifDrawable(byte[] bytes) throws IOException {
		super(null, firstFrame(bytes));
	}

	private static Bitmap firstFrame(byte[] bytes) throws IOException {
		ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(bytes));
		Iterator<ImageReader> readers = ImageIO.getImageReaders(in);
		if (!readers.hasNext()) {
			throw new IOException("not an image");
		}
		ImageReader reader = readers.next();
		if (!"gif".equalsIgnoreCase(reader.getFormatName())) {
			throw new IOException("not a GIF: " + reader.getFormatName());
		}
		reader.setInput(in);
		// Only frame 0 is decoded, so unlike the library this drawable never animates.
		BufferedImage frame = reader.read(0);
		int w = frame.getWidth(), h = frame.getHeight();
		Bitmap bitmap = Bitmap.createBitmap(frame.getRGB(0, 0, w, h, null, 0, w), w, h, Bitmap.Config.ARGB_8888);
		bitmap.setDensity(Bitmap.DENSITY_NONE);
		return bitmap;
	}
}
