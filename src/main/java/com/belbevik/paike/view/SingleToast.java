package com.belbevik.paike.view;

import android.content.Context;
import android.widget.Toast;

public class SingleToast {
	private static Toast mToast;
	private static Context mContext;

	public static void show(Context context, CharSequence text) {
		// Reuses one toast, so repeated calls replace the text instead of queueing toasts. It keeps
		// the application's context, not a screen's.
		if (mToast != null && context.getApplicationContext().equals(mContext)) {
			mToast.setText(text);
			mToast.setDuration(Toast.LENGTH_LONG);
		} else {
			mContext = context.getApplicationContext();
			mToast = Toast.makeText(mContext, text, Toast.LENGTH_LONG);
		}
		mToast.show();
	}
	public void cancel(){
		if(mToast!=null){
			mToast.cancel();
		}
	}
}
