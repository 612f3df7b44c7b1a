/*
 * Passes a checkbox's new checked state to MyGoodsActivity.setAllChecked whenever it changes.
 */
package org.welmetra.android.market;

import android.widget.CompoundButton;

class MyGoodsCheckListener implements CompoundButton.OnCheckedChangeListener {

	final MyGoodsActivity activity;

	MyGoodsCheckListener(MyGoodsActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		activity.setAllChecked(isChecked);
	}

}
