package com.dorronor.waimai.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TimePicker;

/**
 * The clock editor's time picker: the platform TimePicker in 24-hour form. getCurrentHour() and
 * getCurrentMinute() come from TimePicker.
 */
public class MyTimePicker extends TimePicker {

    public MyTimePicker(Context context) {
        super(context);
        setIs24HourView(true);
    }

    public MyTimePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setIs24HourView(true);
    }

    public MyTimePicker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setIs24HourView(true);
    }
}
