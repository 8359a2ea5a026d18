/*
 * Draws and drives the menu screens of a 240x320 canvas: a loading bar, footer hints over a cover
 * image, help and about pages, an options page, score lists, confirmation boxes and an in-game
 * menu with vibration and music toggles. The open, request and reset methods only set flags or
 * fields on the shared GameCanvas. The draw methods paint one frame from that state, and the
 * handle methods read KeyInput and switch the canvas screen. Most draw methods set needsRedraw,
 * and handleOptionsKeys waits for it before leaving the options screen. Images come from
 * loadImages and are dropped by releaseImages, and each page paints a black fill when its image is
 * null.
 */
package unnamed;

import game.Pinball;

import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuScreen
{
    public GameCanvas game;
    public static FontRenderer fontRenderer;
    /**
     * Used only by initParticles to place particles; every draw method uses the literal 240x320
     * instead.
     */
    public int screenWidth = 240;
    public int screenHeight = 320;
    /**
     * Progress of the loading bar from 0 to 100, raised by 2 on each state-1 frame, so a full bar
     * takes 50 frames.
     */
    public int loadProgress;
    public Random random = new Random();
    public int particleCount;
    /**
     * One row of three ints per particle, filled by initParticles.
     */
    public int[][] particles;
    public final String[] optionLabels;
    public final String[] hintLines;
    public final String exitQuestion;
    public final String endGameQuestion;
    public final String onText;
    public final String offText;
    public final String scrollText;
    /**
     * Set by draw methods after painting. handleOptionsKeys clears it, so a screen change there
     * waits until at least one frame has been drawn.
     */
    public boolean needsRedraw;
    /**
     * Bounce offset of the footer arrows, kept in 0..5; arrowDirection chooses whether it grows or
     * shrinks.
     */
    public int arrowOffset;
    public boolean arrowDirection;
    public Image coverImage;
    public Image menuBackImage;
    public Image arrowImage;
    public Image buttonImage;
    public Image helpImage;
    public Image aboutImage;
    public Image hsImage;
    public Image optionImage;
    /**
     * Horizontal position of the scrolling footer text. It starts at the right screen edge and
     * drops 2 px per frame in menu mode 6.
     */
    public int scrollX = 240;
    /**
     * Index into hintLines for the footer hint shown under the cover.
     */
    public byte selectedIndex;
    /**
     * Row chosen on the options page: 0 for vibration and 1 for music.
     */
    public byte optionToggle;
    /**
     * In-game menu row from 0 to 4. The key handler and the drawing loop both skip row 2.
     */
    public byte cursor;
    
    /**
     * All six loads share one try block, so the first IOException stops the rest. For example, if
     * help.png fails, the header, options, menu-back and cover images stay null while aboutImage
     * stays set.
     */
    public final void loadImages() {
        try {
            this.aboutImage = Image.createImage("/res/about.png");
            this.helpImage = Image.createImage("/res/help.png");
            this.hsImage = Image.createImage("/res/hs.png");
            this.optionImage = Image.createImage("/res/option.png");
            this.menuBackImage = Image.createImage("/res/menuBack.png");
            this.coverImage = Image.createImage("/res/cover.png");
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Drops only the six page images. arrowImage and buttonImage are loaded lazily and kept.
     * System.gc and Thread.yield then give the VM a chance to reclaim the freed memory.
     */
    public final void releaseImages() {
        this.coverImage = null;
        this.menuBackImage = null;
        this.hsImage = null;
        this.helpImage = null;
        this.aboutImage = null;
        this.optionImage = null;
        System.gc();
        Thread.yield();
    }
    
    public final void collectGarbage() {
        System.gc();
        Thread.yield();
    }
    
    /**
     * Copies the menu strings from GameCanvas once, so later changes to GameCanvas.strings do not
     * reach this screen. The static fontRenderer is shared by every instance.
     */
    public MenuScreen(final GameCanvas game) {
        this.optionLabels = GameCanvas.loadStrings(TextIds.OPTION_LABELS);
        this.hintLines = GameCanvas.loadStrings(TextIds.HINT_LINES);
        this.exitQuestion = GameCanvas.strings[TextIds.EXIT_QUESTION];
        this.endGameQuestion = GameCanvas.strings[TextIds.END_GAME_QUESTION];
        this.onText = GameCanvas.strings[TextIds.ON];
        this.offText = GameCanvas.strings[TextIds.OFF];
        this.scrollText = GameCanvas.strings[TextIds.SCROLL_TEXT];
        this.game = game;
        MenuScreen.fontRenderer = GameCanvas.fontRenderer;
    }
    
    /**
     * Sets the canvas to state 1, which drawLoadingScreen paints as the progress bar, and starts
     * the bar at zero. randomBelow(3) gives 0 to 2 particles. Upper bounds are exclusive, so the
     * first value is 2 to 4, x is 30 to 209 and y is 40 to 279.
     */
    public final void initParticles() {
        this.game.state = 1;
        this.loadProgress = 0;
        this.particleCount = this.randomBelow(3);
        this.particles = new int[this.particleCount][3];
        for (int i = 0; i < this.particleCount; ++i) {
            this.particles[i][0] = this.randomInRange(2, 5);
            this.particles[i][1] = this.randomInRange(this.screenWidth / 8, this.screenWidth * 7 / 8);
            this.particles[i][2] = this.randomInRange(this.screenHeight / 8, this.screenHeight * 7 / 8);
        }
    }
    
    /**
     * States other than 1 and 2 draw nothing.
     */
    public final void drawLoadingScreen(final Graphics graphics) {
        switch (this.game.state) {
            case 1: {
                graphics.setClip(0, 0, 240, 320);
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                // Progress advances inside the paint call, so the bar's speed follows the frame
                // rate and it stops at 100.
                if (this.loadProgress < 100) {
                    this.loadProgress += 2;
                }
                // Three fills make an outer 160x7 frame, a 158x3 trough and the filled part. At
                // progress 50 the fill is 158*50/100 = 79 px wide.
                graphics.setColor(15246848);
                graphics.fillRect(40, 280, 160, 7);
                graphics.setColor(6029312);
                graphics.fillRect(41, 282, 158, 3);
                graphics.setColor(13369344);
                graphics.fillRect(41, 282, 158 * this.loadProgress / 100, 3);
                break;
            }
            case 2: {
                graphics.setClip(0, 0, 240, 320);
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                final TextBlock textBlock = new TextBlock(GameCanvas.strings[TextIds.CENTER_MESSAGE], 240 - this.game.margin * 2, Metrics.lineHeight, 10, Metrics.fontSize, true, GameCanvas.fontRenderer);
                textBlock.setStyle((byte)3, 0, 16777215, 0);
                // Centres the wrapped message vertically. With 3 lines of 16 px it starts at
                // (320-48)/2 = 136.
                final int messageY = (320 - textBlock.lines.length * Metrics.lineHeight) / 2;
                textBlock.draw(graphics, this.game.margin, messageY);
                final TextBlock textBlock2 = new TextBlock(GameCanvas.strings[TextIds.SCROLL_TEXT], 240 - this.game.margin * 2, Metrics.lineHeight, 10, Metrics.fontSize, true, GameCanvas.fontRenderer);
                textBlock2.setStyle((byte)3, 0, 16777215, 0);
                // Anchors the scroll text so its last line touches the bottom edge.
                final int bottomY = 320 - textBlock2.lines.length * Metrics.lineHeight;
                textBlock2.draw(graphics, this.game.margin, bottomY);
                break;
            }
        }
    }
    
    /**
     * Only sets the canvas flag; the loading work itself is done by whatever reads pendingLoading.
     */
    public final void requestLoading() {
        this.game.pendingLoading = 1;
    }
    
    public final void requestMessage() {
        this.game.pendingMessage = 1;
    }
    
    /**
     * Always repaints the cover first, then draws the hint for selectedIndex; the extra content
     * depends on the canvas menuMode.
     */
    public final void drawFooterHints(final Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        this.drawCover(graphics);
        final String text = this.hintLines[this.selectedIndex];
        final int measure = GameCanvas.fontRenderer.measure(text.toCharArray());
        if (this.game.menuMode == 2) {
            // Hints wider than 128 px go through drawLabel in a 128 px box starting at x 56.
            // Shorter hints are drawn with drawText across the full 240 px width.
            if (measure > 128) {
                this.game.drawLabel(graphics, 56, 287, 128, text);
            }
            else {
                this.game.drawText(graphics, text, 0, 287, (byte)0, new int[] { 0, 16777215 }, 240, 1, true);
            }
            // The left and right arrows move apart by arrowOffset. Because the offset holds one
            // extra frame at 0 and at 5 while the direction flips, one bounce takes 12 frames.
            this.drawArrow(graphics, 39 - this.arrowOffset, 287, 1);
            this.drawArrow(graphics, 191 + this.arrowOffset, 287, 0);
            if (this.arrowDirection) {
                if (this.arrowOffset < 5) {
                    ++this.arrowOffset;
                }
                else {
                    this.arrowDirection = false;
                }
            }
            else if (this.arrowOffset > 0) {
                --this.arrowOffset;
            }
            else {
                this.arrowDirection = true;
            }
        }
        else if (this.game.menuMode == 6) {
            this.game.drawLabel(graphics, 56, 287, 128, GameCanvas.strings[TextIds.SCROLL_TEXT]);
            // Once the text has moved past its own measured width plus 50 px to the left, the
            // position wraps back to the right edge at 240.
            if (this.scrollX > -(GameCanvas.fontRenderer.measure(this.scrollText.toCharArray()) + 50)) {
                this.scrollX -= 2;
            }
            else {
                this.scrollX = 240;
            }
        }
        this.needsRedraw = true;
    }
    
    public final void paintFooterHints(final Graphics graphics) {
        this.drawFooterHints(graphics);
    }
    
    /**
     * Sets the request flag and builds or resets the help text block before the page is drawn.
     */
    public final void openHelpPage() {
        this.game.helpPageRequested = 1;
        this.buildListPanel((byte)7);
    }
    
    public final void drawHelpPage(final Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        if (this.menuBackImage != null) {
            graphics.drawImage(this.menuBackImage, 0, 0, 0);
        }
        else {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
        }
        int headerHeight = 0;
        if (this.helpImage != null) {
            graphics.drawImage(this.helpImage, 5, 5, 0);
            headerHeight = this.helpImage.getHeight();
        }
        // The text area starts 2 px below the header image, or at y 7 when there is no header
        // image.
        int top = 5 + headerHeight + 2;
        if (this.game.helpBlock != null) {
            // The up arrow sits 13 px above the text top when scrolled down. The down arrow shows
            // while scrollPos is below the last line.
            if (this.game.helpBlock.scrollPos > 0) {
                this.drawArrow(graphics, 115, top - 9 - 4, 2);
            }
            if (this.game.helpBlock.scrollPos < this.game.helpBlock.lineCount - 1) {
                this.drawArrow(graphics, 115, 300, 3);
            }
            this.game.helpBlock.draw(graphics, this.game.margin, top + 2);
        }
        // A null left label with an empty right label draws only the right button.
        this.drawButton(graphics, null, "", 3, 217, 300);
        this.needsRedraw = true;
    }
    
    /**
     * Sets the request flag and builds or resets the about text block.
     */
    public final void openVersionInfo() {
        this.game.versionRequested = 1;
        this.buildListPanel((byte)8);
    }
    
    public final void drawVersionPage(final Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        if (this.menuBackImage != null) {
            graphics.drawImage(this.menuBackImage, 0, 0, 0);
        }
        else {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
        }
        int headerHeight = 0;
        if (this.aboutImage != null) {
            graphics.drawImage(this.aboutImage, 5, 5, 0);
            headerHeight = this.aboutImage.getHeight();
        }
        final int top = 5 + headerHeight + 2;
        if (this.game.versionBlock != null) {
            if (this.game.versionBlock.scrollPos > 0) {
                this.drawArrow(graphics, 115, top - 9 - 4, 2);
            }
            if (this.game.versionBlock.scrollPos < this.game.versionBlock.lineCount - 1) {
                this.drawArrow(graphics, 115, 300, 3);
            }
            this.game.versionBlock.draw(graphics, this.game.margin, top + 2);
        }
        this.needsRedraw = true;
        this.drawButton(graphics, null, "", 3, 217, 300);
    }
    
    /**
     * Shows only the vibration row. optionToggle chooses whether arrows are drawn beside it.
     */
    public final void drawOptionsPage(final Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        if (this.menuBackImage != null) {
            graphics.drawImage(this.menuBackImage, 0, 0, 0);
        }
        else {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
        }
        int headerHeight = 0;
        if (this.optionImage != null) {
            graphics.drawImage(this.optionImage, 5, 5, 0);
            headerHeight = this.optionImage.getHeight();
        }
        final int contentTop = 5 + headerHeight;
        // Centres a four-line area under the header. With a 40 px header and 16 px lines:
        // contentTop 45, startY = 45 + (320-45-64)/2 = 150, and the row is drawn at 166.
        final int startY = contentTop + (320 - contentTop - Metrics.lineHeight * 4) / 2;
        String label;
        if (this.game.vibrationOn) {
            label = GameCanvas.strings[TextIds.VIBRATION_LABEL] + ": " + onText;
        }
        else {
            label = GameCanvas.strings[TextIds.VIBRATION_LABEL] + ": " + offText;
        }
        final int rowY = startY + Metrics.lineHeight;
        GameCanvas.drawWrapped(graphics, label, 40, rowY, 16777215, 160, 10, Metrics.fontSize, (byte)3, true, GameCanvas.fontRenderer);
        // Arrows appear only while the vibration row is selected (optionToggle 0).
        if (this.optionToggle == 0) {
            this.drawArrow(graphics, 31, rowY, 1);
            this.drawArrow(graphics, 200, rowY, 0);
        }
        this.needsRedraw = true;
        this.drawButton(graphics, null, "", 3, 217, 300);
    }
    
    /**
     * Turns the list on and scrolls it back to the first entry.
     */
    public final void resetListScroll() {
        this.game.listActive = 1;
        this.game.listOffset = 0;
    }
    
    /**
     * Lists at most 8 stored scores from the canvas starting at listOffset, and also writes
     * visibleRows back to the canvas for the key handling that scrolls the list.
     */
    public final void drawHighScores(final Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        int headerHeight = 0;
        final int lineHeight = Metrics.lineHeight;
        if (this.menuBackImage != null) {
            graphics.drawImage(this.menuBackImage, 0, 0, 0);
        }
        else {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
        }
        if (this.hsImage != null) {
            headerHeight = this.hsImage.getHeight();
            graphics.drawImage(this.hsImage, 5, 5, 0);
        }
        int rowY = 5 + headerHeight + Metrics.lineHeight;
        final int listHeight = 320 - rowY - 20 - 5;
        final int listWidth = 240 - this.game.margin * 2;
        // Each row takes 1.5 line heights. With a 40 px header and 16 px lines: rowY 61,
        // listHeight 320-61-25 = 234, so 234/24 = 9 rows.
        this.game.visibleRows = listHeight / (lineHeight + lineHeight / 2);
        for (int i = 0; i < this.game.visibleRows; ++i) {
            if (i < 8) {
                // Name and score are drawn at the same y with different alignment codes (0 and 1),
                // so both sit on one row.
                GameCanvas.drawWrapped(graphics, (i + this.game.listOffset + 1) + "." + this.game.scoreNames[i + this.game.listOffset] + " ", this.game.margin + 24, rowY, 0, listWidth - 48, 10, Metrics.fontSize, (byte)0, true, GameCanvas.fontRenderer);
                String grouped = "";
                final String scoreText = "" + this.game.scoreValues[i + this.game.listOffset];
                final int firstGroupLength = GameCanvas.firstGroupLength(scoreText);
                // insert a thousands separator after every third digit
                for (int j = 0; j < scoreText.length(); ++j) {
                    grouped += scoreText.substring(j, j + 1);
                    // A comma follows the first group and then every third digit after it, but
                    // never after the last digit. With a first group of 1, 1234567 becomes
                    // 1,234,567.
                    if (j + 1 >= firstGroupLength && (j + 1 - firstGroupLength) % 3 == 0 && j + 1 < scoreText.length()) {
                        grouped += ",";
                    }
                }
                GameCanvas.fontRenderer.measure(((i + this.game.listOffset + 1) + "." + grouped + " ").toCharArray());
                GameCanvas.drawWrapped(graphics, grouped, this.game.margin + 24, rowY, 0, listWidth - 48, 10, Metrics.fontSize, (byte)1, true, GameCanvas.fontRenderer);
                rowY += Metrics.lineHeight + Metrics.lineHeight / 2;
            }
        }
        // The down arrow shows while entries remain below the visible window of the 8-entry list.
        if (this.game.visibleRows + this.game.listOffset < 8) {
            this.drawArrow(graphics, 115, 291, 3);
        }
        if (this.game.listOffset > 0) {
            this.drawArrow(graphics, 115, 5 + headerHeight + Metrics.lineHeight - 12, 2);
        }
        this.drawButton(graphics, null, "", 3, 217, 300);
        this.needsRedraw = true;
    }
    
    /**
     * Only sets the canvas flag; nothing is drawn here.
     */
    public final void openCredits() {
        this.game.creditsRequested = 1;
    }
    
    /**
     * Index 0 asks the exit question and index 1 the end-game question. Any other index gives an
     * empty box.
     */
    public final void drawTitledBox(final Graphics graphics, final int index) {
        graphics.setClip(0, 0, 240, 320);
        String text = "";
        switch (index) {
            case 0: {
                text = this.exitQuestion;
                break;
            }
            case 1: {
                text = this.endGameQuestion;
                break;
            }
        }
        // backdrop 1 draws the table and then paints a band over the top. The band is 51 px tall
        // for headerStyle 7 and 27 px otherwise. backdrop 2 draws the main menu behind the box
        // instead.
        if (this.game.backdrop == 1) {
            this.game.table.draw(graphics);
            graphics.setColor(this.game.headerColor);
            if (this.game.headerStyle != 7) {
                graphics.setClip(0, 0, 240, 27);
                graphics.fillRect(0, 0, 240, 27);
            }
            else {
                graphics.setClip(0, 0, 240, 51);
                graphics.fillRect(0, 0, 240, 51);
            }
        }
        else if (this.game.backdrop == 2) {
            this.drawFooterHints(graphics);
        }
        // Text wraps to 152 px. The box is three line heights taller than the text: 2 lines at 16
        // px give 80 px, and boxTop = (320-80)/2 = 120.
        final TextBlock textBlock = new TextBlock(text, 152, Metrics.lineHeight, 10, Metrics.fontSize, true, GameCanvas.fontRenderer);
        textBlock.setStyle((byte)3, 0, 16777215, 0);
        final int boxHeight = (textBlock.lines.length + 3) * Metrics.lineHeight;
        final int boxTop = (320 - boxHeight) / 2;
        // Resets the clip that backdrop 1 narrowed to the header band, so the box can paint
        // anywhere.
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0);
        graphics.fillRect(32, boxTop + 12, 156, boxHeight - 4);
        // One-pixel stripes alternate between the two colours on even and odd rows, giving a
        // scanline fill over the black base.
        for (int i = 2; i < boxHeight - 2; ++i) {
            if (i % 2 == 0) {
                graphics.setColor(7602176);
            }
            else {
                graphics.setColor(0);
            }
            graphics.fillRect(42, boxTop + i, 156, 1);
        }
        textBlock.draw(graphics, 44, boxTop + Metrics.lineHeight * 3 / 2);
        this.drawButton(graphics, "", "", 3, 217, 300);
    }
    
    /**
     * The labels are not drawn as text. A null label skips that button, and any non-null value
     * shows it.
     */
    public final void drawButton(final Graphics graphics, final String leftLabel, final String rightLabel, final int leftX, final int rightX, final int y) {
        if (this.buttonImage == null) {
            try {
                this.buttonImage = Image.createImage("/res/button.png");
            }
            catch (IOException ex) {}
        }
        final int halfWidth = this.buttonImage.getWidth() / 2;
        final int height = this.buttonImage.getHeight();
        if (leftLabel != null) {
            graphics.setClip(0, 0, 240, 320);
            // Each button shows half of the button image through a clip. The left one draws the
            // image shifted left by halfWidth, so its right half appears at leftX. The right one
            // shows the image's left half at rightX.
            graphics.setClip(leftX, y, halfWidth, height);
            graphics.drawImage(this.buttonImage, leftX - halfWidth, y, 0);
        }
        if (rightLabel != null) {
            graphics.setClip(0, 0, 240, 320);
            graphics.setClip(rightX, y, halfWidth, height);
            graphics.drawImage(this.buttonImage, rightX, y, 0);
        }
        // Leaves the full-screen clip in place for the next drawing call.
        graphics.setClip(0, 0, 240, 320);
    }
    
    /**
     * Without a cover image, falls back to a black screen with entry 18 of the cover lines drawn
     * full width at y 106.
     */
    private void drawCover(final Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        if (this.coverImage != null) {
            graphics.drawImage(this.coverImage, 0, 0, 0);
            return;
        }
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        final TextBlock textBlock = new TextBlock(GameCanvas.loadStrings(TextIds.COVER_LINES)[18], 240, Metrics.lineHeight, 10, Metrics.fontSize, true, GameCanvas.fontRenderer);
        textBlock.setStyle((byte)3, 0, 16777215, 0);
        textBlock.draw(graphics, 0, 106);
    }
    
    public final void drawArrow(final Graphics graphics, final int x, final int y, final int direction) {
        if (this.arrowImage == null) {
            try {
                this.arrowImage = Image.createImage("/res/arrow.png");
            }
            catch (IOException ex) {}
        }
        // the arrow image holds 9x9 frames side by side, one per direction
        graphics.setClip(x, y, 9, 9);
        // Shifting by direction*9 brings that frame under the clip. Direction 3 draws at x-27, so
        // the fourth frame shows; in this file 0 is used for right, 1 for left, 2 for up and 3 for
        // down.
        graphics.drawImage(this.arrowImage, x - direction * 9, y, 0);
        graphics.setClip(0, 0, 240, 320);
    }
    
    /**
     * Returns 0 up to limit-1; limit must not be zero.
     */
    private int randomBelow(final int limit) {
        return Math.abs(this.random.nextInt()) % limit;
    }
    
    /**
     * max is exclusive: randomInRange(2, 5) returns 2, 3 or 4. max must be greater than min.
     */
    private int randomInRange(final int min, final int max) {
        return Math.abs(this.random.nextInt()) % (max - min) + min;
    }
    
    /**
     * Sets the canvas request flag and returns the in-game menu to its first row.
     */
    public final void resetCursor() {
        this.game.cursorRequested = 1;
        this.cursor = 0;
    }
    
    /**
     * Paints the striped panel and the menu rows, then checks whether a confirmed end-game dialog
     * should move the canvas on.
     */
    public final void drawMenuItems(final Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        final int panelTop = (320 - Metrics.panelHeight) / 2;
        graphics.setColor(0);
        graphics.fillRect(32, panelTop + 12, 160, Metrics.panelHeight - 4);
        for (int i = 2; i < Metrics.panelHeight - 2; ++i) {
            if (i % 2 == 0) {
                graphics.setColor(7602176);
            }
            else {
                graphics.setColor(0);
            }
            graphics.fillRect(42, panelTop + i, 156, 1);
        }
        // The first row is drawn one line below the panel's text top, and rows are two line
        // heights apart.
        int firstRowY = panelTop + Metrics.lineHeight * 3 / 2;
        int rowY = firstRowY + Metrics.lineHeight;
        int j = 0;
        while (j < this.optionLabels.length) {
            // Label index 2 is skipped, so rows 0, 1, 3 and 4 are drawn, matching the cursor moves
            // in handleMenuKeys.
            if (j == 2) {
                ++j;
            }
            if (j == this.cursor) {
                // The bar starts 3 px above the text baseline row and is two pixels taller than a
                // line.
                MenuScreen.drawHighlightBar(graphics, rowY - 3);
            }
            if (j == 1 || j == 2) {
                final String prefix = this.optionLabels[j] + ":";
                String line;
                if (j == 1) {
                    if (this.game.vibrationOn) {
                        line = prefix + this.onText;
                    }
                    else {
                        line = prefix + this.offText;
                    }
                }
                else if (this.game.musicOn) {
                    line = prefix + this.onText;
                }
                else {
                    line = prefix + this.offText;
                }
                this.game.drawText(graphics, line, 44, rowY, (byte)2, new int[] { 16777215, 0 }, 152, 10, true);
            }
            else {
                this.game.drawText(graphics, this.optionLabels[j], 44, rowY, (byte)2, new int[] { 16777215, 0 }, 152, 10, true);
            }
            rowY += Metrics.lineHeight * 2;
            ++j;
        }
        this.drawButton(graphics, "", "", 3, 217, 300);
        // Acts once per dismissal: clearing dismissed before the transition stops later frames
        // from repeating transition(4).
        if (this.game.activeDialog != null && this.game.activeDialog.dismissed) {
            final Dialog dialog = this.game.findDialog(GameCanvas.END_GAME_DIALOG);
            if (dialog != null && dialog.confirmed) {
                this.game.activeDialog.dismissed = false;
                this.game.transition((byte)4);
            }
        }
    }
    
    /**
     * Draws an outer bar 150 px wide and an inner bar inset by 2 px on every side, giving a 2 px
     * border.
     */
    private static void drawHighlightBar(final Graphics graphics, final int y) {
        graphics.setClip(0, 0, 240, 320);
        final int barHeight = Metrics.lineHeight + 2;
        graphics.setColor(16542474);
        graphics.fillRect(45, y, 150, barHeight);
        graphics.setColor(9699328);
        graphics.fillRect(47, y + 2, 146, barHeight - 4);
    }
    
    /**
     * Panel 7 builds the help block and panel 8 the about block. Each block is created only on
     * first use, and later calls only restyle it and scroll it back to the top.
     */
    private void buildListPanel(final byte panel) {
        int headerHeight = 0;
        switch (panel) {
            case 7: {
                if (this.helpImage != null) {
                    headerHeight = this.helpImage.getHeight();
                }
                // The visible height works out to 293 minus the header height. With a 40 px header
                // and 16 px lines that is 253, so the block shows 253/16 = 15 lines.
                final int textHeight = 320 - (5 + headerHeight + 2) - 20 - Metrics.lineHeight;
                final int visibleHeight = textHeight + Metrics.lineHeight;
                if (this.game.helpBlock == null) {
                    this.game.helpBlock = new TextBlock(GameCanvas.strings[TextIds.HELP_TEXT], 240 - this.game.margin * 2, Metrics.lineHeight, visibleHeight / Metrics.lineHeight, Metrics.fontSize, true, GameCanvas.fontRenderer);
                }
                this.game.helpBlock.setStyle((byte)3, 0, 16777215, 0);
                this.game.helpBlock.scrollPos = 0;
                this.game.helpBlock.scrollbar.offset = 0;
                break;
            }
            case 8: {
                if (this.aboutImage != null) {
                    headerHeight = this.aboutImage.getHeight();
                }
                final String[] aboutLines = GameCanvas.loadStrings(TextIds.ABOUT_LINES);
                // The second-to-last about line is replaced by the MIDlet-Version attribute from
                // the application descriptor. This only takes effect the first time, since an
                // existing versionBlock is kept.
                aboutLines[aboutLines.length - 2] = Pinball.pinball.getAppProperty("MIDlet-Version");
                final int textHeight = 320 - (5 + headerHeight + 2) - 20 - Metrics.lineHeight;
                final int visibleHeight = textHeight + Metrics.lineHeight;
                if (this.game.versionBlock == null) {
                    this.game.versionBlock = new TextBlock(aboutLines, 240 - this.game.margin * 2, Metrics.lineHeight, visibleHeight / Metrics.lineHeight, Metrics.fontSize, true, GameCanvas.fontRenderer);
                }
                this.game.versionBlock.setStyle((byte)3, 0, 16777215, 0);
                this.game.versionBlock.scrollPos = 0;
                this.game.versionBlock.scrollbar.offset = 0;
                break;
            }
        }
    }
    
    /**
     * Up or down switches between the vibration and music rows. Fire, left or right toggles the
     * chosen setting. The right soft key asks to leave.
     */
    public final void handleOptionsKeys() {
        if (KeyInput.isPressed(KeyInput.DOWN) || KeyInput.isPressed(KeyInput.UP)) {
            if (this.optionToggle == 0) {
                this.optionToggle = 1;
            }
            else {
                this.optionToggle = 0;
            }
        }
        else if (KeyInput.isPressed(KeyInput.FIRE) || KeyInput.isPressed(KeyInput.LEFT) || KeyInput.isPressed(KeyInput.RIGHT)) {
            if (this.optionToggle == 0) {
                this.game.toggleVibration();
            }
            else {
                this.game.musicOn = !this.game.musicOn;
            }
        }
        else if (KeyInput.isPressed(KeyInput.RIGHT_SOFT)) {
            this.game.pendingSelect = true;
        }
        // Leaving to screen 2 waits until a draw has set needsRedraw, so a press arriving before
        // the first paint is held until after it.
        if (this.game.pendingSelect && this.needsRedraw) {
            this.needsRedraw = false;
            this.game.pendingSelect = false;
            this.game.setScreen((byte)2);
        }
    }
    
    /**
     * The right soft key and Fire on row 0 do the same thing: clear exitRequested, go to screen 0
     * and, at menu index 9 in mode 0 or 1 with vibration on, pass -1 to the dialog handler.
     */
    public final void handleMenuKeys() {
        if (KeyInput.isPressed(KeyInput.RIGHT_SOFT)) {
            this.game.exitRequested = false;
            this.game.setScreen((byte)0);
            if ((this.game.menuMode == 0 && this.game.menuIndex == 9) || (this.game.menuMode == 1 && this.game.menuIndex == 9)) {
                if (this.game.vibrationOn && this.game.dialogHandler != null) {
                    this.game.dialogHandler.handleResult(-1);
                }
            }
        }
        else if (KeyInput.isPressed(KeyInput.UP)) {
            // Row 2 is skipped in both directions. Up from 3 goes through 2 to 1, and down from 1
            // goes through 2 to 3, so the cursor only rests on 0, 1, 3 or 4.
            if (this.cursor > 0) {
                --this.cursor;
            }
            if (this.cursor == 2) {
                --this.cursor;
            }
        }
        else if (KeyInput.isPressed(KeyInput.DOWN)) {
            if (this.cursor < 4) {
                ++this.cursor;
            }
            if (this.cursor == 2) {
                ++this.cursor;
            }
        }
        else if (KeyInput.isPressed(KeyInput.FIRE) || KeyInput.isPressed(KeyInput.LEFT_SOFT)) {
            switch (this.cursor) {
                case 0: {
                    this.game.exitRequested = false;
                    this.game.setScreen((byte)0);
                    if ((this.game.menuMode == 0 && this.game.menuIndex == 9) || (this.game.menuMode == 1 && this.game.menuIndex == 9)) {
                        if (this.game.vibrationOn && this.game.dialogHandler != null) {
                            this.game.dialogHandler.handleResult(-1);
                        }
                    }
                    return;
                }
                case 1: {
                    this.game.toggleVibration();
                    return;
                }
                case 2: {
                    this.game.musicOn = !this.game.musicOn;
                    return;
                }
                // Rows 3 and 4 both open screen 3 and differ only in confirmChoice (1 or 0), which
                // the confirmation screen reads.
                case 3: {
                    this.game.setScreen((byte)3);
                    this.game.confirmChoice = 1;
                    return;
                }
                case 4: {
                    this.game.setScreen((byte)3);
                    this.game.confirmChoice = 0;
                    break;
                }
            }
        }
    }
    
    /**
     * Same layout as drawHighScores, but takes name and score pairs from array rows, using column
     * 0 for the name and column 1 for the score. The row count and the down arrow follow
     * array.length.
     */
    public final void drawScoreList(final Graphics graphics, final String[][] array) {
        graphics.setClip(0, 0, 240, 320);
        int headerHeight = 0;
        final int lineHeight = Metrics.lineHeight;
        if (this.menuBackImage != null) {
            graphics.drawImage(this.menuBackImage, 0, 0, 0);
        }
        else {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
        }
        if (this.hsImage != null) {
            headerHeight = this.hsImage.getHeight();
            graphics.drawImage(this.hsImage, 5, 5, 0);
        }
        // With a null array only the background and header are drawn. The button is skipped and
        // needsRedraw is left unchanged.
        if (array == null) {
            return;
        }
        int rowY = 5 + headerHeight + Metrics.lineHeight;
        final int listHeight = 320 - rowY - 20 - 5;
        final int listWidth = 240 - this.game.margin * 2;
        this.game.visibleRows = listHeight / (lineHeight + lineHeight / 2);
        for (int i = 0; i < this.game.visibleRows; ++i) {
            if (i < array.length) {
                GameCanvas.drawWrapped(graphics, (i + this.game.listOffset + 1) + "." + array[i + this.game.listOffset][0] + " ", this.game.margin + 24, rowY, 0, listWidth - 48, 10, Metrics.fontSize, (byte)0, true, GameCanvas.fontRenderer);
                String grouped = "";
                final String scoreText = "" + array[i + this.game.listOffset][1];
                final int firstGroupLength = GameCanvas.firstGroupLength(scoreText);
                // insert a thousands separator after every third digit
                for (int j = 0; j < scoreText.length(); ++j) {
                    grouped += scoreText.substring(j, j + 1);
                    if (j + 1 >= firstGroupLength && (j + 1 - firstGroupLength) % 3 == 0 && j + 1 < scoreText.length()) {
                        grouped += ",";
                    }
                }
                GameCanvas.fontRenderer.measure(((i + this.game.listOffset + 1) + "." + grouped + " ").toCharArray());
                GameCanvas.drawWrapped(graphics, grouped, this.game.margin + 24, rowY, 0, listWidth - 48, 10, Metrics.fontSize, (byte)1, true, GameCanvas.fontRenderer);
                rowY += Metrics.lineHeight + Metrics.lineHeight / 2;
            }
        }
        // The down arrow shows while rows remain after the visible window.
        if (this.game.visibleRows + this.game.listOffset < array.length) {
            this.drawArrow(graphics, 115, 291, 3);
        }
        if (this.game.listOffset > 0) {
            this.drawArrow(graphics, 115, 5 + headerHeight + Metrics.lineHeight - 12, 2);
        }
        this.drawButton(graphics, null, "", 3, 217, 300);
        this.needsRedraw = true;
    }
}
