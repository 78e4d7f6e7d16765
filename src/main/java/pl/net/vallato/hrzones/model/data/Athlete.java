/*
 * Serializable value object holding a name, an index, a percentage, a colour and a text colour;
 * HeartRateStats keeps one as its current zone. The two constructors either set only the colours
 * or leave everything at defaults for the setters.
 */
package pl.net.vallato.hrzones.model.data;

import java.io.Serializable;

public class Athlete implements Serializable {

    private String      name;
    private int         index;
    private int         color;
    private int         textColor;
    private double      percentage;

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public int getTextColor() {
        return textColor;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public double getPercentage() {
        return percentage;
    }

    public void setPercentage(double percentage) {
        this.percentage = percentage;
    }

    /**
     * Only the colours are set. name stays null, and index and percentage stay 0.
     */
    public Athlete(int color, int textColor) {
        this.color = color;
        this.textColor = textColor;
    }

    /**
     * Leaves every field at its default, so the setters can fill them one by one.
     */
    public Athlete() { }
}
