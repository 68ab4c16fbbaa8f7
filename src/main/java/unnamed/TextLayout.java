/*
 * Word-wraps a string into a Vector of lines that fit a pixel width in the current font. setText
 * and setFont clear the lines, layout fills them, and getHeight reports line count times font
 * height. Tabs always become spaces; carriage returns become line breaks when multiline, and
 * spaces otherwise.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;

public final class TextLayout {
   public Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
   private String text;
   public Vector lines;
   private int width;
   private boolean laidOut;
   private boolean multiline;
   private int margin;

   public TextLayout() {
      this.text = "";
      this.lines = new Vector();
      this.laidOut = false;
      this.multiline = true;
   }

   public final void layout(int availableWidth, boolean fixedWidth) {
      // Repeated layout calls start from an empty list; setText and setFont already reset it.
      if(this.laidOut) {
         this.lines = new Vector();
      }

      this.width = availableWidth;
      // Empty text, or a width narrower than one 'W', yields a single empty line.
      if(this.width < this.margin || !Utils.isNonEmpty(this.text)) {
         this.lines.addElement("");
         this.laidOut = true;
         if(!fixedWidth) {
            this.width = 0;
         }

      } else {
         String flat = this.text.replace('\t', ' ');
         if(this.multiline) {
            flat = flat.replace('\r', '\n');
         } else {
            flat = flat.replace('\n', ' ');
            flat = flat.replace('\r', ' ');
         }

         int textWidth = this.font.stringWidth(flat);
         // Without fixedWidth, the width shrinks to the text plus a margin on each side when it
         // all fits; e.g. margin 8, text 60 px and available width 100 give 76.
         if(availableWidth > textWidth + this.margin && !fixedWidth) {
            this.width = textWidth + (this.margin << 1);
         }

         int start = 0;
         boolean more = true;
         int lineNo = 0;

         while(more) {
            int end;
            if((end = flat.indexOf(10, start)) < 0) {
               end = flat.length();
               more = false;
            }

            String line = flat.substring(start, end);
            boolean splitting = true;

            // wrap the paragraph at spaces where possible, otherwise at the width limit
            while(splitting) {
               int fit;
               // fit is used as the count of leading characters that fit within width.
               fit = TextWrapper.measureFit(this.width, this.font, line, 0);
               if(fit < 1) {
                  fit = 1;
               }
               if(line.length() <= fit) {
                  this.lines.addElement(line);
                  splitting = false;
                  continue;
               }

               // When the break falls on a space, that space is dropped from both lines.
               if(line.charAt(fit) == 32) {
                  this.lines.addElement(line.substring(0, fit));
                  line = line.substring(fit + 1);
                  continue;
               }

               int space;
               // With no space before fit, or one only at index 0, the line is broken mid-word.
               if((space = line.lastIndexOf(32, fit)) <= 0) {
                  this.lines.addElement(line.substring(0, fit));
                  line = line.substring(fit);
                  continue;
               }

               this.lines.addElement(line.substring(0, space));
               line = line.substring(space + 1);
            }

            start = end + 1;
         }

         this.laidOut = true;
      }
   }

   public final int getHeight() {
      int height = this.font.getHeight();
      // A layout with no lines still reports one line's height.
      return this.lines.size() > 0?(height + 0) * this.lines.size():height;
   }

   public final int getLineHeight() {
      return this.font.getHeight();
   }

   public final int getTextWidth(String s) {
      return this.font.stringWidth(s);
   }

   public final void setFont(Font font) {
      this.laidOut = false;
      this.lines = new Vector();
      this.font = font;
      // The margin is the width of 'W'; it stays 0 until setFont is called.
      this.margin = this.font.charWidth('W');
   }

   public final void setText(String text) {
      this.laidOut = false;
      this.lines = new Vector();
      this.text = text;
   }
}
