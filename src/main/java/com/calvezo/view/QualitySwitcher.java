package com.calvezo.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RadioButton;
import android.widget.RadioGroup;

/**
 * Radio button bar that provides simple GUI for switching low/high
 * stream quality in the user interface. It could be also used as a simple
 * radio button group since it is a sub-class of RadioGroup object.
 */
public final class QualitySwitcher extends RadioGroup 
        implements RadioGroup.OnCheckedChangeListener {

    /**
     * The radio button change quality listener. The LOW and HIGH button
     * identifiers are passed into the callback method as input parameters.
     */
    public interface OnChangeQualityListener {
        /**
         * Handles the quality change event.
         * @param qualityId the quality change button identifier.
         */
        void onChangeQuality(final int qualityId);
    }

    /** The LOW quality button identifier (predefined static value). */
    public static final int LOW  = R.id.quality_button_low;
    /** The HIGH quality button identifier (predefined static value). */
    public static final int HIGH = R.id.quality_button_high;

    /** The radio button 1. */
    private final RadioButton mButtonLow;
    /** The radio button 2. */
    private final RadioButton mButtonHigh;

    /** The quality change listener. */
    private OnChangeQualityListener mOnChangeQualityListener;

    /**
     * Creates new instance of this QualitySwitcher object.
     * @param context the context to use
     */
    public QualitySwitcher(final Context context) {
        this(context, null);
    }

    /**
     * Creates new instance of this QualitySwitcher object.
     * @param context the context to use
     * @param attrs the attribute set to define this QualitySwitcher
     */
    public QualitySwitcher(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        // set horizontal orientation always!
        setOrientation(HORIZONTAL);
        // the layout inflater for inflating child view.
        final LayoutInflater inflater = LayoutInflater.from(context);
        final TypedArray a =
                context.obtainStyledAttributes(attrs, R.styleable.QualitySwitcher);
        if (a != null) {
            // Indices 2 and 3 hold the low and high labels. A missing attribute gives null text.
            mButtonLow = createButton(inflater, LOW, a.getString(2));
            mButtonHigh = createButton(inflater, HIGH, a.getString(3));
            // A non-zero value at attribute index 1 starts the switcher on HIGH. The value 0, or a
            // missing attribute, starts it on LOW.
            if (a.getInt(1, 0) != 0) {
                check(HIGH);
            } else {
                check(LOW);
            }
            a.recycle();
        } else {
            throw new NullPointerException();
        }
        // The listener is attached only after the initial check, so the starting selection is not
        // reported.
        setOnCheckedChangeListener(this);
    }

    /**
     * Sets the quality listener to handle quality updates.
     * @param listener the quality listener to set
     */
    public void setOnChangeQualityListener(final OnChangeQualityListener listener) {
       mOnChangeQualityListener = listener;
    }

// -- OnCheckedChangeListener

    @Override
    public void onCheckedChanged(final RadioGroup group, final int checkedId) {
        if (mOnChangeQualityListener != null) {
            // checkedId is the id of the tapped child, which is LOW or HIGH for the two buttons
            // created here.
            mOnChangeQualityListener.onChangeQuality(checkedId);
        }
    }

    @Override
    public void check(final int id) {
        // The listener is detached around every programmatic check, so only user taps reach
        // onChangeQuality. Setting the selection from code never fires the callback.
        setOnCheckedChangeListener(null);
        super.check(id);
        setOnCheckedChangeListener(this);
    }

    /**
     * Sets the button identified as LOW or HIGH.
     * @param buttonId the button identifier
     */
    public void setButtonSelected(final int buttonId) {
        // Any id other than LOW or HIGH is ignored and leaves the selection unchanged.
        if (buttonId == LOW || buttonId == HIGH) {
            check(buttonId);
        }// else method parameter is not valid...
    }

    /**
     * Sets the button identified as LOW or HIGH.
     * @param isHigh true to select HIGH; false to select LOW
     */
    public void setButtonSelected(final boolean isHigh) {
        if (isHigh) {
            check(HIGH);
        } else {
            check(LOW);
        }
    }

    /**
     * Gets the identifier of the selected button.
     * @return the checked button identifier
     */
    public int getButtonSelected() {
        return getCheckedRadioButtonId();
    }

    /**
     * Checks if HIGH quality button is selected.
     * @return true, if successful
     */
    public boolean isHighButtonSelected() {
        return getCheckedRadioButtonId() == HIGH;
    }

    /**
     * Checks if LOW quality button is selected.
     * @return true, if successful
     */
    public boolean isLowButtonSelected() {
        return getCheckedRadioButtonId() == LOW;
    }

    /**
     * Assigns the button selection to a reverse value.
     */
    public void toggleButtonSelection() {
        // When nothing is checked, HIGH is not selected, so toggling selects HIGH.
        setButtonSelected(!isHighButtonSelected());
    }

    /**
     * Sets the button low text.
     * @param text the text
     */
    public void setButtonLowText(final CharSequence text) {
        mButtonLow.setText(text);
    }

    /**
     * Sets the button low text.
     * @param resid the text resource id
     */
    public void setButtonLowText(final int resid) {
        mButtonLow.setText(resid);
    }

    /**
     * Gets the button low text value.
     * @return the button low text
     */
    public CharSequence getButtonLowText() {
        return mButtonLow.getText();
    }

    /**
     * Sets the button high text.
     * @param text the text
     */
    public void setButtonHighText(final CharSequence text) {
        mButtonHigh.setText(text);
    }

    /**
     * Sets the button high text.
     * @param resid the text resource id
     */
    public void setButtonHighText(final int resid) {
        mButtonHigh.setText(resid);
    }

    /**
     * Gets the button high text value.
     * @return the button high text
     */
    public CharSequence getButtonHighText() {
        return mButtonHigh.getText();
    }

    // -- private part
    
    /**
     * Creates the child button.
     * @param inflater the parent layout inflater
     * @param id the button id
     * @param text the button text
     * @return the created button
     */
    private RadioButton createButton(
            final LayoutInflater inflater, 
            final int id, 
            final String text) {
        final RadioButton button = (RadioButton)
                inflater.inflate(R.layout.quality_button, this, false);
        if (button != null) {
            // The child gets the LOW or HIGH id, so the checked id can be compared with those
            // constants and passed on to the listener.
            button.setId(id);
            button.setText(text);
            this.addView(button);
        }
        return button;
    }
}
