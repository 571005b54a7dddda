import javax.microedition.lcdui.Graphics;

public final class GameScreen implements Actor {

    public int         frameCount   = 0;
    public String[]    msgs         = new String[0];
    private int        unlockedMask = 0;                    // 已解锁项的位掩码
    public byte        stepSmall    = 1;
    public byte        stepMedium   = 5;
    public byte        stepLarge    = 10;
    public static int[][] bg;
    public ImageList   tileImages;
    public TileMap     winMap;
    private ClipRegion clipRegion;
    private String[]   descriptions = new String[0];
    private char       portraitKind;                        // 'P'、'B'，'A' 时不画头像
    private char       portraitSide;                        // 'L' 或 'R'
    public boolean     enabled      = false;
    public boolean     isDone       = false;
    private ImageList  panels;
    private ImageList  itemPanels;
    private ImageList  frameImages;
    public int         curX         = 0;                    // 窗口中心坐标
    public int         curY         = 0;
    public int         textX        = 0;                    // 文字区域左上角
    public int         textY        = 0;
    private ImageList  arrowImages;
    public int         targetX      = 0;                    // 图标条滚动的目标位置
    public int         scrollX      = 0;                    // 图标条当前位置
    public boolean     debugMode    = false;
    public int         debugIndex   = 0;
    private int[]      bitMasks;
    private int        visibleCount;
    private int        caseItem;                            // 当前的技能项
    private int        firstVisible;
    public int         columns      = 0;
    public int         iconWidth    = 0;
    public int         rowWidth     = 0;
    public int         iconGap      = 0;
    private ImageList  skillIcons;
    private int        fadeLevel    = 0;
    private int        barColor     = 0xFF000000;
    private int        stage        = 0;
    private boolean    allowMove    = true;                 // 为 true 时阶段递增，否则递减

    /** 按格数绘制面板，每格 16x16 */
    private static void drawTilesPanel(Graphics g, ImageList pImg, int rows, int cols, int x, int y) {
        if (rows < 1) rows = 1;
        if (cols < 1) cols = 1;
        int[][] tiles = new int[rows][cols]; // 高16位为图片索引，低16位为变换

        if (cols == 1 && rows > 1) { // 单列
            for (int i = 0; i < rows; i++)
                tiles[i][0] = 5 << 16 | 6;
            tiles[0][0] = 6 << 16 | 6;
            tiles[rows - 1][0] = 6 << 16 | 5;
        }
        else if (rows == 1 && cols > 1) { // 单行
            for (int i = 0; i < cols; i++)
                tiles[0][i] = 5 << 16;
            tiles[0][0] = 6 << 16;
            tiles[0][cols - 1] = 6 << 16 | 2;
        }
        else if (rows == 1 && cols == 1) {
            tiles[0][0] = 7 << 16;
        }
        else if (rows > 1 && cols > 1) {
            for (int i = 0; i < rows; i++)
                for (int j = 0; j < cols; j++)
                    tiles[i][j] = 4 << 16; // 背景
            // 四个角
            tiles[0][0] = 0;
            tiles[0][cols - 1] = 2;
            tiles[rows - 1][0] = 1;
            tiles[rows - 1][cols - 1] = 3;

            if (rows > 2) { // 左右边框
                for (int i = 1; i < rows - 1; i++) {
                    tiles[i][0] = 1 << 16 | 6;
                    tiles[i][cols - 1] = 1 << 16 | 5;
                }
            }
            if (cols > 2) { // 上下边框
                for (int i = 1; i < cols - 1; i++) {
                    tiles[0][i] = 1 << 16;
                    tiles[rows - 1][i] = 1 << 16 | 1;
                }
            }
            if (rows >= 4) {
                tiles[1][0] = 2 << 16 | 6;
                tiles[1][cols - 1] = 2 << 16 | 7;
                tiles[rows - 2][0] = 2 << 16 | 4;
                tiles[rows - 2][cols - 1] = 2 << 16 | 5;
            }
            if (cols >= 6) { // 上下边框中间的装饰
                int mid = cols >> 1;
                if (cols % 2 == 0) {
                    tiles[0][mid - 1] = 2 << 16;
                    tiles[0][mid] = 2 << 16 | 2;
                    tiles[rows - 1][mid - 1] = 2 << 16 | 1;
                    tiles[rows - 1][mid] = 2 << 16 | 3;
                }
                else {
                    tiles[0][mid - 1] = 2 << 16;
                    tiles[0][mid + 1] = 2 << 16 | 2;
                    tiles[0][mid] = 3 << 16;
                    tiles[rows - 1][mid] = 3 << 16 | 1;
                    tiles[rows - 1][mid - 1] = 2 << 16 | 1;
                    tiles[rows - 1][mid + 1] = 2 << 16 | 3;
                }
            }
        }

        for (int i = rows - 1; i >= 0; i--)
            // 从右下角开始绘制
            for (int j = cols - 1; j >= 0; j--) {
                int id = (tiles[i][j] & ~0xFFFF) >> 16;
                int type = tiles[i][j] & 0xFFFF;
                Tools.drawImage(g, pImg.images[id], x + j * 16, y + i * 16, type);
            }
    }

    private void drawPanel(Graphics g, int rows, int cols, int x, int y, boolean framed) {
        if (rows < 1) rows = 1;
        if (cols < 1) cols = 1;
        if (framed) {
            int[][] tiles = new int[rows][cols]; // 高16位为图片索引，低16位为变换

            if (cols == 1 && rows > 1) { // 单列
                for (int i = 0; i < rows; i++)
                    tiles[i][0] = 5 << 16 | 6;
                tiles[0][0] = 6 << 16 | 6;
                tiles[rows - 1][0] = 6 << 16 | 5;
            }
            else if (rows == 1 && cols > 1) { // 单行
                for (int i = 0; i < cols; i++)
                    tiles[0][i] = 5 << 16;
                tiles[0][0] = 6 << 16;
                tiles[0][cols - 1] = 6 << 16 | 2;
            }
            else if (rows == 1 && cols == 1) {
                tiles[0][0] = 7 << 16;
            }
            else if (rows > 1 && cols > 1) {
                for (int i = 0; i < rows; i++)
                    for (int j = 0; j < cols; j++)
                        tiles[i][j] = 4 << 16; // 背景
                // 四个角
                tiles[0][0] = 0;
                tiles[0][cols - 1] = 2;
                tiles[rows - 1][0] = 1;
                tiles[rows - 1][cols - 1] = 3;

                if (rows > 2) { // 左右边框
                    for (int i = 1; i < rows - 1; i++) {
                        tiles[i][0] = 1 << 16 | 6;
                        tiles[i][cols - 1] = 1 << 16 | 5;
                    }
                }
                if (cols > 2) { // 上下边框
                    for (int i = 1; i < cols - 1; i++) {
                        tiles[0][i] = 1 << 16;
                        tiles[rows - 1][i] = 1 << 16 | 1;
                    }
                }
                if (rows >= 4) {
                    tiles[1][0] = 2 << 16 | 6;
                    tiles[1][cols - 1] = 2 << 16 | 7;
                    tiles[rows - 2][0] = 2 << 16 | 4;
                    tiles[rows - 2][cols - 1] = 2 << 16 | 5;
                }
                if (cols >= 6) { // 上下边框中间的装饰
                    int mid = cols >> 1;
                    if (cols % 2 == 0) {
                        tiles[0][mid - 1] = 2 << 16;
                        tiles[0][mid] = 2 << 16 | 2;
                        tiles[rows - 1][mid - 1] = 2 << 16 | 1;
                        tiles[rows - 1][mid] = 2 << 16 | 3;
                    }
                    else {
                        tiles[0][mid - 1] = 2 << 16;
                        tiles[0][mid + 1] = 2 << 16 | 2;
                        tiles[0][mid] = 3 << 16;
                        tiles[rows - 1][mid] = 3 << 16 | 1;
                        tiles[rows - 1][mid - 1] = 2 << 16 | 1;
                        tiles[rows - 1][mid + 1] = 2 << 16 | 3;
                    }
                }
            }

            for (int i = rows - 1; i >= 0; i--)
                // 从右下角开始绘制
                for (int j = cols - 1; j >= 0; j--) {
                    int id = (tiles[i][j] & ~0xFFFF) >> 16;
                    int type = tiles[i][j] & 0xFFFF;
                    try {
                        Tools.drawImage(g, panels.images[id], x + j * 16, y + i * 16, type);
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                        new StringBuffer().append("imgID=").append(id).toString();
                    }
                }
            return;
        }
        // 无边框时画纯色块和描边
        Tools.fillRect(g, x, y, cols * 16, rows * 16, -15916489);
        Tools.drawRect(g, x, y, cols * 16, rows * 16, 1, -7602433);
    }

    private void drawWindowBox(Graphics g, int rows, int cols, int x, int y, int anchor, boolean framed) {
        int left = 0;
        int top = 0;
        if ((anchor & Graphics.LEFT) != 0) {
            left = x;
        }
        else if ((anchor & Graphics.HCENTER) != 0) {
            left = x - (cols * 16 >> 1);
        }
        else if ((anchor & Graphics.RIGHT) != 0) {
            left = x - cols * 16;
        }
        if ((anchor & Graphics.TOP) != 0) {
            top = y;
        }
        else if ((anchor & Graphics.VCENTER) != 0) {
            top = y - (rows * 16 >> 1);
        }
        else if ((anchor & Graphics.BOTTOM) != 0) {
            top = y - rows * 16;
        }
        drawPanel(g, rows, cols, left, top, framed);
    }

    public static void drawWindowTiles(Graphics g, ImageList pImg, int rows, int cols, int x, int y, int anchor) {
        int left = 0;
        int top = 0;
        if ((anchor & Graphics.LEFT) != 0) {
            left = x;
        }
        else if ((anchor & Graphics.HCENTER) != 0) {
            left = x - (cols * 16 >> 1);
        }
        else if ((anchor & Graphics.RIGHT) != 0) {
            left = x - cols * 16;
        }
        if ((anchor & Graphics.TOP) != 0) {
            top = y;
        }
        else if ((anchor & Graphics.VCENTER) != 0) {
            top = y - (rows * 16 >> 1);
        }
        else if ((anchor & Graphics.BOTTOM) != 0) {
            top = y - rows * 16;
        }
        drawTilesPanel(g, pImg, rows, cols, left, top);
    }

    private void drawWindowFrame(Graphics g, int stageA) {
        short left = winMap.x;
        short top = winMap.y;
        short maxWidth = winMap.width;
        short maxHeight = winMap.height;
        int tileWidth = frameImages.images[3].getWidth();
        int tileHeight = frameImages.images[3].getHeight();

        // 窗口顶部的高度
        int topHeight = frameImages.images[1].getHeight();
        // 中间部分的高度随阶段展开
        int middleHeight = 0;
        if (stage == stageA + 2)
            middleHeight = 20;
        else if (stage == stageA + 3)
            middleHeight = 70;
        else if (stage > stageA + 3)
            middleHeight = maxHeight - frameImages.images[0].getHeight() - topHeight;
        int rowCount = (frameImages.images[1].getHeight() + middleHeight + frameImages.images[0].getHeight()) / tileHeight + 1;
        int colCount = maxWidth / tileWidth + 1;
        // 背景
        if (stage >= stageA + 2)
            for (int i = 0; i < rowCount; i++) {
                for (int j = 0; j < colCount; j++)
                    Tools.drawImage(g, frameImages.images[3], left + j * tileWidth, top + i * tileHeight, 0);
            }
        // 顶部
        Tools.drawImage(g, frameImages.images[1], left, top + 0, 0);
        Tools.drawImage(g, frameImages.images[1], left + maxWidth - frameImages.images[1].getWidth(), top + 0, 2);
        if (stage >= stageA + 2) {
            // 中部
            for (int i = topHeight; i < topHeight + middleHeight; i++) {
                Tools.drawImage(g, frameImages.images[2], left, top + i, 0);
                Tools.drawImage(g, frameImages.images[2], left + maxWidth - frameImages.images[2].getWidth(), top + i, 2);
            }
            // 底部
            Tools.drawImage(g, frameImages.images[0], left, top + topHeight + middleHeight, 0);
            Tools.drawImage(g, frameImages.images[0], left + maxWidth - frameImages.images[0].getWidth(),
                top + topHeight + middleHeight, 2);
        }
    }

    /** 窗口随阶段逐步展开，展开后显示文字 */
    private void drawTextStage(Graphics g, int stageA, int anchor) {
        int rows = 0;
        int cols = 0;
        if (stage == (stageA + 0)) {
            rows = 2;
            cols = 2;
        }
        else if (stage == (stageA + 1)) {
            rows = 2;
            cols = 3;
        }
        else if (stage == (stageA + 2)) {
            rows = 2;
            cols = clipRegion.width / 16 + 1;
        }
        else if (stage == (stageA + 3)) {
            rows = 3;
            cols = clipRegion.width / 16 + 1;
        }
        else if (stage > (stageA + 3)) {
            rows = clipRegion.height / 16 + 1;
            cols = clipRegion.width / 16 + 1;
        }
        if (stage >= (stageA + 0)) this.drawWindowBox(g, rows, cols, curX, curY, anchor, true);
        if (stage > (stageA + 3)) clipRegion.paint(g, textX, textY);
    }

    private void drawArrowStage(Graphics g, int startStage, int endStage) {
        int rows = 0;
        int cols = 0;

        if (stage == (startStage + 0)) {
            rows = 1;
            cols = 2;
            clipRegion.cursor = -1;
        }
        else if (stage == (startStage + 1)) {
            rows = 1;
            cols = 4;
        }
        else if (stage == (startStage + 2)) {
            rows = 1;
            cols = winMap.width / 16;
        }
        else if ((stage == (startStage + 2))) {
            rows = 2;
            cols = winMap.width / 16;
        }
        else if ((stage > (startStage + 2)) && (stage < endStage)) {
            rows = 2;
            cols = winMap.width / 16;
        }
        else if (stage == (endStage)) {
            rows = 1;
            cols = 6;
        }
        else if (stage == (endStage) + 1) {
            rows = 1;
            cols = 3;
        }
        else if (stage == (endStage) + 2) {
            rows = 1;
            cols = 1;
        }

        if ((stage > (startStage + 3)) && (stage < endStage)) { // 窗口完全展开后才绘制头像
            int portrait = 0;
            if (portraitKind == 'P') {
                portrait = 1;
            }
            else if (portraitKind == 'B') {
                portrait = 0;
            }
            else if (portraitKind == 'A') {
                portrait = 2;
            }
            if (portrait != 2) {
                int x = 0;
                int transform = 0;
                if (portraitSide == 'L') {
                    x = 0;
                    transform = 0;
                }
                else if (portraitSide == 'R') {
                    x = 0 + MainCanvas.screenWidth - itemPanels.images[portrait].getWidth();
                    transform = 2;
                }
                int y = 0 + MainCanvas.screenHeight - itemPanels.images[portrait].getHeight() - 32 + 2;

                Tools.drawImage(g, itemPanels.images[portrait], x, y, transform);
            }
        }
        if ((stage >= (startStage + 0)) && (stage < endStage + 2)) {
            drawWindowBox(g, rows, cols, curX, curY, Graphics.BOTTOM | Graphics.HCENTER, true);
        }
        if ((stage > (startStage + 3)) && (stage < endStage)) clipRegion.paint(g, textX, textY);
    }

    private void drawArrows(Graphics g, int stageL) {
        int centerOffset = 0;
        int arrowX = winMap.x + (winMap.width >> 1);
        int arrowY = curY - 28;
        if (stage == (stageL + 1)) centerOffset = 28;
        else if (stage == (stageL + 2)) centerOffset = 56;
        else if (stage == (stageL + 3)) centerOffset = 112;
        else if (stage >= (stageL + 4)) centerOffset = (clipRegion.width >> 1) + 8;
        if (stage >= (stageL + 1)) {
            int i = (MainCanvas.isKeyDown(16402) ? -1 : 0) + (MainCanvas.isKeyDown(32840) ? 1 : 0);
            int keyDown;
            if (i < 0)
                keyDown = 1;
            else keyDown = 0;
            Tools.drawImage(g, arrowImages.images[keyDown], arrowX - centerOffset, arrowY, 2);

            if (i > 0)
                keyDown = 1;
            else keyDown = 0;
            Tools.drawImage(g, arrowImages.images[keyDown], arrowX + centerOffset - 14, arrowY, 0);
        }
    }

    private void updateStage() {
        if (allowMove) {
            stage++;
        }
        else {
            stage--;
            if (stage < 2) { // 退出
                clipRegion = null;
                stage = 0;
                MainCanvas.setState(4);
                isDone = true;
                fadeLevel = 0;
                barColor = 0xFF111111;
                return;
            }
        }

        if (stage == 1) { // 初始化
            Tools.openPack("/list.pak");
            panels = new ImageList();
            for (int i = 2; i <= 6; i++) {
                panels.addImage(Tools.loadImage(i));
            }
            panels.addImage(Tools.loadImage(25));
            panels.addImage(Tools.loadImage(26));
            panels.addImage(Tools.loadImage(27));
            descriptions = Tools.split(Tools.loadText(Tools.files.length - 2), '\n');
            Tools.closePack();

            int width = (winMap.width - 16) / 16 * 16;
            int height = (winMap.height - 16) / 16 * 16;
            curX = winMap.x + (winMap.width >> 1);
            curY = winMap.y + (winMap.height >> 1);
            clipRegion = new ClipRegion(2, width, height, -1, 0xFF000000, 0, 0);
            clipRegion.setText(descriptions[0]);
            textX = curX - (clipRegion.width >> 1);
            textY = curY - (clipRegion.height >> 1);

            allowMove = true;
        }
        else {
            boolean close = false;
            if (MainCanvas.isPointerIn(0 + (MainCanvas.screenWidth >> 1), 0, MainCanvas.screenWidth >> 1, 20)) {
                close = true;
            }
            if (MainCanvas.isKeyPressed(1) || clipRegion.update()) {
                close = true;
            }
            if (!close) { // 等待用户点击
                return;
            }
            stage = stage > 5 ? 5 : stage;
            allowMove = false;
        }
    }

    private void updateSkillScreen(int stageA) {
        int lastCaseItem = this.caseItem;
        firstVisible = scrollStart(bitMasks.length, this.caseItem, visibleCount);
        if (stage == 0) { // 初始化
            Tools.openPack("/list.pak");
            frameImages = new ImageList();
            skillIcons = new ImageList();
            arrowImages = new ImageList();
            panels = new ImageList();
            frameImages.addImage(Tools.loadImage(9));
            frameImages.addImage(Tools.loadImage(10));
            frameImages.addImage(Tools.loadImage(11));
            frameImages.addImage(Tools.loadImage(24));
            for (int i = 12; i <= 22; i++) {
                skillIcons.addImage(Tools.loadImage(i));
            }
            skillIcons.addImage(Tools.loadImage(28));
            skillIcons.addImage(Tools.loadImage(29));
            skillIcons.addImage(Tools.loadImage(30));
            arrowImages.addImage(Tools.loadImage(7));
            arrowImages.addImage(Tools.loadImage(8));
            for (int i = 2; i <= 6; i++) {
                panels.addImage(Tools.loadImage(i));
            }
            panels.addImage(Tools.loadImage(25));
            panels.addImage(Tools.loadImage(26));
            panels.addImage(Tools.loadImage(27));
            descriptions = Tools.split(Tools.loadText(Tools.files.length - 1), '\n');
            Tools.closePack();

            int width = (winMap.width - 32) / 16 * 16;
            int halfHeight = (winMap.height - 16 >> 1) / 16 * 16;
            int height = winMap.height <= 128 ? 32 : halfHeight;
            curX = winMap.x + (winMap.width >> 1);
            curY = winMap.y + 43;
            visibleCount = 3;
            clipRegion = new ClipRegion(2, width, height, -1, 0xFF000000, 0, 0);
            if ((bitMasks[caseItem] & unlockedMask) != 0) {
                clipRegion.setText(descriptions[caseItem + 1]);
                clipRegion.speed = 20;
            }
            else {
                clipRegion.setText(caseItem <= 7
                        ? new StringBuffer().append("\u6280\u80fd\u82af\u7247\uff0c").append(descriptions[0])
                        .append("\u53ef\u4ee5\u6309\u83dc\u5355\u952e\u76f4\u63a5\u8d2d\u4e70.").toString()
                        : "\u8d85\u4eba\u788e\u7247,\u5bfb\u627e\u4e2d......\u4e0d\u53ef\u8d2d\u4e70.");
                clipRegion.speed = 1;
            }
            textX = curX - (clipRegion.width >> 1);
            textY = curY + 8;
            columns = visibleCount;
            iconWidth = skillIcons.images[0].getWidth();
            rowWidth = clipRegion.width / columns * columns - 12;
            iconGap = (rowWidth - columns * iconWidth) / (columns - 1);
            allowMove = true;
        }
        else if (stage >= stageA + 1) {
            if (debugMode && MainCanvas.isKeyPressed(1024)) { // 调试：逐个解锁
                debugIndex++;
                if (debugIndex > 8) {
                    debugIndex = 0;
                    unlockedMask = 0xFF000000;
                }
                else {
                    unlockedMask = unlockedMask | 1 << debugIndex;
                }
            }
            clipRegion.update();
            int dir = (MainCanvas.isKeyPressed(16402) ? -1 : 0) + (MainCanvas.isKeyPressed(32840) ? 1 : 0);
            if (MainCanvas.isPointerIn(0, curY - 33 + 12 - 8, 30, 16)) {
                dir = -1;
            }
            else if (MainCanvas.isPointerIn(0 + MainCanvas.screenWidth - 30, curY - 33 + 12 - 8, 30, 16)) {
                dir = 1;
            }
            if (dir < 0) {
                caseItem--;
                if (caseItem < 0) {
                    caseItem = 0;
                }
            }
            else if (dir > 0) {
                caseItem++;
                if (caseItem >= bitMasks.length) {
                    caseItem = bitMasks.length - 1;
                }
            }
            if (dir != 0 && lastCaseItem != caseItem) {
                firstVisible = scrollStart(bitMasks.length, caseItem, visibleCount);
                if ((bitMasks[caseItem] & unlockedMask) != 0) {
                    clipRegion.setText(descriptions[caseItem + 1]);
                    clipRegion.speed = 20;
                }
                else {
                    clipRegion.setText(caseItem <= 7
                            ? new StringBuffer().append("\u6280\u80fd\u82af\u7247\uff0c").append(descriptions[0])
                            .append("\u53ef\u4ee5\u6309\u83dc\u5355\u952e\u76f4\u63a5\u8d2d\u4e70.").toString()
                            : "\u8d85\u4eba\u788e\u7247,\u5bfb\u627e\u4e2d......\u4e0d\u53ef\u8d2d\u4e70.");
                    clipRegion.speed = 1;
                }
            }
            // 图标条平滑滚动到目标位置
            targetX = winMap.x + (winMap.width - rowWidth >> 1) - firstVisible * (iconWidth + iconGap);
            if (scrollX != targetX) {
                int sign = targetX - scrollX > 0 ? 1 : -1;
                int distance = Math.abs(targetX - scrollX);
                int step = Tools.clamp(distance / 3, 5, 30);
                if (step >= distance) {
                    scrollX = targetX;
                }
                else {
                    int move = step * distance / distance;
                    scrollX = scrollX + move * sign;
                }
            }
        }
        if (allowMove) {
            stage++;
            return;
        }
        stage--;
        if (stage < 1) { // 退出
            clipRegion = null;
            frameImages = null;
            skillIcons = null;
            MainCanvas.setOverlay(false);
            MainCanvas.setState(4);
        }
    }
}
