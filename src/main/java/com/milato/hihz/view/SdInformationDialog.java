/*
 * Shows SD card capacity and wear figures in a floating dialog. onCreate binds the four TextViews,
 * so either updateView overload works only after the dialog has been created. The four-argument
 * overload adds units to numeric values and greys out the wear fields when they carry no data. The
 * two-argument overload shows fixed labels instead. isNum decides which values count as numbers.
 */
package com.milato.hihz.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.TextView;

import com.milato.hihz.R;

import java.util.regex.Pattern;

public class SdInformationDialog extends Dialog {
    TextView total, remainCapacity, eraserCount, remain;

    public SdInformationDialog(Context context) {
        super(context,R.style.FloatDialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sd_info_dialog);
        total = findViewById(R.id.total);
        remainCapacity = findViewById(R.id.remian_capacity);
        eraserCount = findViewById(R.id.eraser_count);
        remain = findViewById(R.id.remain);
    }

    /**
     * A null capacity leaves the previous text in place, and a non-numeric capacity is shown as it
     * is. The wear fields change only when their values are numeric. The colour is black when the
     * life value is numeric and not both values are "0": erase "5" with life "0" gives black, "0"
     * with "0" gives grey, and life "n/a" gives grey.
     */
    public void updateView(String TotalCapacity, String FreeCapacityGB, String SDCardEraseCount, String RemaininglifeOfSDCard) {
        if (TotalCapacity != null) {
            if (isNum(TotalCapacity)) {
                total.setText(TotalCapacity + " GB");
            } else {
                total.setText(TotalCapacity);
            }
        }
        if (FreeCapacityGB != null) {
            if (isNum(FreeCapacityGB)) {
                remainCapacity.setText(FreeCapacityGB + " GB");
            } else {
                remainCapacity.setText(FreeCapacityGB);
            }
        }
        if (isNum(SDCardEraseCount)) {
            eraserCount.setText(SDCardEraseCount + " " + getContext().getResources().getString(R.string.eraser_times));
        }
        if (isNum(RemaininglifeOfSDCard)) {
            remain.setText(RemaininglifeOfSDCard + " %");
        }
        if (isNum(RemaininglifeOfSDCard) && (!"0".equals(SDCardEraseCount) || !RemaininglifeOfSDCard.equals("0"))) {
            eraserCount.setTextColor(Color.BLACK);
            remain.setTextColor(Color.BLACK);
        } else {
            eraserCount.setTextColor(0xFF9E9E9E);
            remain.setTextColor(0xFF9E9E9E);
        }
    }

    /**
     * Values are joined without a null check, so a null argument shows as the text "null".
     */
    public void updateView(String TotalCapacity, String FreeCapacityGB) {
        total.setText(getContext().getResources().getString(R.string.total) + ":                          " + TotalCapacity+"GB");
        remainCapacity.setText(getContext().getResources().getString(R.string.remian_cap) + ":                      " + FreeCapacityGB+"GB");
        eraserCount.setText(getContext().getResources().getString(R.string.eraser));
        remain.setText(getContext().getResources().getString(R.string.remian));
        eraserCount.setTextColor(0xFF9E9E9E);
        remain.setTextColor(0xFF9E9E9E);
    }


    public static boolean isNum(String strNum) {
        if (strNum == null) {
            return false;
        }
        // Matches "12", "-3.5" and ".5" but not "1."; because the second branch is optional, it
        // also matches "" and a lone sign.
        Pattern pattern = Pattern.compile("^[-+]?(([0-9]+)([.]([0-9]+))?|([.]([0-9]+))?)$");
        return pattern.matcher(strNum).matches();
    }

}
