/**
 * One piece of the daily hadith body with its colour; a colour of 0 means the default colour.
 */
public final class ColoredSegment {

    private String text;

    private int color;

    public ColoredSegment(String text, int color) {
        this.text = text;
        this.color = color;
    }

    public final String getText() {
        return text;
    }

    public final int getColor() {
        return color;
    }
}
