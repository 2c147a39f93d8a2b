/*
 * Shows the static info layout and has no other behaviour.
 */
package com.brilevan.aromaclock_xl;

import android.app.Activity;
import android.os.Bundle;

public class Info extends Activity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.info);	        
		
	}
	
}
