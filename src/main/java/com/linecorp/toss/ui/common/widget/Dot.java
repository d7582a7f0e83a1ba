package com.linecorp.toss.ui.common.widget;

/**
 * One point of the scale bar: its position in the list (id), its label, its x coordinate on the
 * bar in pixels and whether it is the selected point.
 */
public class Dot {

    private final int id;
    private final String text;
    private int x;
    private boolean selected;

    public Dot(int id, String text) {
        this.id = id;
        this.text = text;
    }

    public int getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    public int getX() {
        return x;
    }

    public void setX(int x) {
        this.x = x;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
