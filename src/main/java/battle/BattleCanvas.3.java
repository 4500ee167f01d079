package battle;
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BattleCanvas extends FullCanvas implements Runnable {
	static Image[] battleImages;
	static boolean quitRequested = false;
	static int mW;
	static int mH;
	int menuX;
	int menuY;
	int rowGap;
	int animTick = 0;
	int cursorPos;
	static Image[] tileImages;
	int tileSize;
	byte[][][] mapL;
	int nX;
	int tX;
	boolean showStats;
	static int gameState;
	static int state2;
	int animStarted;
	static byte[] mapBuffer;
	boolean reloadImages;
	int unitCount;
	int seqPos;
	int pstate;
	static int gameMode;
	int actionCount;
	int[] actionList;
	static int lastKey;
	int optionIndex;
	boolean paused;
	boolean pageDirty;
	final String[] creditLinesPt;
	int pageLimit;
	int pages2;
	int pageIdx;
	int pageN;
	int lastRoundIndex;
	int difficulty2;
	int pauseFrames;
	int currentLevel;
	int maxRow;
	int scrollTop;
	int blinkFrame;
	byte[] saveData;
	int frameCount;
	final int[] bobOffsets;
	static byte[] unitData;
	final int marginX;
	final int marginY;
	final int lineSpacing;
	int camX;
	int camY;
	final int panelWidth;
	final int panelHeight;
	int scrollX;
	int scrollY;
	final int cellWidth;
	final int cellHeight;
	final int frameDelay;
	int difficulty;
	int gold;
	int food;
	int score;
	int titleIndex;
	int[] hpValues;
	final Font bodyFont;
	final int charWidth;
	final Font largeFont;
	final int largeCharWidth;
	final int fontHeight;
	final int largeFontHeight;
	final int titleY;
	final int footerY;
	final int softKeyY;
	final int leftKeyX;
	final int rightKeyX;
	final int centerX;
	int idleTicks;
	int levelIndex;
	final int centerY;
	final int maxLevels;
	int turnCount;
	int selectedX;
	int selectedY;
	int targetX;
	int targetY;
	int moveStep;
	int actionTimer;
	int messageTimer;
	int[] pathBuffer;

	// --- 图块绘制 ---

	public void paintMap2(Graphics g) {
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, mW, mH);
		// Levels 0 and 1 use their own layer; from level 2 up the layer is one lower, so level 3
		// draws layer 2.
		int li = currentLevel > 1 ? currentLevel - 1 : currentLevel;
		// 地形层
		for (int x = 0; x < nX; x++) {
			for (int y = 0; y < tX; y++) {
				// A cell of -1 is empty and draws no tile.
				if (mapL[li][camX + x][camY + y] != -1) {
					// The high nibble of the tile code picks the image, so code 0x35 draws tile
					// image 3.
					int bi = (tileImageCodes[(mapL[li][camX + x][camY + y])]) >> 4;
					if (bi < tileImages.length && tileImages[bi] != null)
						g.drawImage(tileImages[bi], x * tileSize, y * tileSize, 0);
				}
			}
		}
		// 单位层
		int ux = -2, uy = -2;
		for (int x = 0; x < nX; x++) {
			for (int y = 0; y < tX; y++) {
				if (findCellIndex(camX + x, camY + y) >= 0) {
					int n = unitFrameOf(findCellIndex(camX + x, camY + y));
					// Unit sprites are drawn 2 pixels up and left of their cell.
					drawSpriteFrame(g, 20, x * tileSize + ux, y * tileSize + uy, n, 3, 0);
				}
			}
		}
		showStats = true;
	}

	// --- 框/对话框 ---

	// 灰色边框、白色内框，内部为蓝色渐变
	void drawFrame(Graphics g,int x,int y,int w,int h){
		int shadeTop=192,shadeRange=128;
		g.setColor(0x666666);g.setClip(x,y,w,h);
		g.fillRect(x,y,w,h);
		g.setColor(0xFFFFFF);g.setClip(x+1,y+1,w-2,h-2);
		g.fillRect(x+1,y+1,w-2,h-2);
		g.setClip(x+2,y+2,w-4,h-4);
		// With h of 4 or less the loop never runs, so there is no division by zero. Each row's
		// value falls from 192 toward 64. For h 44, row 20 is 192-128*20/40 = 128. Only the low
		// byte is set, so the shades are blue.
		for(int i=0;i<h-4;i++){
			g.setColor(shadeTop-shadeRange*i/(h-4));g.fillRect(x+2,y+i+2,w-4,1);
		}
	}

	public void drawScreen(Graphics g) {
		switch (gameState) {
			case 0 : // 开场画面
				// Each screen unloads all images and loads its own set once, when reloadImages is
				// set.
				if (reloadImages) {
					unloadAllImages();
					loadImages(GameData.introImageIds);
					reloadImages = false;
				}
				drawIntro(g);
				break;
			case 2 : // 主菜单
				if (reloadImages) {
					unloadAllImages();
					loadImages(GameData.menuImageIds);
					reloadImages = false;
				}
				drawMainMenu(g);
				break;
			case 3 : // 帮助
				if (reloadImages) {
					unloadAllImages();
					loadImages(GameData.helpImageIds);
					reloadImages = false;
				}
				drawPageSelect(g);
				break;
			case 4 : // 排名
				if (reloadImages) {
					unloadAllImages();
					loadImages(GameData.rankImageIds);
					reloadImages = false;
				}
				drawRankMenu(g);
				break;
			case 5 : // 剧情标题
				if (reloadImages) {
					unloadAllImages();
					loadImages(GameData.storyImageIds);
					reloadImages = false;
				}
				drawTitle(g);
				break;
			case 6 : // 关卡选择
				if (reloadImages) {
					unloadAllImages();
					loadImages(GameData.levelSelectImageIds);
					reloadImages = false;
				}
				drawLevelSelect(g);
				break;
			case 7 :
				if (reloadImages) {
					unloadAllImages();
					loadImages(GameData.sceneImageIds);
					reloadImages = false;
				}
				updateScene(g);
				break;
			case 8 :
				if (reloadImages) {
					unloadAllImages();
					loadImages(GameData.battleImageIds);
					reloadImages = false;
				}
				updateBattle(g);
				break;
			case 9 :
				if (reloadImages) {
					unloadAllImages();
					loadImages(GameData.battleStartImageIds);
					reloadImages = false;
				}
				paintBattleStart(g);
				break;
			case 10 :
				if (reloadImages) {
					unloadAllImages();
					loadImages(GameData.resumeImageIds);
					reloadImages = false;
				}
				paintResumePrompt(g);
				break;
			case 11 :
				if (reloadImages) {
					unloadAllImages();
					loadImages(GameData.nextRoundImageIds);
					reloadImages = false;
				}
				paintNextRoundPrompt(g);
				break;
			case 12 :
				if (reloadImages) {
					unloadAllImages();
					loadImages(GameData.introPageImageIds);
					reloadImages = false;
				}
				paintIntro(g);
				break;
			case 16776961 : // 关于
				// The about screen keeps whatever images are loaded and only clears the flag.
				if (reloadImages) {
					reloadImages = false;
				}
				drawAbout(g);
				break;
			default : break;
		}
	}

	public synchronized void paint(Graphics g) {
		drawScreen(g);
	}

	// --- 贴图工具 ---

	void drawSprite(Graphics g, int i, int x, int y) {
		// Indices from 0x65 up wrap back into the array, and negative indices draw nothing. A
		// missing image is loaded on first use.
		if (i >= 0x65) {
			i %= 0x65;
		}
		if (i < 0) {
			return;
		}
		Image image = battleImages[i];
		if (image == null) {
			loadImage(i);
			image = battleImages[i];
			if (image == null)
				return;
		}
		g.setClip(x, y, image.getWidth(), image.getHeight());
		g.drawImage(image, x, y, 0);
	}

	/*
	 * 按帧绘制精灵：fr 为帧号，c 为帧数，w 为排列方式（0 横排，1 竖排，2 分两行横排）
	 * */

	void drawSpriteFrame(Graphics g, int i, int x, int y, int fr, int c, int w) {
        // Frame layout from w. With w 0, a 60-pixel-wide strip and c 3 give bw 20, and fr 2 shifts
        // the image 40 pixels left. With w 2, the frames sit in two rows of c/2: an 80x40 image
        // with c 8 gives 20x20 frames, and fr 5 comes from the second row, second column.
        int bx = 0, by = 0, bw = 0, bh = 0;
        if (i >= 0x65) {i %= 0x65;}
        if (i < 0) { return;}
        Image img = battleImages[i];
        if (img == null) {
            loadImage(i);
            img = battleImages[i];
            if (img == null)return;
        }
        int w0 = img.getWidth(),  h0 = img.getHeight();
        if(w ==0){
            bw=w0/c;bh=h0;
            bx=x-fr*bw;by=y;
        }
        else if(w==1){
            bw=w0;bh=h0/c;
            bx=x;by=y-fr*bh;
        }
        else if(w ==2){
            bw=w0*2/c;bh=h0/2;
            if(fr>=c>> 1){
                bx=x-(fr-(c>> 1))*bw;by=y-bh;
            }
            else{
                bx=x-fr*bw;by=y;
            }
        }
		// Only the clip keeps the neighbouring frames from showing, and it stays set after this
		// returns.
		g.setClip(x, y, bw, bh);
		g.drawImage(img, bx, by, 20);
	}

	// grid 低 8 位为列数，其上 16 位为行数
	void drawSpriteRegion(Graphics g, int i, int x, int y, int ax, int w, int fr, int grid) {
		Image img = battleImages[i];
		if (img == null) {
			loadImage(i);
			img = battleImages[i];
			if (img == null)
				return;
		}
		// Example: grid 0x0304 gives 4 columns and 3 rows, and fr 6 is column 2, row 1. cols must
		// not be 0 or the division below throws.
		int cols = grid & 255;
		int rows = (grid >>> 8) & 65535;
		// A zero row count is treated as one row so the height division cannot fail.
		if (rows == 0)
			rows++;
		int fw = img.getWidth() / cols;
		int fh = img.getHeight() / rows;
		g.setClip(x, y, fw, fh);
		g.drawRegion(img, (fr % cols) * fw, (fr / cols) * fh, fw, fh, w, x, y, 0x14);
	}

	// --- 开场画面 ---

	void drawIntro(Graphics g) {
		switch (state2) {
			case 0 : // 初始化
				seqPos = 0;
				// The intro image stays up for 20 frames before moving on.
				pstate = 20;
				incrementIdle();
				break;
			case 1 : // 显示开场图
				drawSprite(g, 0, 0, 0);
				pstate--;
				if (pstate == 0)
					incrementIdle();
				break;
			case 2 :
				loadProgress();
				incrementIdle();
				break;

			case 3 : // 完成，进入主菜单
				setRound(2);
				break;
			default : break;
		}

	}

	// --- 主菜单 ---

	void initMenu() {
		// actionList maps a menu position to an action code and must hold at least 7 entries.
		actionCount = 0;
		actionList[actionCount] = 0; actionCount++;
		actionList[actionCount] = 1; actionCount++;
		actionList[actionCount] = 2; actionCount++;
		actionList[actionCount] = 3; actionCount++;
		actionList[actionCount] = 4; actionCount++;
		actionList[actionCount] = 5; actionCount++;
		actionList[actionCount] = 6; actionCount++;
	}

	private static void clearKey(){
		lastKey = -1;
	}

	void drawMainMenu(Graphics g) {
		int key = pollKey();
		switch (getIdleTicks()) {
			case 0 : // 初始化
				unloadAllImages();
				mapBuffer = null;
				clearCache();
				{
					gameMode = 1;
					initMenu();
					clearKey();
					incrementIdle();
				}
				break;
			case 1 : // 菜单绘制
				drawSprite(g, 8, 0, 0);
				drawSpriteFrame(g, 0xd, 52, 166, 0, 2, 0);
				drawSpriteFrame(g, 0xd, 117, 166, 1, 2, 0);
				drawSpriteFrame(g, 0xc, 63, 165, optionIndex, 7, 1);

				switch (key) {
					case 2 :
						// Adding actionCount-1 before the modulo steps back without going
						// negative: with 7 items, 0 goes to 6.
						optionIndex += actionCount - 1;
						optionIndex %= actionCount;
						break;
					case 5 :
						optionIndex++;
						optionIndex %= actionCount;
						break;
					case 8 :
					case 65536 :
					case 65553 :
						{ // 确认
							clearPending();
							switch (actionList[optionIndex]) {
								// If gold is above 0, a confirmation appears first instead of
								// going straight to the story.
								case 0 : paused = false; if(gold >0)setIdleTicks(3);else setRound(5); break;
								case 1 : paused = false; setRound(6); break;
								case 2 : paused = true;  setRound(6); break;
								case 3 : setRound(4); break;
								case 4 : setRound(3); break;
								case 5 : setRound(16776961); break;
								case 6 : requestQuit(); break;
								default       : break;
							}
							// This break leaves the key switch, so confirming never falls into the
							// back case below.
							break;
						}
					case 65537 : // 返回
						setIdleTicks(2);
						break;
					default : break;
				}
				break;
			case 2 : // 确认退出
				switch (key) {
					case 65536 :
						requestQuit();
						break;
					case 65537 : // 取消
						setIdleTicks(1);
						break;
					default : break;
				}
				drawMessage(g);
				break;
			case 3 :
				switch (key) {
					case 65536 :
					case 65553 :
						paused = false;
						setRound(5);
						break;
					case 65537 :
						setIdleTicks(0);
						break;
					default : break;
				}
				drawMessageBox(g, GameData.messages[2], 35, 110, 110, 30);
				break;
			default : break;
		}
		// The key is cleared every frame, so one press acts only once.
		clearKey();
	}



	static void requestQuit() {
		quitRequested = true;
	}

	// --- 关于界面 ---

	void drawAbout(Graphics g) {
		g.setFont(Font.getFont(0, 0, 8));
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, mW, mH);
		g.setColor(0x000000);
		g.drawString("关于我们", mW >> 1, 17, 0x41);
		for (int i = 0; i < creditLinesPt.length; i++) {
			g.drawString(creditLinesPt[i], 2, 30 + i * 18, 0);
		}
		g.drawString("返回", mW - 30, mH - 15, 0);
		int key = pollKey();
		switch (key) {
			case 65537 : // 返回
				setRound(2);
				break;
			default : break;
		}
	}

	// --- 帮助 ---

	void drawPageSelect(Graphics g) {
		switch (getIdleTicks()) {
			case 0 : // 初始化
				clearCache();
				{
					seqPos = packColor(0, 0, 0);
				}
				// helpPageInfo holds the page limit, then the topic count, then the first page of
				// each topic.
				pageLimit = GameData.helpPageInfo[0];
				pages2 = GameData.helpPageInfo[1];
				incrementIdle();
				break;
			case 1 : // 主题列表
				{
					int key = pollKey();
					switch (key) {
						case 1 :
							pageIdx += pages2 - 1;
							pageIdx %= pages2;
							pageDirty = true;
							break;
						case 6 :
							pageIdx++;
							pageIdx %= pages2;
							pageDirty = true;
							break;
						case 65537 :
							setRound(2);
							pageDirty = true;
							break;
						case 65553 :
							pageN = GameData.helpPageInfo[pageIdx + 2];
							incrementIdle();
							pageDirty = true;
							break;
						default : break;
					}
				}
				break;
			case 2 : // 说明界面
				{
					int key = pollKey();
					switch (key) {
						case 2 :
							if (pageN > 0)
								pageN--;
							pageDirty = true;
							break;
						case 5 :
							// pageN stays within 0 to pageLimit-1.
							if (pageN < pageLimit - 1)
								pageN++;
							pageDirty = true;
							break;
						case 65537 :
							setIdleTicks(1);
							pageN = 0;
							pageDirty = true;
							break;
						default : break;
					}
				}
				break;
			default : break;
		}
		drawPageText(g);
	}

	void drawPageText(Graphics g) {
		if (getIdleTicks() == 0){
			return;
		}
		// The help screen is only redrawn after a key marks it dirty. Other frames leave the last
		// picture in place.
		if (!pageDirty)
			return;
		pageDirty = false;
		int tcolor = 16777215;
		int displayN = pageN + 1;
		if (state2 == 1) {
			displayN = 0;
		}
		// 11 by 13 tiles of 16 pixels cover 176 by 208 pixels.
		for (int i = 0; i < 11; i++) {
			for (int j = 0; j < 13; j++) {
				drawSprite(g, 2, i * 16, j * 16);
			}
		}
		switch (state2) {
			case 1 : // 主题列表
				drawLines(g, GameData.helpPages[pageN], 10, 45, 16, pages2, pageIdx, tcolor, 65535);
				break;
			case 2 : // 帮助内容
				drawLabel(g, new StringBuffer().append("(").append(displayN).append("/").append(pageLimit).append(")").toString(), 70, 155, tcolor);
				if (pageN > 0) {
					drawLabel(g, " <- ", 40, 155, tcolor);
				}
				if (pageN < pageLimit - 1) {
					drawLabel(g, " -> ", 120, 155, tcolor);
				}
				drawLines(g, GameData.helpPages[pageN], 10, 45, 16, 7, 0, tcolor, 65535);
				break;
			default : break;
		}
	}

	void drawLines(Graphics g, String[] p, int x, int y, int h, int num, int ss, int color, int sc) {
		if (p == null)
			return;
		// Drawing stops at the first null line. The line at index ss is drawn in colour sc.
		for (int a = 0; a < num; a++) {
			String str = p[a];
			if (str == null)
				return;
			int tcolor = color;
			if (a == ss)
				tcolor = sc;
			drawLabel(g, str, x, y + a * h, tcolor);
		}
	}


	// --- 排行榜 ---

	void drawRankMenu(Graphics g) {
		int key = pollKey();
		switch (getIdleTicks()) {
			case 0 : // 初始化
				clearCache();
				{
					levelIndex = 0;
					lastRoundIndex = 0;
					pauseFrames = 0;
				}
				clearKey();
				incrementIdle();
				break;
			case 1 : // 主循环
				{
					fillCellRect(g, 0, 0, mW, mH, 0);
					for (int i = 0; i < 11; i++) {
						for (int j = 0; j < 13; j++) {
							drawSprite(g, 2, i * 16, j * 16);
						}
					}
					drawSprite(g, 7, 0, 8);
					drawSprite(g, 6, 60, 5);
					drawSprite(g, 7, 0, 182);
					// pauseFrames moves one step toward 0 each frame. Its sign says which arrow is
					// nudged: negative moves the left arrow, positive the right.
					if (pauseFrames > 0) {
						pauseFrames--;
					}
					if (pauseFrames < 0) {
						pauseFrames++;
					}
					switch (key) {
						case 2 :
							// Scores wrap over 8 entries. Adding 7 is one step back.
							lastRoundIndex += 7;
							lastRoundIndex %= 8;
							pauseFrames = -2;
							break;
						case 5 :
							lastRoundIndex++;
							lastRoundIndex %= 8;
							pauseFrames = 2;
							break;
						case 65537 :
						case 65553 : // 返回
							setRound(2);
							break;
						default : break;
					}

					// Each entry has three scores in hpValues, so entry 2 reads indices 6, 7 and
					// 8.
					int ranka = lastRoundIndex * 3;
					drawSpriteFrame(g, 5, 8 + (pauseFrames < 0 ? pauseFrames : 0), 100, 3, 8, 2);
					drawSpriteFrame(g, 5, 147 + (pauseFrames > 0 ? pauseFrames : 0), 100, 2, 8, 2);

					String rankb;
					// Names of entries past difficulty are hidden behind question marks.
					if (lastRoundIndex <= difficulty) {
						rankb = new StringBuffer().append(formatRight(lastRoundIndex + 1, 2)).append(" ").append(GameData.levelNames[lastRoundIndex]).toString();
					} else {
						rankb = new StringBuffer().append(formatRight(lastRoundIndex + 1, 2)).append(" ").append("？？？？？？ ").toString();
					}

					drawLabel(g, rankb, 26, 49, packColor(46, 250, 255));
					drawLabel(g, new StringBuffer().append("1").append(formatRight(hpValues[ranka + 0], 6)).append(" 回合 ").toString(), 33, 84,
							packColor(250, 245, 245));
					drawLabel(g, new StringBuffer().append("2").append(formatRight(hpValues[ranka + 1], 6)).append(" 回合 ").toString(), 33, 114,
							packColor(250, 245, 245));
					drawLabel(g, new StringBuffer().append("3").append(formatRight(hpValues[ranka + 2], 6)).append(" 回合 ").toString(), 33, 144,
							packColor(250, 245, 245));
				}
				break;
			default : break;
		}
	}

	// --- 剧情标题 ---

	void drawTitle(Graphics g) {
		int key = pollKey();
		switch (getIdleTicks()) {
			case 0 : // 初始化
				clearCache();
				{
					gameMode = 1;
					levelIndex = 0;
					gold = 0;
					food = 0;
					score = 0;
					titleIndex = 0;
					menuX = 10;
					menuY = 25;
					rowGap = 20;
					saveState();
					difficulty2 = 0;
				}
				clearKey();
				incrementIdle();
				break;
			case 1 : // 绘制剧情文字
				// The timeout counter restarts every time a page is drawn.
				idleTicks = 0;
				drawSprite(g, 1, 0, 0);
				if (difficulty2 == 0)
					drawSprite(g, 7, 0, 2);
				else
					drawSpriteFrame(g, 100, 85, 10, 0, 2, 1);
				// Each page shows 8 lines, starting at difficulty2*8, for pages 0 to 4.
				drawTextLines(g, GameData.storyText, menuX, menuY, 16777215, difficulty2 * 8, 8,
						largeFont);
				if (difficulty2 == 4)
					drawSprite(g, 7, 0, 185);
				else
					drawSpriteFrame(g, 100, 85, 188, 1, 2, 1);

				clearKey();
				incrementIdle();

				break;
			case 2 : // 等待输入，超时自动确认
				idleTicks++;
				// After 500 frames with no key, confirm is applied for the player.
				if (idleTicks > 500) {
					key = 65553;
				}
				switch (key) {
					case 1 :
						if (difficulty2 > 0)
							difficulty2--;
						setIdleTicks(1);
						break;
					case 6 :
						if (difficulty2 < 4)
							difficulty2++;
						setIdleTicks(1);
						break;
					case 65536 :
					case 65553 :
						// 确认
						difficulty2 = 0;
						clearPending();
						setRound(6);
						break;
					case 65537 : // 返回
						clearPending();
						setRound(2);
						break;
					default : break;
				}
				break;
			default : break;
		}
	}

	// --- 关卡选择 ---

	void drawBackdrop(Graphics g) {
		g.setColor(0x00000);
		g.fillRect(0, 0, mW, mH);
		for (int i = 0; i < 11; i++) {
			for (int j = 0; j < 13; j++) {
				drawSprite(g, 2, i * 16, j * 16);
			}
		}
		drawSprite(g, 11, 0, 8);
		drawSprite(g, 10, 0 + 30, 4);
		drawSprite(g, 11, 0, 183);
	}

	void drawLevelSelect(Graphics g) {
		int key = pollKey();
		drawBackdrop(g);
		switch (getIdleTicks()) {
			case 0 : // 初始化
				clearCache();
				{
					pauseFrames = 0;
					// gold is capped at 7 so currentLevel stays within the 8 level names.
					if (gold >= 8)
						gold = 7;
					currentLevel = gold;
					maxRow = gold;
					scrollTop = gold - 3;
					// In this mode the cursor starts at 0 and can move from 0 to difficulty-1.
					// Otherwise up and down do nothing.
					if (paused) {
						currentLevel = 0;
						maxRow = difficulty - 1;
						scrollTop = 0;
					}
					if (scrollTop < 0) {
						scrollTop = 0;
					}
				}
				clearKey();
				incrementIdle();
				break;
			case 1 : // 主循环：关卡选择
				if (animStarted == 0) {
					animStarted++;
				}
				if (pauseFrames > 0) {
					pauseFrames--;
				}
				if (pauseFrames < 0) {
					pauseFrames++;
				}
				switch (key) {
					case 1 : // 光标上移
						if (paused) {
							// Adding maxRow before the modulo by maxRow+1 moves back one, and 0
							// goes to maxRow.
							currentLevel += maxRow;
							currentLevel %= maxRow + 1;
							pauseFrames = -2;
						}
						break;
					case 6 :
						if (paused) {
							currentLevel++;
							currentLevel %= maxRow + 1;
							pauseFrames = 2;
						}
						break;
					case 8 :
					case 65553 :
						setIdleTicks(2);
						break;
					case 65536 : // 查看关卡说明
						setIdleTicks(3);
						break;
					case 65537 : // 返回
						clearPending();
						setRound(2);
						break;
					default : break;
				}
				// Only four rows are shown, so currentLevel-scrollTop stays between 0 and 3. For
				// example, level 5 pulls scrollTop up to 2.
				if (scrollTop > currentLevel) {
					scrollTop = currentLevel;
				}
				if (scrollTop + 3 < currentLevel) {
					scrollTop = currentLevel - 3;
				}
				if (maxRow >= 4) {
					drawSpriteFrame(g, 5, 82, 32 + (pauseFrames < 0 ? pauseFrames : 0), 0, 8, 2);
					drawSpriteFrame(g, 5, 82, 179 + (pauseFrames > 0 ? pauseFrames : 0), 1, 8, 2);
				}
				for (int i = 0; i < 4 && maxRow > i; i++) {
					drawSprite(g, 14, 0, i * 33 + 49);
				}
				drawSprite(g, 15, 0, (currentLevel - scrollTop) * 33 + 49);

				for (int i = 0; i < (maxRow >= 4 ? 4 : maxRow + 1); i++) {
					drawLabel(g, GameData.levelNames[scrollTop + i], 28, i * 33 + 55, packColor(255, 255, 255));
				}
				drawSpriteFrame(g, 0x4, 6 - bobOffsets[(animTick % 8) / 2], (currentLevel - scrollTop) * 33 + 54, 1, 2, 0);
				drawSpriteFrame(g, 0x4, 150 + bobOffsets[(animTick % 8) / 2], (currentLevel - scrollTop) * 33 + 54, 0, 2, 0);
				break;
			case 2 : // 确认进入
				if (animStarted == 0) {
					animStarted++;
				}
				switch (key) {
					case 2 :
					case 5 :
						blinkFrame++;
						blinkFrame %= 2;
						break;
					case 8 :
					case 65553 :
						setIdleTicks(1);
						// blinkFrame picks between the two buttons, and only choice 0 enters the
						// level. Either way it is reset to 0.
						if (blinkFrame == 0) {
							setRound(7);
							setIdleTicks(50);
						}
						blinkFrame = 0;
						break;
					case 65536 : // 直接确认
						setRound(7);
						setIdleTicks(50);
						blinkFrame = 0;
						break;
					case 65537 : // 取消
						setIdleTicks(1);
						blinkFrame = 0;
						break;
					default : break;
				}
				drawConfirmBox(g, "确定进入", 0, 65, 176, 64);
				break;
			case 3 : // 阅读关卡说明
				if (animStarted == 0) {
					animStarted++;
				}
				switch (key) {
					case 65537 : // 返回
					case 65553 :
						setIdleTicks(1);
						break;
					default : break;
				}
				drawMultilineText(g);
				break;
			default : break;
		}
	}


	// 关卡说明以 "|" 分行，最多四行，每行居中
	void drawMultilineText(Graphics g) {
		if (GameData.levelDescriptions[currentLevel] == null)
			return;
		drawFrame(g, 10, 55, 156, 94);
		g.setColor(16777215);
		g.setFont(bodyFont);
		int ch = 21, cw = charWidth;
		// The text is split at "|" into at most four lines, and limit moves past each separator.
		for(int fontStyle=0,a = 0,limit=0; a < 4; a++,limit=fontStyle+1) {
			if ((fontStyle = GameData.levelDescriptions[currentLevel].indexOf("|", limit)) == -1) {
				// Each line is centred as if every character is charWidth wide. A 10-character
				// line with charWidth 12 starts 60 pixels left of the centre.
				g.drawSubstring(GameData.levelDescriptions[currentLevel], limit,
						GameData.levelDescriptions[currentLevel].length() - limit,
						(mW - (GameData.levelDescriptions[currentLevel].length() - limit) * cw) / 2,
						60 + ch * a, 0);
			} else {
				g.drawSubstring(GameData.levelDescriptions[currentLevel], limit,
						fontStyle - limit,
						(mW - (fontStyle - limit) * cw) / 2, 60 + ch * a,
						0);
			}
		}
	}



	// --- 单位小地图标记 ---

	void drawUnits2(Graphics g){
        int[] c={packColor(0,0,0xff),packColor(0xff,0,0),packColor(0,0,0)};
        for(int i=0;i<unitCount;i++){
            // Units with 0 hp, moved units and hidden units get no marker.
            if(unitHpOf(i)==0||isUnitMoved(i)||isUnitHidden(i))continue;
            // Each unit takes 10 bytes. Byte 0 picks the colour (0 to 2), bytes 1 and 2 give the
            // column and row, and each cell is drawn as a 6-pixel square.
            fillCellRect(g,unitData[i*10+1]*6+20,unitData[i*10+2]*6+30,6,6,c[unitData[i*10]]);
        }
    }

	boolean isUnitHidden(int i){
        // Bit 1 of field 3 marks a hidden unit.
        return (unitField(i,3)&2)!=0;
    }
	int getUnitLevel(int i){
        return unitField(i,1);
    }
}
