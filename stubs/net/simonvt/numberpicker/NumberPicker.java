/*
 * Stand-in for net.simonvt.numberpicker.NumberPicker (a back-port of the framework number
 * picker, not available from a public repository). It hands on to android.widget.NumberPicker and
 * adds the members the app uses under their obfuscated names: the listener type g, the fields a
 * and b (minimum and maximum value) and a(int, boolean) (set the value, optionally notifying).
 */
package net.simonvt.numberpicker;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;

public class NumberPicker extends android.widget.NumberPicker
{
    /** Told the new value whenever the user or a(int, true) changes it. */
    public interface g
    {
        void a(int newValue);
    }

    /** Minimum value. */
    public int a;
    /** Maximum value. */
    public int b;

    private g listener;

    public NumberPicker(Context context)
    {
        super(context);
        readBounds();
    }

    public NumberPicker(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        readBounds();
    }

    public NumberPicker(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        readBounds();
    }

    private void readBounds()
    {
        a = getMinValue();
        b = getMaxValue();
    }

    @Override
    public void setMinValue(int minValue)
    {
        super.setMinValue(minValue);
        readBounds();
    }

    @Override
    public void setMaxValue(int maxValue)
    {
        super.setMaxValue(maxValue);
        readBounds();
    }

    /** Sets the text colour where the framework supports it (Android 10 and later). */
    @Override
    public void setTextColor(int color)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        {
            super.setTextColor(color);
        }
    }

    public void setOnValueChangedListener(g valueListener)
    {
        listener = valueListener;
        if (valueListener == null)
        {
            super.setOnValueChangedListener(null);
        }
        else
        {
            super.setOnValueChangedListener(new OnValueChangeListener()
            {
                @Override
                public void onValueChange(android.widget.NumberPicker picker, int oldVal, int newVal)
                {
                    if (listener != null)
                    {
                        listener.a(newVal);
                    }
                }
            });
        }
    }

    /** Sets the value; with notifyChange the listener is told when the value changed. */
    public void a(int value, boolean notifyChange)
    {
        int oldValue = getValue();
        setValue(value);
        if (notifyChange && listener != null && oldValue != getValue())
        {
            listener.a(getValue());
        }
    }
}
