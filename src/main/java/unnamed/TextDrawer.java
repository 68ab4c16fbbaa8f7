/*
 * drawText checks for an empty string and passes to drawTextInBox, which measures the run once.
 * Text that fits goes to drawAligned; text that overflows goes to drawTruncated, which reads the
 * same horizontalAlign code as a strategy. When the text fits, codes 1 and 2 right-align or centre
 * it and any other code draws it at the left. When it overflows, codes 0 and 1 draw a fitting
 * prefix, 2 clips, 3 keeps the tail after "...", 4 keeps the head before "..." and 5 cuts the
 * middle. Any other code draws nothing. Every draw uses anchor 0.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Draws a single line of text into a box of a given width, aligning it when it fits and
 * cutting, clipping or shortening it with "..." when it does not.
 */
public final class TextDrawer
{
  // ------------------------------------------------------------------------
  // Construction
  // ------------------------------------------------------------------------

  private TextDrawer() {
    // Utility class; prevent instantiation
  }

  // ------------------------------------------------------------------------
  // API
  // ------------------------------------------------------------------------

  public static void drawText(
    final String text, final int x, final int y, final int width, final Graphics graphics,
    final Font font, final int height, final int horizontalAlign
  ) {
    // An empty string draws nothing, while a null text throws before anything is drawn.
    final int textLength = text.length();
    if (textLength != 0) {
      drawTextInBox(text, 0, textLength, x, y, width, graphics, font, horizontalAlign);
    }
  }

  public static void drawTextInBox(
    final String text, final int textOffset, final int textLength, final int x, final int y,
    final int width, final Graphics graphics, final Font font, final int horizontalAlign
  ) {
    if (textLength == 0) {
      return;
    }

    // The font is set before branching so that every strategy draws with the same font it measured
    // with.
    graphics.setFont(font);

    final int totalTextWidth = font.substringWidth(text, textOffset, textLength);
    if (totalTextWidth <= width) {
      drawAligned(text, textOffset, textLength, x, y, width, totalTextWidth, graphics, horizontalAlign);
      return;
    }

    drawTruncated(text, textOffset, textLength, x, y, width, totalTextWidth, graphics, font, horizontalAlign);
  }

  private static void drawAligned(
    final String text, final int textOffset, final int textLength, final int originX,
    final int y, final int width, final int totalTextWidth, final Graphics graphics,
    final int horizontalAlign
  ) {
    int resolvedX = originX;
    switch (horizontalAlign) {
      case 1:
        // For example, with x 10, width 100 and text 60 wide, right alignment starts at 50 and
        // centring at 30. An odd remainder is truncated by the integer division.
        resolvedX = originX + width - totalTextWidth;
        break;
      case 2:
        resolvedX = originX + (width - totalTextWidth) / 2;
        break;
      default:
        resolvedX = originX;
        break;
    }

    graphics.drawSubstring(text, textOffset, textLength, resolvedX, y, 0);
  }

  private static void drawTruncated(
    final String text, final int textOffset, final int textLength, final int originX,
    final int y, final int width, final int totalTextWidth, final Graphics graphics,
    final Font font, final int horizontalAlign
  ) {
    switch (horizontalAlign) {
      case 0:
      case 1:
        // Both codes draw the prefix from originX, so an overflowing right-aligned run still
        // starts at the left edge.
        drawFittedPrefix(text, textOffset, textLength, originX, y, width, graphics, font);
        break;

      case 2:
        drawClipped(text, textOffset, textLength, originX, y, width, graphics, font);
        break;

      case 3:
        drawEllipsisEnd(text, textOffset, textLength, originX, y, width, totalTextWidth, graphics, font);
        break;

      case 4:
        drawEllipsisStart(text, textOffset, textLength, originX, y, width, totalTextWidth, graphics, font);
        break;

      case 5:
        drawEllipsisMiddle(text, textOffset, textLength, originX, y, width, totalTextWidth, graphics, font);
        break;
    }
  }

  private static void drawFittedPrefix(
    final String text, final int textOffset, final int textLength, final int originX,
    final int y, final int width, final Graphics graphics, final Font font
  ) {
    final int fittedCount = TextWrapper.measureFit(
      width,
      font,
      text.substring(textOffset, textOffset + textLength),
      0
    );

    // Draws the first fittedCount characters from TextWrapper.measureFit, and nothing when the
    // count is zero.
    if (fittedCount > 0) {
      graphics.drawSubstring(text, textOffset, fittedCount, originX, y, 0);
    }
  }

  private static void drawClipped(
    final String text, final int textOffset, final int textLength, final int originX,
    final int y, final int width, final Graphics graphics, final Font font
  ) {
    // The original clip is saved because clipRect only narrows it. Restoring it stops the box clip
    // from leaking into later painting.
    final int clipX = graphics.getClipX();
    final int clipY = graphics.getClipY();
    final int clipWidth = graphics.getClipWidth();
    final int clipHeight = graphics.getClipHeight();

    graphics.clipRect(originX, y, width, font.getHeight());
    graphics.drawSubstring(text, textOffset, textLength, originX, y, 0);
    graphics.setClip(clipX, clipY, clipWidth, clipHeight);
  }

  private static void drawEllipsisEnd(
    final String text, final int textOffset, final int textLength, final int originX,
    final int y, final int width, final int totalTextWidth, final Graphics graphics,
    final Font font
  ) {
    final int ellipsisWidth = font.stringWidth("...");
    int visibleOffset = textOffset;
    int visibleWidth = totalTextWidth;

    // Drops leading characters one at a time, remeasuring the tail each time, until the tail plus
    // "..." fits. If every character is dropped, nothing is drawn.
    while (visibleWidth + ellipsisWidth > width) {
      visibleOffset++;
      if (visibleOffset == textOffset + textLength) {
        return;
      }
      visibleWidth = font.substringWidth(text, visibleOffset, textOffset + textLength - visibleOffset);
    }

    graphics.drawString(
      new StringBuffer().append("...").append(text.substring(visibleOffset, textOffset + textLength)).toString(),
      originX,
      y,
      0
    );
  }

  private static void drawEllipsisStart(
    final String text, final int textOffset, final int textLength, final int originX,
    final int y, final int width, final int totalTextWidth, final Graphics graphics,
    final Font font
  ) {
    final int ellipsisWidth = font.stringWidth("...");
    int visibleEnd = textOffset + textLength;
    int visibleWidth = totalTextWidth;

    // Drops trailing characters one at a time until the head plus "..." fits. If the head would
    // become empty, nothing is drawn.
    while (visibleWidth + ellipsisWidth > width) {
      visibleEnd--;
      if (visibleEnd <= textOffset) {
        return;
      }
      visibleWidth = font.substringWidth(text, textOffset, visibleEnd - textOffset);
    }

    graphics.drawString(
      new StringBuffer().append(text.substring(textOffset, visibleEnd)).append("...").toString(),
      originX,
      y,
      0
    );
  }

  private static void drawEllipsisMiddle(
    final String text, final int textOffset, final int textLength, final int originX,
    final int y, final int width, final int totalTextWidth, final Graphics graphics,
    final Font font
  ) {
    final int ellipsisWidth = font.stringWidth("...");
    // Starts both cut points at the middle, so each step removes one more character on each side
    // of the gap. For example, with offset 0 and length 10, the first step gives leftEnd 4 and
    // rightStart 6, which drops characters 4 and 5. It gives up without drawing once either side
    // would be empty.
    int leftEnd = textOffset + textLength / 2;
    int rightStart = leftEnd;
    int visibleWidth = totalTextWidth;

    while (visibleWidth + ellipsisWidth > width) {
      leftEnd--;
      rightStart++;

      if (leftEnd <= textOffset || rightStart >= textOffset + textLength) {
        return;
      }

      final int leftWidth = font.substringWidth(text, textOffset, leftEnd - textOffset);
      final int rightWidth = font.substringWidth(text, rightStart, textOffset + textLength - rightStart);
      visibleWidth = leftWidth + rightWidth;
    }

    graphics.drawString(
      new StringBuffer()
        .append(text.substring(textOffset, leftEnd))
        .append("...")
        .append(text.substring(rightStart, textOffset + textLength))
        .toString(),
      originX,
      y,
      0
    );
  }
}
