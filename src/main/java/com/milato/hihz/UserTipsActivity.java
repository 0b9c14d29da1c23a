/*
 * Shows a tips screen with two buttons, and each one starts another activity and then finishes
 * this one: back opens MainActivity, and the support button opens TecSupportActivity.
 */
package com.milato.hihz;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

public class UserTipsActivity extends Activity implements View.OnClickListener{
	Button mback;
	Button mjumptosupport;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.usertips);
		mback=findViewById(R.id.usertips_back);
		mback.setOnClickListener(this);
		mjumptosupport=findViewById(R.id.usertips_tosupport);
		mjumptosupport.setOnClickListener(this);
	}

	@Override
	public void onClick(View arg0) {
		switch (arg0.getId()) {
		case R.id.usertips_back:
			Intent back = new Intent(this,MainActivity.class);
			startActivity(back);
			// Finishing removes this screen from the back stack, so pressing back from
			// MainActivity does not return here.
			finish();
			break;
		case R.id.usertips_tosupport:
			Intent tosupport = new Intent(this,TecSupportActivity.class);
			startActivity(tosupport);
			finish();
			break;

		default:
			break;
		}
		
	}
	
}
