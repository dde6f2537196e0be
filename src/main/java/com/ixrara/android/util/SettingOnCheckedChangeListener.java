/*
 * Check listener that shows the open text aligned right when checked and the close text aligned
 * left otherwise.
 */
package com.ixrara.android.util;

import android.view.Gravity;
import android.widget.CompoundButton;

public class SettingOnCheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
	private String open;
	private String close;
	public SettingOnCheckedChangeListener(String open,String close){
		this.open=open;
		this.close=close;
	}
	
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Text and alignment change together so the label sits on the side opposite the thumb.
		if (isChecked) {
			buttonView.setText(open);
			buttonView.setGravity(Gravity.RIGHT
					| Gravity.CENTER_VERTICAL);
		} else {
			buttonView.setText(close);
			buttonView.setGravity(Gravity.LEFT
					| Gravity.CENTER_VERTICAL);
		}
	}

}
