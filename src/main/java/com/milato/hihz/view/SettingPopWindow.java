package com.milato.hihz.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.milato.hihz.R;
import com.milato.hihz.SettingsFragment;

import java.util.List;

/**
 * Drop-down list of a setting's values. Tapping a value passes it to the listener and closes the
 * popup; a tap outside closes it too.
 */
public class SettingPopWindow extends PopupWindow {
    private OnSettingItemClickListener mListener;

    public SettingPopWindow(Context context, SettingsFragment.SettingMenu menu) {
        super(context);
        View view = LayoutInflater.from(context).inflate(R.layout.setting_pop_window, null);
        ListView listView = view.findViewById(R.id.pop_list);
        final List<String> values = menu.valList;
        listView.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, values));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Read at tap time: the caller sets the listener after showAsDropDown.
                if (mListener != null) {
                    mListener.onClick(values.get(position));
                }
                dismiss();
            }
        });
        setContentView(view);
        setWidth((int) (160 * context.getResources().getDisplayMetrics().density));
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        setOutsideTouchable(true);
        setBackgroundDrawable(new ColorDrawable(Color.WHITE));
    }

    public void setSettingItemClickListener(OnSettingItemClickListener listener) {
        mListener = listener;
    }

    public interface OnSettingItemClickListener {
        void onClick(String value);
    }
}
