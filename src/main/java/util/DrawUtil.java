/*
 * Static helpers for drawing, resources and sound. The overloads without a Graphics argument draw
 * through the graphics field that the canvas sets every frame, text always uses one small system
 * font, and UI images 0–21 load lazily from /res/ui. drawTransformed applies the logical clip held
 * in clipX..clipHeight before each region draw, so callers narrow drawing with setClipRect. The
 * file also covers whole-resource loading, text wrapping, digit-strip rendering, a single sound
 * player, random numbers, rectangle overlap and linear interpolation.
 */
package util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

import com.nokia.mid.ui.DirectGraphics;

public final class DrawUtil {

	// 当前屏幕画笔，由画布每帧设置
	public static Graphics graphics;
	public static Image[] images = new Image[22];
	public static DirectGraphics directGraphics;

	public static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public static final int fontHeight = font.getHeight();
	/**
	 * Width of one CJK character in the chosen font.
	 */
	public static final int glyphWidth = font.charWidth('中');

	// 逻辑裁剪区
	public static int clipX, clipY, clipWidth = 320, clipHeight = 240;

	// flipTable[先][后]: 两次翻转合成后的翻转码 (1 垂直, 2 水平, 4 交换坐标轴)
	public static final byte[][] flipTable = {
		{0, 1, 2, 3, 4, 5, 6, 7},
		{1, 0, 3, 2, 5, 4, 7, 6},
		{2, 3, 0, 1, 6, 7, 4, 5},
		{3, 2, 1, 0, 7, 6, 5, 4},
		{4, 6, 5, 7, 0, 2, 1, 3},
		{5, 7, 4, 6, 1, 3, 0, 2},
		{6, 4, 7, 5, 2, 0, 3, 1},
		{7, 5, 6, 4, 3, 1, 2, 0}
	};

	private static final Random random = new Random();
	private static Player player;

	/** 整个资源读入内存，缺失时返回 null */
	public static final DataInputStream openResource(String path) {
		InputStream in = DrawUtil.class.getResourceAsStream(path);
		if (in == null) return null;
		try {
			// The whole stream is buffered into memory, so callers read from a byte array; an
			// IOException gives null, as a missing resource does.
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int n;
			while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
			in.close();
			return new DataInputStream(new ByteArrayInputStream(out.toByteArray()));
		} catch (IOException e) {
			return null;
		}
	}

	public static final Image loadImage(String path) {
		try {
			return Image.createImage(path);
		} catch (Exception e) {
			return null;
		}
	}

	public static final Image readImage(DataInputStream in, int length) throws IOException {
		byte[] data = new byte[length];
		in.readFully(data);
		return Image.createImage(data, 0, length);
	}

	public static final void ensureImage(int n) {
		// Cached after the first load. A failed load leaves null, so it is tried again on the next
		// call.
		if (images[n] == null) images[n] = loadImage("/res/ui/" + n + ".png");
	}

	/** 0 图片, 1 填充矩形, 2 文字, 3 矩形框 */
	public static final byte classify(int id) {
		return (byte) (id < 6409 ? 0 : id <= 6665 ? 3 : id == 6666 ? 1 : 2);
	}

	public static final int clamp(int v, int min, int max) {
		return v < min ? min : v > max ? max : v;
	}

	public static final void setClipRect(int x, int y, int w, int h) {
		clipX = x;
		clipY = y;
		clipWidth = w;
		clipHeight = h;
	}

	public static final void resetClipRect() {
		setClipRect(0, 0, 320, 240);
	}

	public static final void applyClip(int x, int y, int w, int h) {
		graphics.setClip(x, y, w, h);
	}

	public static final void restoreClip() {
		graphics.setClip(0, 0, 320, 240);
	}

	public static final void fillRect(Graphics g, int x, int y, int w, int h, int color) {
		g.setColor(color);
		g.fillRect(x, y, w, h);
	}

	public static final void fillRect(int x, int y, int w, int h, int color) {
		fillRect(graphics, x, y, w, h, color);
	}

	public static final void drawRect(Graphics g, int x, int y, int w, int h, int color) {
		g.setColor(color);
		g.drawRect(x, y, w, h);
	}

	public static final void drawRect(int x, int y, int w, int h, int color) {
		drawRect(graphics, x, y, w, h, color);
	}

	public static final void drawLine(int x1, int y1, int x2, int y2, int color) {
		graphics.setColor(color);
		graphics.drawLine(x1, y1, x2, y2);
	}

	public static final void drawText(Graphics g, String s, int x, int y, int color) {
		g.setFont(font);
		g.setColor(color);
		g.drawString(s, x, y, 0);
	}

	public static final void drawText(String s, int x, int y, int color) {
		drawText(graphics, s, x, y, color);
	}

	public static final int stringWidth(String s) {
		return font.stringWidth(s);
	}

	/** 按像素宽度逐字分行，'\n' 强制换行 */
	public static final String[] wrapText(String text, int width, boolean flag) {
		Vector lines = new Vector();
		int start = 0;
		for (int i = 0; i < text.length(); i++) {
			if (text.charAt(i) == '\n') {
				lines.addElement(text.substring(start, i));
				start = i + 1;
			} else if (i > start && font.substringWidth(text, start, i + 1 - start) > width) {
				lines.addElement(text.substring(start, i));
				start = i;
			}
		}
		// The remainder is always added, so "a\n" yields ["a", ""] and an empty text yields one
		// empty line.
		lines.addElement(text.substring(start));
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	public static final void drawRegion(int n, int sx, int sy, int w, int h, int trans, int x, int y) {
		ensureImage(n);
		drawTransformed(graphics, images[n], sx, sy, w, h, trans, x, y, 0);
	}

	/** Graphics.drawRegion，先裁剪到逻辑裁剪区；trans 即引擎翻转码 (与 Sprite.TRANS_* 相同) */
	public static final void drawTransformed(Graphics g, Image img, int sx, int sy, int w, int h, int trans, int x, int y, int anchor) {
		if (w <= 0 || h <= 0) return;
		// The clip is set on g at every call; tick's restoreClip later puts the full screen back.
		g.setClip(clipX, clipY, clipWidth, clipHeight);
		g.drawRegion(img, sx, sy, w, h, trans, x, y, anchor);
	}

	/**
	 * 用图片 n 的字模条画数字，居中于 (x,y,w,h)。
	 * items[k] >= 0 为数值 (至少 minDigits 位，前补 0)，< 0 为字模 -items[k]。
	 * 字模 i 位于 (srcX + i*glyphW, srcY)，字间距 gap。
	 */
	public static final void drawDigits(int n, int[] items, int minDigits, int x, int y, int w, int h,
			int srcX, int srcY, int glyphW, int glyphH, int gap) {
		ensureImage(n);
		int count = 0;
		for (int k = 0; k < items.length; k++) count += digitCount(items[k], minDigits);
		// The total width is count*(glyphW+gap) - gap. Example: one item 7, minDigits 3, glyphW 8,
		// gap 1 gives count 3 and width 26, so in a 40 px box dx = x + 7.
		int dx = x + (w - (count * (glyphW + gap) - gap)) / 2;
		int dy = y + (h - glyphH) / 2;
		for (int k = 0; k < items.length; k++) {
			int v = items[k];
			int d = digitCount(v, minDigits);
			// Digits are placed from the rightmost slot leftward; once v reaches 0, the remaining
			// slots draw glyph 0, which gives leading zeros. A negative item draws the single
			// glyph -v.
			for (int i = d - 1; i >= 0; i--) {
				int glyph = v < 0 ? -v : v % 10;
				drawTransformed(graphics, images[n], srcX + glyph * glyphW, srcY, glyphW, glyphH, 0,
						dx + i * (glyphW + gap), dy, 0);
				if (v >= 0) v /= 10;
			}
			dx += d * (glyphW + gap);
		}
	}

	private static int digitCount(int v, int minDigits) {
		// A negative item stands for one glyph, so it takes one slot whatever minDigits is.
		if (v < 0) return 1;
		int d = 1;
		while (v >= 10) {
			v /= 10;
			d++;
		}
		return d < minDigits ? minDigits : d;
	}

	/** 播放 /res/sound/<track>.wav，loops 为 -1 时循环；缺文件或出错则无声 */
	public static final void setTrack(int track, int loops) {
		try {
			// The previous player is closed first, so at most one sound plays.
			if (player != null) {
				player.close();
				player = null;
			}
			InputStream in = DrawUtil.class.getResourceAsStream("/res/sound/" + track + ".wav");
			if (in == null) return;
			player = Manager.createPlayer(in, "audio/x-wav");
			// In MMAPI, a loop count of -1 repeats without end.
			player.setLoopCount(loops);
			player.start();
		} catch (Exception e) {
		}
	}

	/** [a,b] 内的随机整数，含两端，a > b 也可 */
	public static final int randomInclusive(int a, int b) {
		// Example: (5, 2) gives 2 + nextInt(4), which is 2..5.
		return Math.min(a, b) + random.nextInt(Math.abs(a - b) + 1);
	}

	public static final boolean intersects(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
		// Comparisons are strict, so rectangles that only touch do not count: (0,0,10,10) and
		// (10,0,5,5) give false.
		return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
	}

	public static final int interpolateY(int x, int x0, int y0, int x1, int y1) {
		// Requires x1 != x0. Integer division truncates toward zero: x = 1 between (0,0) and (3,2)
		// gives 0.
		return y0 + (x - x0) * (y1 - y0) / (x1 - x0);
	}

	public static final int interpolateX(int y, int x0, int y0, int x1, int y1) {
		// Equal y values return x0 instead of dividing by zero.
		return y1 == y0 ? x0 : x0 + (y - y0) * (x1 - x0) / (y1 - y0);
	}
}
