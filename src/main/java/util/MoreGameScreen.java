/*
 * Shows a paged list of other games, one entry at a time. layout loads each entry's title,
 * resource id, description and optional icon from a resource file, then wraps the descriptions and
 * works out the vertical positions. move steps through the entries, paint draws the current one,
 * and openDownload sends the platform a request for the current entry. All state is static and
 * shared, so layout must run before the other calls, and again after reset.
 */
package util;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;

public final class MoreGameScreen implements Constants {
	
	private static String[] titles;
	private static String[] resIds;
	private static String[][] textLines;
	
	// 是否带图标，由数据文件指定
	private static boolean hasIcons;
	private static Image[] icons;

	// 图标坐标
	private static int iconX, iconY;
	// 正文坐标
	private static int textX, textY;
	// 分页码
	private static String pageLabel;
	// 分页码纵坐标
	public static int labelY;
	private static int titleY;
	private static int iconWidth;
	private static int iconHeight;
	
	// 当前游戏标识
	private static int currentIndex;
	
	/** 计算图标、说明文字坐标 */
	public static final void layout(int listWidth, int listHeight) {
		loadData();
		updatePageLabel();
		wrapLines(listWidth);
		
		// 顶部标题
		titleY = fontHeight;

		// 图标、说明
		if (hasIcons) {
			iconWidth = icons[0].getWidth();
			iconHeight = icons[0].getHeight();
		}
		// Centering assumes a 320-pixel-wide screen; without icons, iconWidth keeps its earlier
		// value, which starts at 0.
		iconX = (320 - iconWidth) / 2;
		iconY = fontHeight + 2 * titleY;
		textX = (320 - listWidth) / 2;
		textY = fontHeight + 2 * titleY;
		
		int footerY = 0;
		int maxLines = 0;
		// 计算最多行数
		for (int i = 0; i < textLines.length; i++) {
			if (maxLines < textLines[i].length) maxLines = textLines[i].length;
		}
		// Each retry shrinks the titleY spacing by one until the text clears footerY by titleY or
		// the spacing reaches 0; e.g. fontHeight 16, listHeight 200, no icons, 5 lines: footerY
		// 48, textY 72, 72 >= 64, so the loop ends at once.
		do {
			// 3项内容间距依据Icon、文字高度计算
			// 如果重试时，减少间距
			if (footerY > 0) titleY--;
			
			iconY = fontHeight + 2 * titleY;
			// 说明区域起点：有Icon时包含Icon高度
			footerY = hasIcons ? (iconY + iconHeight + titleY) :
								(fontHeight + 2 * titleY);
			// Centers the tallest description block (lines spaced fontHeight+1) between footerY
			// and the page label strip of fontHeight+3.
			textY = footerY + (listHeight - footerY - (fontHeight + 3) - maxLines * (fontHeight + 1)) / 2;
		} while ((textY < footerY + titleY) && (titleY > 0)) ;
		
		// 底部分页码
		labelY = 240 - (fontHeight + 3);
	}
	/** 读取游戏资料字段 */
	private static final void loadData() {
		int i;
		DataInputStream stream = DrawUtil.openResource("/moregame/moregame.dat");
		try {
			// The layout is a count, then per entry three UTF strings in order, then an icons
			// flag, then per icon an int length and that many image bytes.
			int size = stream.readByte();
			titles = new String[size];
			resIds = new String[size];
			// Each description first holds its whole text in slot 0; wrapLines later splits it
			// into display lines.
			textLines = new String[size][1];
			
			for (i = 0; i < size; i++) {
				titles[i] = stream.readUTF();
				resIds[i] = stream.readUTF();
				textLines[i][0] = stream.readUTF();
			}
			
			// 整体是否加图标
			hasIcons = stream.readBoolean();
			if (hasIcons) {
				icons = new Image[size];
				for (i = 0; i < size; i++)
					icons[i] = DrawUtil.readImage(stream, stream.readInt());
			}
			stream.close();
			stream = null;
		} catch (IOException e) {
			e.printStackTrace();
		}// end try
	}
	/** 说明自动分行 */
	private static final void wrapLines(int listWidth) {
		for (int i = 0, size = textLines.length; i < size; i++)
			textLines[i] = DrawUtil.wrapText(textLines[i][0], listWidth, true);
	}
	private static final void updatePageLabel() {
		// For example, index 0 of 5 entries gives "1/5".
		pageLabel = new StringBuffer().append(currentIndex + 1).append("/")
			.append(titles.length).toString();
	}
	/** 重置非永久对象 */
	public static final void reset() {
		currentIndex = 0;
		icons = null;
		titles = null;
		resIds = null;
		textLines = null;
	}
	/** 打开更多游戏的下载链接 */
	public static final void openDownload(MIDlet midlet) {
		try {
			String request = "http://g.3g.qq.com/g/s?cid=fgamejx&aid=g_downApp&downType=bySeries&resId=" + 
				resIds[currentIndex] + "&chargeMethod=S&feeType=F" + 
				"&brand=" + "Nokia" + 
				"&series=" + "E62";
			// If the platform cannot handle the request, the exception is ignored.
			midlet.platformRequest(request);
		} catch (ConnectionNotFoundException _e) {
		}// end try
	}
	
	/** 根据偏移量切换当前游戏 */
	public static final void move(int delta) {
		currentIndex += delta;
		// Wraps past either end, so -1 from the first entry goes to the last.
		if (currentIndex < 0) currentIndex = titles.length - 1;
		else if (currentIndex >= titles.length) currentIndex = 0;
		updatePageLabel();
	}
	/** 绘制图标、说明 */
	public static final void paint(int color) {
		DrawUtil.restoreClip();
		// 标题
		DrawUtil.drawText(titles[currentIndex],
				(320 - DrawUtil.stringWidth(titles[currentIndex])) / 2, titleY, color);
		
		DrawUtil.drawText(pageLabel,
				(320 - DrawUtil.stringWidth(pageLabel)) / 2, labelY, color);

		// Both branches draw the text the same way; only the icon differs.
		if (hasIcons) {
			// 图标
			DrawUtil.drawTransformed(DrawUtil.graphics, icons[currentIndex], 0, 0, iconWidth, iconHeight,
					Sprite.TRANS_NONE, iconX, iconY, 0);
			for (int i = 0; i < textLines[currentIndex].length; i++)
				DrawUtil.drawText(textLines[currentIndex][i], textX, textY + i * (fontHeight + 1), color);
		} else {
		for (int i = 0; i < textLines[currentIndex].length; i++)
			DrawUtil.drawText(textLines[currentIndex][i], textX, textY + i * (fontHeight + 1), color);
		}
	}// end paint
}
