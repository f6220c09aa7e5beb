import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Text line: alignment and style information of the text
 */
public final class TextLine {
    /**
     * The text
     */
    private String text = null;
    
    /**
     * The image
     */
    private Image image = null;
    
    /**
     * The color
     */
    private int color = -1;
    
    /**
     * Whether the text is in bold font
     */
    private boolean bold = false;
    
    /**
     * The words
     */
    private Vector words = new Vector();   // of String
    
    /**
     * A message view object
     */
    private MessageView owner;

    /**
     * The X position of the end point of text
     */
    private int endX = 30;
    
    /**
     * The Y position of the end point of text
     */
    private int endY = 30;
    
    /**
     * The height of this TextLine
     */
    private int lineHeight = 30;
    
    /**
     * The height of font
     */
    private int fontHeight = 0;
    
    /**
     * The alignment of text: left (0) or right (1)
     */
    private int alignment = 0;
    
    /**
     * The font
     */
    private Font font = null;

    /**
     * Constructor of TextLine
     * @param v MessageView
     * @param align alignment: 1 for right, otherwise left
     */
    public TextLine(MessageView v, int align) {
        owner = v;
        // Get the alignment of the text: left or right
        alignment = align;
        // Set the height of font
        if (owner.getBoldFont().getHeight() > owner.getPlainFont().getHeight()) {
            fontHeight = (owner.getBoldFont().getHeight());
        } else {
            fontHeight = (owner.getPlainFont().getHeight());
        }
    }

    /**
     * Compute the width of a String
     * @param s The String
     * @return String Width
     */
    private int measureWidth(String s) {
        if (font != null) {
            return font.stringWidth(s);
        }
        if(!bold) {
            return owner.getPlainFont().stringWidth(s);
        }
        return owner.getBoldFont().stringWidth(s);
    }

    /**
     * Set the format of the text to a TextLine object:
     * color, bold and the font.
     * @param s The text
     * @param c The color
     * @param b Whether it's bold
     * @param f The font
     */
    public final void setText(String s, int c, boolean b, Font f) {
        text = s;
        bold = b;
        color = c;
        font = f;
        image = null;
        words.removeAllElements();
        
        // Split the text into words, breaking at punctuation or at the line width
        String rest = text;
        for (int i = 0; i < rest.length(); i++) {
            if (rest.charAt(i) == ' ' || rest.charAt(i) == ',' ||
                    rest.charAt(i) == '.' || rest.charAt(i) == '!' ||
                    rest.charAt(i) == '?' || rest.charAt(i) == '\n' ||
                    rest.charAt(i) == ';' || rest.charAt(i) == ':' ||
                    rest.charAt(i) == '-' || rest.charAt(i) == '+'  ||
                    (measureWidth(rest.substring(0, i + 1)) > (owner.getMaxWidth()))) {                
                String w;
                if (measureWidth(rest.substring(0, i + 1)) > (owner.getMaxWidth())) {
                    w = rest.substring(0, i);
                    rest = rest.substring(i, rest.length());
                } else {
                    w = rest.substring(0, i + 1);
                    rest = rest.substring(i + 1, rest.length());
                }                  
                words.addElement(w);
                i = -1;
            }
        }
        if (!rest.equals("")) {
            words.addElement(rest);
        }
    }

    /**
     * Set an image to this TextLine
     * @param i The image
     */
    public final void setImage(Image i) {
        image = i;
        text = null;
    }

    /**
     * Set position and height of this TextLine
     * @param x X position of TextLine
     * @param y Y position of TextLine
     * @param height Height of the TextLine
     */
    final void layout(int x, int y, int height) {
        if (image != null) {
            // Reset the 'height' to image height if it's more than 'height'
            if (image.getHeight() > height) {
                height = image.getHeight();
            }
            // If the image width + end X position  is more than the left space of a line
            if (image.getWidth() + x > owner.getMaxWidth()) {
                // If endY is 0, set it to the line height,
                // else adds line height to endY
                if (y == 0) {
                    y = height;
                }
                y += height;
                x = image.getWidth();
            } else {
                // Else
                if (image.getHeight() > height) {
                    height = image.getHeight();
                }
                // Add image width to the line width
                x += image.getWidth();
            }
        } else {
            // Compute every single word in the 'words' vector
            for (int i = 0; i < words.size(); i++) {
                String s = (String) (words.elementAt(i));
                int w = measureWidth(s);
                // If the word width + endX is more than the left space of a line
                if (w + x > owner.getMaxWidth()) {
                    // If endY is 0, set it to the line height,
                    // else adds line height to endY
                    if (y == 0) {
                        y = height;
                    }
                    y += height;
                    x = w;

                    height = fontHeight;                   
                } else {
                    // Else
                    // Set the height of this TextLine if the text's fontheight
                    // is more than 'lineHeight'
                    if (fontHeight > height) {
                        height = fontHeight;
                    }
                    // Add word width to the line width
                    x += w;
                }
                // If the last character of this String is a "new line" character,
                // which means we need to start a new line
                if (s.charAt(s.length() - 1) == '\n') {
                    if (y == 0) {
                        y = height;
                    }
                    y += height;
                    x = 0;

                    height = fontHeight;                   
                }
            }
        }	
        // Set the end point of a TextLine to the computed endX and endY.
        endX = x;
        endY = y;
        lineHeight = height;
    }

    /**
     * If the last character of this String is a new line, return the sub String
     * excluding the last character.
     * @param s The String
     * @return The String
     */
    private static String trimNewline(String s) {
        if (s.charAt(s.length() - 1) == '\n') {
            return s.substring(0, s.length() - 1);
        }
        return s;
    }

    /**
     * Once an item's lineheight has been set, draw the item on Graphics.
     *
     * @param g Graphics
     * @param x X position to start drawing
     * @param y Y position to start drawing
     * @param height Height of the current line
     */
    final void draw(Graphics g, int x, int y, int height) {
        // If image is not null
        if (image != null) {
            // If the width of the image plus x is more than max line width
            if (image.getWidth() + x > owner.getMaxWidth()) {
                y += height;
                x = image.getWidth();
        		// Draw the image to the specific position of
                // the screen.
                g.drawImage(image, 0, y, Graphics.TOP | Graphics.LEFT);
                height = image.getHeight();
            } else {
        		// Draw the image to the specific position of
                // the screen.
                g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
                // Reset the height of this line if the image height is
                // more than 'height'
                if (image.getHeight() > height) {
                    height = image.getHeight();
                }
                x += image.getWidth();
            }
        } else {
            for (int i = 0; i < words.size(); i++) {
                String s = null;
                s = (String) (words.elementAt(i));
                
    			// Set the color and font of the text
                g.setColor(color);
                g.setFont((font != null) ? font : (bold ? owner.getBoldFont() :
                	 owner.getPlainFont()));

                // If the word width + endX is more than the left space of a line
                int w = measureWidth(s);
                boolean newLine = (w + x > (owner.getMaxWidth()));
                boolean rNewLine = (x - w <= 0);
                if (alignment == 1) {
                	newLine = rNewLine;
                }
                if (newLine) {
                    y += height;
                    if (alignment == 1) {
                        x = owner.getMaxWidth() - 10;
                        // Draw this line to the specific position of the screen,
                        // anchored at its top-right point.
                        g.drawString(trimNewline(s), x, y, Graphics.TOP | Graphics.RIGHT);
                        x -= w;
                    } else {
                        x = w;
                        g.drawString(trimNewline(s), 0, y, Graphics.TOP | Graphics.LEFT);                    	
                    }
                    height = fontHeight;
                } else {
                    if (alignment == 1) {
                        // Draw this line to the specific position of the screen,
                        // anchored at its top-right point.
                        g.drawString(trimNewline(s), x, y, Graphics.TOP | Graphics.RIGHT);                    	
                        x -= w;
                    } else {
                        g.drawString(trimNewline(s), x, y, Graphics.TOP | Graphics.LEFT);                    	
                        x += w;                    	
                    }
                    if (fontHeight > height) {
                        height = fontHeight;
                    }
                }

                // If the last character of this String is a "new line" character,
                // which means we need to start a new line
                if (s.charAt(s.length() - 1) == '\n') {
                    y += height;
                    if (alignment == 1) {
                        x = owner.getMaxWidth() - 10;
                    } else {
                        x = 0;
                    }
                    height = fontHeight;                   
                }	
            }
        }
        endX = x;
        endY = y;
        lineHeight = height;
    }

    /**
     * Return the x value of the end point
     * @return the x value of the end point
     */
    public final int getEndX() {
        return endX;
    }

    /**
     * Return the y value of the end point
     * @return the y value of the end point
     */
    public final int getEndY() {
        return endY;
    }

    /**
     * Return the height of this TextLine
     * @return the height of this TextLine
     */
    public final int getLineHeight() {
        return lineHeight;
    }
}
