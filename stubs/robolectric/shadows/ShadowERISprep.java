package shadows;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;

import com.drarilor.eris.ERISprep;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the ERIS image library (libERISIPP.so), which is not to be had here: a Robolectric
 * shadow of ERISprep's natives. SetActivity keeps the application context the library works in. The
 * image calls work on the bitmap's pixels and return new mutable bitmaps:
 * - DetectCornerWithCandi: the page is the light part of the picture (Otsu threshold of the luminance);
 *   its corners are the light pixels furthest out along the diagonals, written to cornerPt as x,y pairs in
 *   the order top-left, top-right, bottom-right, bottom-left. datainf[0] is the confidence (0..100): the
 *   share of the corners' quadrilateral that is light. No light part apart from the rest (contrast below
 *   40 or under a twentieth of the picture) finds no corner. The candidate arrays are not filled.
 * - GetCorrectCorner puts four corners in that order again and answers -1 when they make no convex page.
 * - PerspectiveTransTargetSize warps the quadrilateral onto a width x height picture scaled by the given
 *   percentage, leaving a white border of margin pixels.
 * - ImageGray, ImageBW (Otsu threshold), ImageLevelEnhances (sharpen, stronger by step), GetDegRotateBitmap.
 */
@Implements(ERISprep.class)
public class ShadowERISprep {
	static Context sContext;

	@Implementation
	protected static int SetActivity(Context context) {
		sContext = context;
		return 0;
	}

	@Implementation
	protected static int DetectCornerWithCandi(Bitmap bmp, int[] cornerPt, int[] datainf, int[] candiLine, int[] candiPoint) {
		int w = bmp.getWidth(), h = bmp.getHeight();
		int[] lum = luminance(pixels(bmp));
		int threshold = otsu(lum);
		long light = 0, lightSum = 0, darkSum = 0;
		int[] best = { Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MAX_VALUE };
		for (int i = 0; i < lum.length; i++) {
			if (lum[i] <= threshold) {
				darkSum += lum[i];
				continue;
			}
			light++;
			lightSum += lum[i];
			int x = i % w, y = i / w;
			int[] keys = { x + y, x - y, x + y, x - y };
			for (int k = 0; k < 4; k++) {
				if (k == 0 || k == 3 ? keys[k] < best[k] : keys[k] > best[k]) {
					best[k] = keys[k];
					cornerPt[k * 2] = x;
					cornerPt[k * 2 + 1] = y;
				}
			}
		}
		datainf[0] = 0;
		long dark = lum.length - light;
		if (light < lum.length / 20 || dark == 0 || lightSum / light - darkSum / dark < 40) {
			return 0;
		}
		double area = area(cornerPt);
		datainf[0] = area <= 0 ? 0 : (int) Math.min(100, 100 * light / area);
		return 4;
	}

	@Implementation
	protected static int GetCorrectCorner(int[] corner) {
		double cx = (corner[0] + corner[2] + corner[4] + corner[6]) / 4.0, cy = (corner[1] + corner[3] + corner[5] + corner[7]) / 4.0;
		int[] sorted = new int[8];
		for (int n = 0; n < 4; n++) {
			int x = corner[n * 2], y = corner[n * 2 + 1];
			int k = x <= cx ? (y <= cy ? 0 : 3) : (y <= cy ? 1 : 2);
			sorted[k * 2] = x;
			sorted[k * 2 + 1] = y;
		}
		for (int n = 0; n < 4; n++) {
			int ax = sorted[(n + 1) % 4 * 2] - sorted[n * 2], ay = sorted[(n + 1) % 4 * 2 + 1] - sorted[n * 2 + 1];
			int bx = sorted[(n + 2) % 4 * 2] - sorted[(n + 1) % 4 * 2], by = sorted[(n + 2) % 4 * 2 + 1] - sorted[(n + 1) % 4 * 2 + 1];
			if ((long) ax * by - (long) ay * bx <= 0) {
				return -1;
			}
		}
		System.arraycopy(sorted, 0, corner, 0, 8);
		return 0;
	}

	@Implementation
	protected static Bitmap PerspectiveTransTargetSize(Bitmap bmp, int[] c, float rotatedegree, int width, int height, int margin) {
		int sw = bmp.getWidth(), sh = bmp.getHeight();
		int[] src = pixels(bmp);
		int ow = Math.round(width * rotatedegree / 100), oh = Math.round(height * rotatedegree / 100);
		// the unit square onto the quadrilateral (projective mapping)
		double dx1 = c[2] - c[4], dx2 = c[6] - c[4], dx3 = c[0] - c[2] + c[4] - c[6];
		double dy1 = c[3] - c[5], dy2 = c[7] - c[5], dy3 = c[1] - c[3] + c[5] - c[7];
		double den = dx1 * dy2 - dx2 * dy1;
		double g = den == 0 ? 0 : (dx3 * dy2 - dx2 * dy3) / den, k = den == 0 ? 0 : (dx1 * dy3 - dx3 * dy1) / den;
		double a = c[2] - c[0] + g * c[2], b = c[6] - c[0] + k * c[6], d = c[3] - c[1] + g * c[3], e = c[7] - c[1] + k * c[7];
		int[] out = new int[ow * oh];
		int iw = Math.max(1, ow - 2 * margin), ih = Math.max(1, oh - 2 * margin);
		for (int y = 0; y < oh; y++) {
			for (int x = 0; x < ow; x++) {
				double u = (x - margin + 0.5) / iw, v = (y - margin + 0.5) / ih;
				double q = g * u + k * v + 1;
				int px = (int) ((a * u + b * v + c[0]) / q), py = (int) ((d * u + e * v + c[1]) / q);
				boolean inside = u >= 0 && u <= 1 && v >= 0 && v <= 1 && px >= 0 && py >= 0 && px < sw && py < sh;
				out[y * ow + x] = inside ? src[py * sw + px] : 0xFFFFFFFF;
			}
		}
		return bitmap(out, ow, oh);
	}

	@Implementation
	protected static Bitmap ImageGray(Bitmap bmp) {
		int[] lum = luminance(pixels(bmp));
		for (int i = 0; i < lum.length; i++) {
			lum[i] = 0xFF000000 | lum[i] * 0x010101;
		}
		return bitmap(lum, bmp.getWidth(), bmp.getHeight());
	}

	@Implementation
	protected static Bitmap ImageBW(Bitmap bmp) {
		int[] lum = luminance(pixels(bmp));
		int threshold = otsu(lum);
		for (int i = 0; i < lum.length; i++) {
			lum[i] = lum[i] > threshold ? 0xFFFFFFFF : 0xFF000000;
		}
		return bitmap(lum, bmp.getWidth(), bmp.getHeight());
	}

	/** Sharpens: each channel gains step/4 of its difference from the mean of its four neighbours, times four. */
	@Implementation
	protected static Bitmap ImageLevelEnhances(Bitmap bmp, int step) {
		int w = bmp.getWidth(), h = bmp.getHeight();
		int[] in = pixels(bmp), out = in.clone();
		for (int y = 1; y < h - 1; y++) {
			for (int x = 1; x < w - 1; x++) {
				int i = y * w + x, p = 0xFF000000;
				for (int s = 0; s < 24; s += 8) {
					int centre = in[i] >> s & 0xFF;
					int edge = 4 * centre - (in[i - 1] >> s & 0xFF) - (in[i + 1] >> s & 0xFF) - (in[i - w] >> s & 0xFF) - (in[i + w] >> s & 0xFF);
					p |= Math.max(0, Math.min(255, centre + edge * step / 4)) << s;
				}
				out[i] = p;
			}
		}
		return bitmap(out, w, h);
	}

	@Implementation
	protected static Bitmap GetDegRotateBitmap(Bitmap bmp, float degree) {
		Matrix matrix = new Matrix();
		matrix.setRotate(degree);
		RectF bounds = new RectF(0, 0, bmp.getWidth(), bmp.getHeight());
		matrix.mapRect(bounds);
		matrix.postTranslate(-bounds.left, -bounds.top);
		Bitmap out = Bitmap.createBitmap(Math.round(bounds.width()), Math.round(bounds.height()), Bitmap.Config.ARGB_8888);
		new Canvas(out).drawBitmap(bmp, matrix, new Paint(Paint.FILTER_BITMAP_FLAG));
		return out;
	}

	private static int[] pixels(Bitmap bmp) {
		int[] px = new int[bmp.getWidth() * bmp.getHeight()];
		bmp.getPixels(px, 0, bmp.getWidth(), 0, 0, bmp.getWidth(), bmp.getHeight());
		return px;
	}

	private static Bitmap bitmap(int[] px, int w, int h) {
		Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		out.setPixels(px, 0, w, 0, 0, w, h);
		return out;
	}

	private static int[] luminance(int[] px) {
		int[] lum = new int[px.length];
		for (int i = 0; i < px.length; i++) {
			lum[i] = ((px[i] >> 16 & 0xFF) * 299 + (px[i] >> 8 & 0xFF) * 587 + (px[i] & 0xFF) * 114) / 1000;
		}
		return lum;
	}

	/** The luminance that best splits the picture in two classes (Otsu). */
	private static int otsu(int[] lum) {
		long[] hist = new long[256];
		long total = 0;
		for (int l : lum) {
			hist[l]++;
			total += l;
		}
		long count = 0, sum = 0;
		double best = -1;
		int threshold = 0;
		for (int t = 0; t < 255; t++) {
			count += hist[t];
			sum += hist[t] * t;
			if (count == 0 || count == lum.length) {
				continue;
			}
			double m0 = (double) sum / count, m1 = (double) (total - sum) / (lum.length - count);
			double between = (double) count * (lum.length - count) * (m0 - m1) * (m0 - m1);
			if (between > best) {
				best = between;
				threshold = t;
			}
		}
		return threshold;
	}

	/** The area of the quadrilateral x,y pairs (shoelace). */
	private static double area(int[] c) {
		double s = 0;
		for (int n = 0; n < 4; n++) {
			s += (double) c[n * 2] * c[(n + 1) % 4 * 2 + 1] - (double) c[(n + 1) % 4 * 2] * c[n * 2 + 1];
		}
		return Math.abs(s) / 2;
	}
}
