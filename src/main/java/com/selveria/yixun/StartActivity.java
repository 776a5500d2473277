/*
 * Splash screen: shows the welcome picture, then after Utils.welcometime opens NewsAll and closes
 * itself.
 */
package com.selveria.yixun;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.widget.RelativeLayout;

import java.util.Timer;
import java.util.TimerTask;

public class StartActivity extends Activity {


	private RelativeLayout backgroundlayout;
	private int sdk;
	private boolean injump = false;
	private Timer timer;

	@Override
	@SuppressLint("NewApi")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_start);
		backgroundlayout = (RelativeLayout) findViewById(R.id.splash_holder);
		sdk = Build.VERSION.SDK_INT;

		// Below Jelly Bean only the older setBackgroundDrawable exists.
		if(sdk < Utils.JELLY_BEAN)
			backgroundlayout.setBackgroundDrawable(getApplicationContext().getResources().getDrawable(R.drawable.welcome));
		else
			backgroundlayout.setBackground(getApplicationContext().getResources().getDrawable(R.drawable.welcome));

		timer = new Timer();
		// The task runs on the Timer's own thread, not the UI thread.
		timer.schedule(new TimerTask() {	
			public void run() {
				jump();
			}
		}, Utils.welcometime);



	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Ends the timer's thread; a splash left early opens nothing.
		timer.cancel();
	}

	private void jump(){
		// Guards against opening NewsAll twice.
		if(!injump){
			injump = true;
			startActivity(new Intent(this,NewsAll.class));
			finish();
			// Called after finish so the splash fades out instead of using the default transition.
			overridePendingTransition(R.anim.stay, R.anim.fadeout);
		}
	}
}
