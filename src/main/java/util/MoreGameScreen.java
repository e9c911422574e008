package util;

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
		titleY = FONT_HEIGHT;

		// 图标、说明
		if (hasIcons) {
			iconWidth = icons[0].getWidth();
			iconHeight = icons[0].getHeight();
		}
		iconX = (320 - iconWidth) / 2;
		iconY = FONT_HEIGHT + 2 * titleY;
		textX = (320 - listWidth) / 2;
		textY = FONT_HEIGHT + 2 * titleY;
		
		int footerY = 0;
		int maxLines = 0;
		// 计算最多行数
		for (int i = 0; i < textLines.length; i++) {
			if (maxLines < textLines[i].length) maxLines = textLines[i].length;
		}
		do {
			// 3项内容间距依据Icon、文字高度计算
			// 如果重试时，减少间距
			if (footerY > 0) titleY--;
			
			iconY = FONT_HEIGHT + 2 * titleY;
			// 说明区域起点：有Icon时包含Icon高度
			footerY = hasIcons ? (iconY + iconHeight + titleY) :
								(FONT_HEIGHT + 2 * titleY);
			textY = footerY + (listHeight - footerY - (FONT_HEIGHT + 3) - maxLines * (FONT_HEIGHT + 1)) / 2;
		} while ((textY < footerY + titleY) && (titleY > 0)) ;
		
		// 底部分页码
		labelY = 240 - (FONT_HEIGHT + 3);
	}
	/** 读取游戏资料字段 */
	private static final void loadData() {
		int i;
		Utils.stream = Utils.openResource("/moregame/moregame.dat");
		try {
			int size = Utils.stream.readByte();
			titles = new String[size];
			resIds = new String[size];
			textLines = new String[size][1];
			
			for (i = 0; i < size; i++) {
				titles[i] = Utils.stream.readUTF();
				resIds[i] = Utils.stream.readUTF();
				textLines[i][0] = Utils.stream.readUTF();
			}
			
			// 整体是否加图标
			hasIcons = Utils.stream.readBoolean();
			if (hasIcons) {
				icons = new Image[size];
				for (i = 0; i < size; i++)
					icons[i] = Utils.readImage(Utils.stream, Utils.stream.readInt());
			}
			Utils.stream.close();
			Utils.stream = null;
		} catch (IOException e) {
			e.printStackTrace();
		}// end try
	}
	/** 说明自动分行 */
	private static final void wrapLines(int listWidth) {
		for (int i = 0, size = textLines.length; i < size; i++)
			textLines[i] = Utils.wrapText(textLines[i][0], listWidth, true);
	}
	private static final void updatePageLabel() {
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
			midlet.platformRequest(request);
		} catch (ConnectionNotFoundException _e) {
		}// end try
	}
	
	/** 根据偏移量切换当前游戏 */
	public static final void move(int delta) {
		currentIndex += delta;
		if (currentIndex < 0) currentIndex = titles.length - 1;
		else if (currentIndex >= titles.length) currentIndex = 0;
		updatePageLabel();
	}
	/** 绘制图标、说明 */
	public static final void paint(int index) {
		Utils.restoreClip();
		// 标题
		Utils.drawText(titles[currentIndex],
				(320 - Utils.stringWidth(titles[currentIndex])) / 2, titleY, index);
		
		Utils.drawText(pageLabel,
				(320 - Utils.stringWidth(pageLabel)) / 2, labelY, index);

		if (hasIcons) {
			// 图标
			Utils.drawTransformed(icons[currentIndex], 0, 0, iconWidth, iconHeight,
					Sprite.TRANS_NONE, iconX, iconY);
			for (int i = 0; i < textLines[currentIndex].length; i++)
				Utils.drawText(textLines[currentIndex][i], textX, textY + i * (FONT_HEIGHT + 1), index);
		} else {
		for (int i = 0; i < textLines[currentIndex].length; i++)
			Utils.drawText(textLines[currentIndex][i], textX, textY + i * (FONT_HEIGHT + 1), index);
		}
	}// end paint
}
