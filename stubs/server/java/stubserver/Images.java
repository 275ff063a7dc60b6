/*
 * Replacement for the app's backend (not available): the pictures it serves (start picture, car park
 * photos, ad pictures, default avatar) are drawn here as PNGs, a solid colour with a simple shape,
 * and the upgrade package is a small zip, so no binary file is kept in the repository.
 */
package stubserver;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

final class Images {
	private static final Map<String, byte[]> CACHE = new ConcurrentHashMap<>();

	private Images() {
	}

	static Color colour(String seed) {
		float hue = Math.floorMod(seed.hashCode(), 360) / 360f;
		return Color.getHSBColor(hue, 0.55f, 0.85f);
	}

	/** A w x h PNG in colour bg; shape 0: parking sign, 1: person, 2: banner stripes. */
	static byte[] png(String cacheKey, int w, int h, Color bg, int shape) {
		return CACHE.computeIfAbsent(cacheKey, k -> draw(w, h, bg, shape));
	}

	private static byte[] draw(int w, int h, Color bg, int shape) {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setColor(bg);
		g.fillRect(0, 0, w, h);
		g.setColor(Color.WHITE);
		int s = Math.min(w, h);
		switch (shape) {
			case 1 -> { // head and shoulders
				g.fillOval(w / 2 - s / 6, h / 2 - s / 3, s / 3, s / 3);
				g.fillOval(w / 2 - s / 3, h / 2 + s / 20, 2 * s / 3, s / 2);
			}
			case 2 -> { // stripes
				for (int x = -h; x < w; x += s / 4) {
					g.setStroke(new BasicStroke(s / 16f));
					g.drawLine(x, h, x + h, 0);
				}
			}
			default -> { // a "P" made of a bar and a ring on a rounded sign
				int side = s * 3 / 5, x = (w - side) / 2, y = (h - side) / 2;
				g.fillRoundRect(x, y, side, side, side / 5, side / 5);
				g.setColor(bg);
				g.setStroke(new BasicStroke(side / 10f));
				g.drawLine(x + side * 3 / 10, y + side / 5, x + side * 3 / 10, y + side * 4 / 5);
				g.drawOval(x + side * 3 / 10, y + side / 5, side * 2 / 5, side * 3 / 10);
			}
		}
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(img, "png", out);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return out.toByteArray();
	}

	static byte[] start() {
		return png("start", 480, 800, new Color(0x2e, 0xa0, 0x5a), 0);
	}

	static byte[] ad(String name) {
		return png("ad:" + name, 600, 400, colour("ad" + name), 2);
	}

	static byte[] lotPhoto(String lotId, boolean thumbnail) {
		return thumbnail ? png("lot-thumb:" + lotId, 160, 120, colour(lotId), 0)
				: png("lot:" + lotId, 640, 480, colour(lotId), 0);
	}

	static byte[] defaultIcon() {
		return png("icon", 120, 120, new Color(0x9e, 0x9e, 0x9e), 1);
	}

	static byte[] any(String name) {
		return png("any:" + name, 400, 300, colour(name), 2);
	}

	/** The package offered for the upgrade: a small zip standing for an apk. */
	static byte[] apk() {
		return CACHE.computeIfAbsent("apk", k -> {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try (ZipOutputStream zip = new ZipOutputStream(out)) {
				zip.setLevel(0); // stored as is, so the download has some size to show progress on
				zip.putNextEntry(new ZipEntry("README.txt"));
				zip.write(("Upgrade package served by the backend replacement, version "
						+ BackendServer.serverVersion + ".\n").getBytes(StandardCharsets.UTF_8));
				zip.closeEntry();
				zip.putNextEntry(new ZipEntry("assets/filler.bin"));
				byte[] filler = new byte[64 * 1024];
				for (int i = 0; i < filler.length; i++) filler[i] = (byte) (i * 31 + 7);
				zip.write(filler);
				zip.closeEntry();
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
			return out.toByteArray();
		});
	}
}
