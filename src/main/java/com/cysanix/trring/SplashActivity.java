/*
 * Shows a start screen that builds its icon and app title in code, spins the icon with the rotate
 * animation resource, and moves to SettingsActivity when the animation ends. The activity is its
 * own AnimationListener, and only the end callback does any work. addAppIcon must run before
 * addTitleTextView because the title is placed below the icon using the icon's view id.
 */
package com.cysanix.trring;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

public class SplashActivity extends Activity implements AnimationListener {

	public static final int MARGIN_TOP = -100;
	View topView;
	ImageView appIconView;

	RelativeLayout parentLayout, rotaryLayout;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);

		parentLayout = (RelativeLayout) findViewById(R.id.parent);
		addAppIcon();
		addTitleTextView();
		
		// load the animation rotate
		
		animRotate = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.rotate);

		/* Setting the animation listener */
		animRotate.setAnimationListener(this);
		appIconView.startAnimation(animRotate);
		
	}
	/**
	 * Loaded in onCreate from the rotate resource; the end of this animation triggers navigation
	 * to the settings screen.
	 */
	Animation animRotate;
	
	

	@SuppressLint("DefaultLocale")
	private void addTitleTextView() {
		TextView titleView = new TextView(this);
		titleView.setText(getResources().getString(R.string.app_name));
		titleView.setTextColor(Color.parseColor("#FFFFFF"));
		// The value 40 is in scaled pixels, the default unit of this setTextSize overload.
		titleView.setTextSize(40);
		titleView.setTypeface(titleView.getTypeface(), Typeface.BOLD);
		LayoutParams layoutparams = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		layoutparams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		// Anchors the title to the id 456 set in addAppIcon, so the icon must already have that id
		// when this runs.
		layoutparams.addRule(RelativeLayout.BELOW, appIconView.getId());
		titleView.setLayoutParams(layoutparams);
		parentLayout.addView(titleView);
	}
	
	
	
	@Override
	public void onAnimationStart(Animation animation) {	
		
	}


	// When animation ends, go to the settings screen
	@Override
	public void onAnimationEnd(Animation animation) {
		Intent intent = new Intent(SplashActivity.this, SettingsActivity.class);
		startActivity(intent);
		// finish removes the splash from the back stack, so pressing back from the settings screen
		// does not show it again.
		finish();								
	}


	@Override
	public void onAnimationRepeat(Animation animation) {
		
	}	

	

	private void addAppIcon() {
		appIconView = new ImageView(this);
		appIconView.setImageResource(R.drawable.ic_trring);
		// A fixed id is needed because the view is created in code, and the title's BELOW rule
		// refers to it.
		appIconView.setId(456);
		RelativeLayout.LayoutParams layoutparams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		layoutparams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		appIconView.setLayoutParams(layoutparams);
		parentLayout.addView(appIconView);
	}
}
