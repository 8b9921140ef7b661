/*
 * Draws a full-screen menu canvas with a title bar, an optional greeting line, a logo and a list
 * of KeyedCommand items. Colours come from application properties, with built-in defaults when a
 * property is absent. The title bar and the unselected list are each rendered once into cached
 * images, which are rebuilt only when the canvas width changes. Each paint draws those images and
 * then redraws only the selected row in the highlight colours. Key presses move selectedIndex, or
 * shift scrollOffset when the target row would fall outside the visible band, and FIRE or 5 passes
 * the selected item to the app's onCommand.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class MenuScreen extends Canvas {

    private final Font smallFont;
    private final Font font;
    private final MidletApp app;

    private final Image logoImage;
    private Image titleImage, menuImage, iconImage;
    private int iconSize;

    private final KeyedCommand[] menuItems;

    private final int lineHeight;
    private final int itemHeight;

    private final int menuTitleBgColor;
    private final int menuTitleBorderColor;
    private final int menuTitleFontColor;

    private final int menuBgColor;
    private final int menuFontColor;

    private final int menuSelectFontColor;
    private final int menuSelectBgColor;
    private final int menuSelectBorderColor;

    private final boolean showUser;
    private final boolean centerLogo;

    private int selectedIndex, scrollOffset;

    /**
     * Returns null instead of throwing when the resource cannot be loaded, so both images are
     * optional and every use checks for null.
     */
    private static Image loadImage(final String filename) {
        try {
            return Image.createImage(filename);
        } catch (final Exception ex) {
            return null;
        }
    }

    /**
     * paint indexes menuItems with selectedIndex, which starts at 0, so the array needs at least
     * one item.
     */
    public MenuScreen(final MidletApp app, final KeyedCommand[] menuItem) {

        smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

        this.setTitle(Helper.STR_APP_TITLE);

        this.setFullScreenMode(true);

        final MIDlet midlet = app.getMidlet();

        this.app = app;

        this.menuItems = menuItem;

        this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
        this.lineHeight = font.getHeight();

        this.menuTitleBgColor = MidletApp.parseInt(midlet.getAppProperty("MenuTitleBackgroundColor"), 0x282828);
        this.menuTitleBorderColor = MidletApp.parseInt(midlet.getAppProperty("MenuTitleBorderColor"), 0x3B3B3B);
        this.menuTitleFontColor = MidletApp.parseInt(midlet.getAppProperty("MenuTitleFontColor"), 0xFF9905);
        this.menuBgColor = MidletApp.parseInt(midlet.getAppProperty("MenuBackgroundColor"), 0x000000);
        this.menuFontColor = MidletApp.parseInt(midlet.getAppProperty("MenuFontColor"), 0x499BD5);
        this.menuSelectFontColor = MidletApp.parseInt(midlet.getAppProperty("MenuSelectFontColor"), 0x499BD5);
        this.menuSelectBgColor = MidletApp.parseInt(midlet.getAppProperty("MenuSelectBackgroundColor"), 0x0E283A);
        this.menuSelectBorderColor = MidletApp.parseInt(midlet.getAppProperty("MenuSelectBorderColor"), 0x323232);

        this.showUser = MidletApp.parseBoolean(midlet.getAppProperty("MenuShowUser"), true);
        this.centerLogo = MidletApp.parseBoolean(midlet.getAppProperty("MenuCenterLogo"), true);

        this.logoImage = loadImage("/hovr/hovr.png");
        this.iconImage = loadImage("/hovr/icon.png");

        if (iconImage != null) {
            // The icons are square, so the strip's height is each icon's side. With no icon image,
            // iconSize stays 0 and rows are sized by the font alone.
            this.iconSize = iconImage.getHeight();
        }

        // Each row fits the taller of the text line and the icon, plus 2 pixels above and 2 below;
        // for example, a 20-pixel font and a 16-pixel icon give 24.
        this.itemHeight = ((lineHeight > iconSize) ? lineHeight : iconSize) + 2 + 2;
    }

    // The icon image is a horizontal strip of square icons; row selects one of them
    private void drawIcon(final Graphics g, final int row, final int x, final int y) {
        if (iconImage != null) {

            final int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();

            g.setClip(x, y, iconSize, iconSize);
            // Shifting the strip left by row icon widths places the wanted icon under the
            // temporary clip; with 16-pixel icons, row 2 is drawn at x - 32. The saved clip is
            // restored afterwards so later drawing is not confined to the icon.
            g.drawImage(iconImage, x - (row * iconSize), y, Graphics.TOP | Graphics.LEFT);
            g.setClip(cx, cy, cw, ch);
        }
    }

    private Image buildMenuImage() {
        final int width = getWidth();

        // All rows are rendered once in the normal colours. A width change forces a rebuild so
        // that rows still span the full canvas.
        if ((menuImage == null) || (menuImage.getWidth() != width)) {

            menuImage = Image.createImage(width, itemHeight * menuItems.length);

            final Graphics g = menuImage.getGraphics();
            g.setFont(font);

            for (int i = 0; i < menuItems.length; i++) {
                drawMenuItem(menuItems[i], g, width, i, 0, menuBgColor, menuBgColor, menuFontColor);
            }
        }
        return menuImage;
    }

    private void drawMenuItem(final KeyedCommand menuItem, final Graphics g, final int width, final int i, final int y, final int bgColor, final int borderColor, final int fontColor) {

        // Row i starts i row heights below y, so the same routine draws into the cached image with
        // y of 0 and onto the canvas at the menu's offset.
        final int yy = y + (itemHeight * i);

        g.setColor(bgColor);
        g.fillRect(0, yy, width, itemHeight);

        g.setColor(borderColor);
        g.drawRect(0, yy, width, itemHeight);

        final String command = menuItem.getPrimaryText();
        final int icon;

        // Chooses the icon column from the item's primary text. Any command not listed gets column
        // 3, and the title bar uses column 0.
        if ("cmd:start".equals(command)) {
            icon = 1;
        } else if ("cmd:login".equals(command)) {
            icon = 2;
        } else if ("cmd:exit".equals(command)) {
            icon = 6;
        } else if ("cmd:help".equals(command)) {
            icon = 4;
        } else if ("cmd:community".equals(command)) {
            icon = 5;
        } else {
            icon = 3;
        }

        // The icon and the label are each centred vertically in the row, and the label starts 5
        // pixels past the icon's right edge.
        drawIcon(g, icon, 5, yy + ((itemHeight - iconSize) / 2));

        g.setColor(fontColor);
        g.drawString(menuItem.getLabel(), 10 + iconSize, yy + ((itemHeight - font.getHeight()) / 2), Graphics.TOP | Graphics.LEFT);
    }

    private Image buildTitleImage() {
        if (getTitle() == null) {
            return null;
        }

        final int width = getWidth();

        if ((titleImage == null) || (titleImage.getWidth() != width)) {

            // The height is 3 pixels, plus the taller of icon and font, plus 3 more; a 20-pixel
            // font with a 16-pixel icon gives 26.
            final int height = 3 + ((((iconSize > font.getHeight()) ? iconSize : font.getHeight()) + 3));

            titleImage = Image.createImage(width, height);

            final Graphics g = titleImage.getGraphics();

            g.setColor(menuTitleBgColor);
            g.fillRect(0, 0, width, height);

            g.setColor(menuTitleBorderColor);
            g.drawLine(0, height - 1, width, height - 1);

            final int icon = 0;
            drawIcon(g, icon, 4, 3);

            g.setFont(font);
            g.setColor(menuTitleFontColor);
            g.drawString(this.getTitle(), 8 + iconSize, (height - font.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
        }
        return titleImage;
    }

    protected final void paint(final Graphics g) {
        Image image;
        int y = 0;
        final int width = getWidth(), height = getHeight();

        g.setColor(menuBgColor);
        g.fillRect(0, 0, this.getWidth(), this.getHeight());

        if ((image = buildTitleImage()) != null) {
            g.drawImage(image, 0, 0, Graphics.TOP | Graphics.LEFT);
            y += image.getHeight();
            // Clipping below the title bar keeps scrolled content from drawing over it.
            g.setClip(0, image.getHeight(), width, this.getHeight() - image.getHeight());
        }

        // scrollOffset only ever decreases below 0 or is clamped back to 0, so the translation
        // moves the greeting, logo and list up together while the title bar stays fixed.
        g.translate(0, scrollOffset);

        if (showUser) {
            String user = null;

            // User info is read from the record store on every repaint. Only a three-element
            // result is used, and its first element is the user name.
            final String[] userInfo = RecordIo.readUserInfo();

            if ((userInfo != null) && (userInfo.length == 3)) {
                user = userInfo[0];
            }

            g.setColor(menuFontColor);
            g.setFont(smallFont);

            String str = "Unregistered";

            if (user != null) {
                str = "Welcome " + user;
            }

            g.drawString(str, width - smallFont.stringWidth(str) - 5, y, Graphics.TOP | Graphics.LEFT);

            y += smallFont.getHeight();
        }

        if ((image = logoImage) != null) {
            // The logo is centred when centerLogo is set, and otherwise placed 5 pixels from the
            // left edge.
            g.drawImage(image, centerLogo ? ((width - image.getWidth()) / 2) : 5, y, Graphics.TOP | Graphics.LEFT);
            y += image.getHeight();
        }

        int offset = y;

        if ((image = buildMenuImage()) != null) {
            g.drawImage(image, 0, offset, Graphics.TOP | Graphics.LEFT);
            // The canvas Graphics needs the large font set before drawMenuItem draws the label of
            // the highlighted row.
            g.setFont(font);

            // Redraw the selected item on top of the cached menu image
            drawMenuItem(menuItems[selectedIndex], g, width, selectedIndex, offset, menuSelectBgColor, menuSelectBorderColor, menuSelectFontColor);

            offset += image.getHeight();
        }
    }

    protected final void keyPressed(final int keyCode) {
        // LEFT and UP both move up, and RIGHT and DOWN both move down. Keys with no matching game
        // action fall back to the number keys 2, 5 and 8.
        switch (this.getGameAction(keyCode)) {
            case Canvas.LEFT:
            case Canvas.UP:
                moveUp();
                break;
            case Canvas.RIGHT:
            case Canvas.DOWN:
                moveDown();
                break;
            case Canvas.FIRE:
                selectItem();
                break;
            default:
                switch (keyCode) {
                    case Canvas.KEY_NUM2:
                        moveUp();
                        break;
                    case Canvas.KEY_NUM5:
                        selectItem();
                        break;
                    case Canvas.KEY_NUM8:
                        moveDown();
                        break;
                    default:
                        break;
                }
                break;
        }
    }

    private final void selectItem() {
        final KeyedCommand command = menuItems[selectedIndex];

        if (menuItems != null) {
            app.onCommand(command);
        }
    }

    private final void moveDown() {

        if (selectedIndex + 1 < menuItems.length) {
            // When the next row would leave the visible band, the list scrolls up by one row
            // instead and the selection stays where it is, so reaching that row can take more than
            // one press.
            if (isItemVisible(selectedIndex + 1)) {
                selectedIndex++;
            } else {
                scrollOffset -= itemHeight;
            }
            repaint();
        }
    }

    private final void moveUp() {
        if (selectedIndex - 1 >= 0) {
            if (isItemVisible(selectedIndex - 1)) {
                selectedIndex--;
            } else {
                scrollOffset += itemHeight;

                if (scrollOffset > 0) {
                    scrollOffset = 0;
                }
            }
        } else {
            // Pressing up on the first item still scrolls back toward the top so the greeting and
            // logo come into view again; the 0 clamp stops the content from moving below its
            // start.
            scrollOffset += itemHeight;

            if (scrollOffset > 0) {
                scrollOffset = 0;
            }
        }

        repaint();
    }

    private boolean isItemVisible(final int i) {
        // Adds up the row's on-screen top from the scroll offset, a small-font line, the title bar
        // height, the logo height and i rows. The row counts as visible only if it starts at least
        // one row below the top and leaves room for two rows beneath it. For example, with a
        // height of 320 and itemHeight of 24, tops from 24 to 272 pass.
        int docPos = scrollOffset + smallFont.getHeight();
        Image image;

        if ((image = buildTitleImage()) != null) {
            docPos += image.getHeight();
        }

        if ((image = logoImage) != null) {
            docPos += image.getHeight();
        }

        docPos += (i * itemHeight);

        if (docPos < itemHeight) {
            return false;
        }

        if (docPos + (itemHeight << 1) > this.getHeight()) {
            return false;
        }

        return true;
    }

    protected final void showNotify() {
        setFullScreenMode(true);
    }
}
