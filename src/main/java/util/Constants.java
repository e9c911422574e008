/*
 * Exposes font metrics from DrawUtil and a fixed side margin as shared constants; textHeight
 * equals fontHeight.
 */
package util;

public interface Constants
{
	static final int glyphWidth = DrawUtil.glyphWidth;

	static final int fontHeight = DrawUtil.fontHeight;

	static final int textHeight = DrawUtil.fontHeight;

	static final int sideMargin = 10;
}
