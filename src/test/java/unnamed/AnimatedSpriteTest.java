/*
 * Builds sprites on solid-colour sheets and checks three things: the cell offsets each layout mode
 * computes, which pixels a draw paints for the current cell, and how advance walks a byte
 * sequence. The helpers build a sheet, set a layout and read one pixel back, with white meaning
 * nothing was drawn there.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** Sprite sheet layouts, drawing and animation sequences (images come from MicroEmulator). */
public class AnimatedSpriteTest {
  static final int RED = 0xFF0000, BLUE = 0x0000FF;

  /**
   * Phone.start gives Image.createImage a running MicroEmulator device.
   */
  @BeforeClass
  public static void phone() throws Exception {
    Phone.start();
  }

  /** A sheet of equal cells side by side, cell i in colours[i]. */
  static Image sheet(int cellWidth, int height, int... colours) {
    // sheet(10, 10, RED, BLUE) is 20 by 10: red at x 0 to 9 and blue at x 10 to 19.
    Image image = Image.createImage(cellWidth * colours.length, height);
    Graphics g = image.getGraphics();
    for (int i = 0; i < colours.length; i++) {
      g.setColor(colours[i]);
      g.fillRect(i * cellWidth, 0, cellWidth, height);
    }
    return image;
  }

  static AnimatedSprite sprite(Image image, int[] layout, int cells, int type) {
    AnimatedSprite sprite = new AnimatedSprite();
    sprite.setImage(image);
    sprite.setLayout(layout, cells, type);
    return sprite;
  }

  static int pixel(Image image, int x, int y) {
    int[] rgb = new int[1];
    image.getRGB(rgb, 0, 1, x, y, 1, 1);
    // The mask drops alpha, so the result compares directly with RED, BLUE or white.
    return rgb[0] & 0xFFFFFF;
  }

  @Test
  public void layoutsGiveEachCellItsPlace() {
    // Mode 2 splits the 120-wide sheet into four cells of 120 / 4 = 30.
    AnimatedSprite equal = sprite(sheet(30, 10, 0, 0, 0, 0), new int[] { 4 }, 1, 2);
    assertEquals(30, equal.frameWidth);
    assertArrayEquals(new int[] { 0, 30, 60, 90 }, equal.cellLayout);

    // One (offset, width) pair per cell, and each offset sums the widths before it: 0, 10, 30.
    AnimatedSprite widths = sprite(sheet(45, 8, 0), new int[] { 10, 20, 15 }, 3, 3);
    assertArrayEquals(new int[] { 0, 10, 10, 20, 30, 15 }, widths.cellLayout);
    assertEquals(8, widths.frameHeight);

    AnimatedSprite heights = sprite(sheet(6, 40, 0), new int[] { 5, 30, 5 }, 3, 6);
    assertArrayEquals(new int[] { 0, 5, 5, 30, 35, 5 }, heights.cellLayout);
    assertEquals(6, heights.frameWidth);

    // Nine cells are stacked down 90 pixels, each 10 high, so cell 8 starts at y 80.
    AnimatedSprite stacked = sprite(sheet(80, 90, 0), new int[] { 9 }, 1, 4);
    assertEquals(10, stacked.frameHeight);
    assertEquals(80, stacked.cellLayout[8]);

    // One (x, y, width) triple per cell; cell 3 would span x 30 to 40, past the 30-wide sheet, so
    // it wraps to (0, 10).
    AnimatedSprite font = sprite(sheet(30, 20, 0), new int[] { 10, 10, 10, 10 }, 4, 25);
    assertArrayEquals(new int[] { 0, 0, 10, 10, 0, 10, 20, 0, 10, 0, 10, 10 }, font.cellLayout);
    assertEquals(10, font.frameHeight);

    font.setImage(sheet(30, 20, 0));
    assertNull(font.cellLayout);
  }

  @Test
  public void drawingShowsOnlyTheCurrentCellAtItsAnchor() {
    AnimatedSprite sprite = sprite(sheet(10, 10, RED, BLUE), new int[] { 2 }, 1, 2);
    Image screen = Image.createImage(20, 20);
    sprite.cellIndex = 1;
    // Centred on (10, 10), the 10 by 10 cell covers 5 to 14 on both axes.
    sprite.drawWithFlags(screen.getGraphics(), 10, 10, Graphics.HCENTER | Graphics.VCENTER);
    assertEquals(BLUE, pixel(screen, 5, 5));
    assertEquals(BLUE, pixel(screen, 14, 14));
    assertEquals(0xFFFFFF, pixel(screen, 15, 15));

    // The gauge: cell 1 over cell 0, cut from the top.
    Image gauge = Image.createImage(10, 10);
    sprite.cellIndex = 1;
    sprite.trimmed = true;
    sprite.trimTop = 5;
    // trimTop 5 skips the cell's top five rows.
    sprite.drawWithFlags(gauge.getGraphics(), 0, 0, 0);
    assertEquals(0xFFFFFF, pixel(gauge, 5, 4));
    assertEquals(BLUE, pixel(gauge, 5, 5));

    AnimatedSprite font = sprite(sheet(10, 20, RED, BLUE), new int[] { 10, 10, 10 }, 3, 15);
    Image text = Image.createImage(10, 20);
    font.cellIndex = 2;                                  // wrapped to the second row: x 0, y 20
    font.drawCell(text.getGraphics(), 0, 0);
    // Row two at y 20 lies below the 20-high sheet, so (5, 5) stays white.
    assertEquals(0xFFFFFF, pixel(text, 5, 5));

    // A list of frames cut into cells of their own heights (mode 6): cell 1, the blue half.
    Image column = Image.createImage(10, 10);
    Graphics g = column.getGraphics();
    g.setColor(BLUE);
    g.fillRect(0, 5, 10, 5);
    AnimatedSprite frames = new AnimatedSprite();
    frames.setImages(new Image[] { column });
    // Cell 1 is rows 5 to 9, the blue half, and it is drawn into the top half of the screen.
    frames.setLayout(new int[] { 5, 5 }, 2, 6);
    frames.cellIndex = 1;
    Image shown = Image.createImage(10, 10);
    frames.drawWithFlags(shown.getGraphics(), 0, 0, 0);
    assertEquals(BLUE, pixel(shown, 5, 0));
    assertEquals(0xFFFFFF, pixel(shown, 5, 5));
  }

  @Test
  public void sequencesStepEveryFrameDelayAndWrap() {
    AnimatedSprite sprite = new AnimatedSprite();
    assertTrue(sprite.isFinished());
    sprite.sequence = new byte[] { 0, 2, 1 };
    sprite.sequenceMode = 1;
    sprite.frameDelay = 2;
    // Over these calls cellIndex walks 0, 2, 1; one call after reaching 1 the sequence counts as
    // finished, and the call after that wraps to entry 0.
    sprite.advance();
    assertEquals(0, sprite.cellIndex);
    sprite.advance();
    assertEquals(2, sprite.cellIndex);
    sprite.advance();
    sprite.advance();
    assertEquals(1, sprite.cellIndex);
    assertFalse(sprite.isFinished());
    sprite.advance();
    assertTrue(sprite.isFinished());
    sprite.advance();
    assertEquals(0, sprite.cellIndex);

    sprite.sequenceMode = 0;
    sprite.frameDelay = 1;
    sprite.advance();
    assertEquals(2, sprite.frameIndex);
    sprite.rewind();
    assertEquals(0, sprite.frameIndex);
    assertEquals(0, sprite.sequenceIndex);
  }
}
