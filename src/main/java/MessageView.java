import java.util.Vector;

import javax.microedition.lcdui.CustomItem;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Message View.
 */
public final class MessageView extends CustomItem  {
    /**
     * Default Font: PlainFont and BoldFont
     */
    private Font plainFont, boldFont;

    /**
     * The colour of message.
     * Set from the display's foreground color.
     */
    private int color = -1;

	/**
	 * Width
	 */
	private int maxWidth;
	
    /**
     * Constructor of MessageView wrapping CustomItem
     * @param d Display
     */
	public MessageView(Display d) {
	    super(null);
	    // Setting the fonts
        plainFont =  Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);	
	    color = d.getColor(Display.COLOR_FOREGROUND);
	    relayout();
	}

	public final void lock() {
		locked = true;
	}
	
    /**
     * Return the minimum the width of CustomItem. 
     * @return the width of CustomItem
     */
    protected final int getMinContentWidth() {
        return getPrefContentWidth(0);
    }

    /**
     * Return the minimum the height of CustomItem.
     * @return the height of CustomItem
     */
    protected final int getMinContentHeight() {
        return getPrefContentHeight(0);
    }

    /**
     * Returns the preferred width for this item.
     * @param i the tentative height
     * @return the maximum width of the item
     */
    protected final int getPrefContentWidth(int i) {
        return getMaxWidth();
    }

    /**
     * Return the preferred height: the content height plus a margin.
     * @param i the tentative width
     * @return the computed value of preferred height
     */
    protected final int getPrefContentHeight(int i) {
        return contentHeight + 5;
    }
	
	/**
	 * Paint all TextLines of this CustomItem
	 * @param g Graphics
	 * @param i content width
	 * @param j content height
	 */
	protected final void paint(Graphics g, int i, int j) {
        if (!locked) {
            return;
        }
	    int x = 0;
	    int y = 0;
	    int h = 0;
	    for (int n = 0; n < lines.size(); n++) {
	        TextLine l = (TextLine)(lines.elementAt(n));
	        // x, y: end point of the previous TextLine;
	        // h: height of the current line
	        l.draw(g, x, y, h);
	        x = l.getEndX();
	        y = l.getEndY();
	        h = l.getLineHeight();
	
	    }
	}

	/**
	 * Return the maximum width of the screen
	 * @return the width of the screen
	 */
	public final int getMaxWidth() {
	    if (maxWidth == 0) {
	        return 1;
	    }
	    return maxWidth;
	}

	/**
	 * Set the maximum width of the screen
	 * @param i new width
	 */
	public final void setMaxWidth(int i) {
	    maxWidth = i;
	}

	/**
	 * Get the BoldFont
	 * @return BoldFont
	 */
	public final Font getBoldFont() {
	    return boldFont;
	}

	/**
	 * Get the PlainFont
	 * @return PlainFont
	 */
	public final Font getPlainFont() {
	    return plainFont;
	}

	/**
	 * Get the color
	 * @return color
	 */
	public final int getColor() {
	    return color;
	}

	/**
	 * A vector of TextLines
	 */
	private Vector lines = new Vector();
	
	/**
	 * The height of this panel content.
	 */
	private int contentHeight = 0;
	
	private boolean locked = false;
	
	/**
	 * Lay out all TextLines and update the preferred size
	 */
	private void relayout() {		
		int x = 0;
		int y = 0;
		int h = 0;

		for (int n = 0; n < lines.size(); n++) {
			TextLine l = (TextLine)(lines.elementAt(n));
			l.layout(x, y, h);
			x = l.getEndX();
			y = l.getEndY();
			h = l.getLineHeight();
		}
		// Setting the height of the panel to his content's height.
		contentHeight = ((y == 0) ? h : y);
		setPreferredSize(getPrefContentWidth(0), (((y == 0) ? h : y) + 3));
	}
	
	/**
	 * Add another line of text to the CustomItem
	 * @param s The text
	 * @param c The color
	 * @param b The bold
	 * @param f The font
	 * @param align The alignment
	 */
	public final void addText(String s, int c, boolean b, Font f, int align) {
	    if (locked) {
	        return;
	    }
		TextLine l = new TextLine(this, align);
		l.setText(s, c, b, f);
		lines.addElement(l);
		relayout();
	}
	
	/**
	 * Add another line of text to the CustomItem
	 * @param s The text
	 * @param c The color
	 * @param align The alignment
	 */
	 public final void addText(String s, int c, int align) {
	 	addText(s, c, false, null, align);
	}
	
	/**
	 * Add another line of text to the CustomItem
	 * @param s The text
	 * @param align The alignment
	 */
	public final void addText(String s, int align) {
	 	addText(s, color, false, null, align);
	}

	/**
	 * Add an image
	 * @param image The image
	 */
	public final void addImage(Image image) {
	    if (locked) {
	        return;
	    }
		TextLine l = new TextLine(this, 0);
		l.setImage(image);
		lines.addElement(l);
		relayout();
	}
}
