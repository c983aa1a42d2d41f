/*
 * Exposes the generated ColorRadioButton styleable array and the indices of its color, strokeColor
 * and borderWidth attributes within that array, for reading styled attributes.
 */
package res;

import cn.synenia.jkf.screenshare.phone.R;

/**
 * Attributes of ColorRadioButton: swatch colour, ring colour and border width.
 */
public abstract class StyleableIds {
    public static int[] colorRadioButton = R.styleable.ColorRadioButton;
    public static int colorRadioButtonColor = R.styleable.ColorRadioButton_color;
    public static int colorRadioButtonStrokeColor = R.styleable.ColorRadioButton_strokeColor;
    public static int colorRadioButtonBorderWidth = R.styleable.ColorRadioButton_borderWidth;
}
