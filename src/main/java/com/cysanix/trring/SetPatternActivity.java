/*
 * Lets the user set or change a pattern lock, keeping the type code and the pattern in the
 * RotaryLockPref preferences under SecurityType and SavedPassword. One callback handles every
 * finished drawing as a small state machine. If a saved pattern exists, it must be drawn first;
 * then the new pattern is drawn and drawn again to confirm. Once the current pattern is verified,
 * the NewSecurity intent extra picks the outcome: clear the lock, switch to time PIN, hand off to
 * SetPinActivity, or go on to draw a new pattern. Pressing back during confirmation restarts the
 * new-pattern step.
 */
package com.cysanix.trring;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import com.cysanix.trring.LockActivity.SecurityType;
import com.takwolf.android.lock9.Lock9View;
import com.takwolf.android.lock9.Lock9View.CallBack;

public class SetPatternActivity extends Activity {

	private Lock9View lock9View;
	private TextView titleTextView;
	private SharedPreferences sharedPreferences;
	/**
	 * savedPattern is the pattern the user must verify, and newPattern is the candidate that waits
	 * for confirmation; both live only for this screen.
	 */
	private String savedPattern, newPattern;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set_pattern);
		
		sharedPreferences = getSharedPreferences("RotaryLockPref", Context.MODE_PRIVATE);
		initializeUI();
	}

	private void initializeUI() {
		
		lock9View = (Lock9View) findViewById(R.id.lock_9_view);
		titleTextView = (TextView) findViewById(R.id.titleTextView);
		
		// the saved password is this screen's own kind only while its type is set
		savedPattern = sharedPreferences.getInt("SecurityType", 0) == SecurityType.PATTERN.getValue()
				? sharedPreferences.getString("SavedPassword", "") : "";
        // An empty savedPattern means no verification step, so the first drawing becomes the
        // candidate and the NewSecurity extra is never read.
        if (savedPattern==null || savedPattern.equals("")) {
        	titleTextView.setText("Draw new Pattern.");
        }
        else {
        	titleTextView.setText("Draw current Pattern first.");
        }
        
        lock9View.setCallBack(new CallBack() {

            @Override
            public void onFinish(String password) {
                if (password == null || password.equals("")) {
                	Toast.makeText(SetPatternActivity.this, "Please, draw a pattern to continue.", Toast.LENGTH_SHORT).show();
                } else {
                	
                	// The confirm step is tested first because an empty newPattern means there is
                	// no candidate yet, and savedPattern is nulled once verified.
                	if ( newPattern != null && !newPattern.equals("")) {
                    	
                    	
                    	// the new pattern is being drawn again to confirm it
                    	if (password.equals(newPattern)) {
                    		
                    		// new pattern confirmed
                    		Editor spEditor = sharedPreferences.edit();
                    		spEditor.putInt("SecurityType", SecurityType.PATTERN.getValue());
                    		spEditor.putString("SavedPassword", password);
                    		spEditor.commit();
                    		
                    		Toast.makeText(SetPatternActivity.this, "New Pattern saved.", Toast.LENGTH_SHORT).show();
                    		finish();
                    	}
                    	
                    	else {
                    		Toast.makeText(SetPatternActivity.this, "Pattern doesn't match.", Toast.LENGTH_SHORT).show();
                    	}
                    }
                	
                	
                    else if (savedPattern!=null && !savedPattern.equals("")) {
                    	
                    	
                    	// we have freshly drawn current pattern here
                    	if (password.equals(savedPattern)) {
                    		
                    		// Clearing savedPattern moves the flow past verification, so the next
                    		// drawing falls through to the length check and becomes the candidate.
                    		savedPattern = null;
                    		// current pattern matched, now we will set new Security
                    		
                    		int requestedNewSecurity = getIntent().getIntExtra("NewSecurity", 0);
                    		// Example: the stored pattern "1235" is drawn correctly with
                    		// NewSecurity set to PATTERN, and the title changes. The next drawing,
                    		// "14789", becomes newPattern, and drawing "14789" again saves it.
                    		switch (LockActivity.SecurityType.fromInt(requestedNewSecurity)) {
                    			
                    			case NONE:
									
                    				Editor spEditor = sharedPreferences.edit();
                    				spEditor.putInt("SecurityType", requestedNewSecurity);
                    				// SavedPassword is blanked so no old pattern stays stored
                    				// under the new type.
                    				spEditor.putString("SavedPassword", "");
                    				spEditor.commit();
                    				Toast.makeText(SetPatternActivity.this, "Security changed to \"None\".", Toast.LENGTH_SHORT).show();
                    				SetPatternActivity.this.finish();
                    				break;

                    			case TIME_PIN:
                    				
                    				spEditor = sharedPreferences.edit();
                    				spEditor.putInt("SecurityType", requestedNewSecurity);
                    				spEditor.putString("SavedPassword", "");
                    				spEditor.commit();
                    				Toast.makeText(SetPatternActivity.this, "Security changed to \"Time PIN\".", Toast.LENGTH_SHORT).show();
                    				SetPatternActivity.this.finish();
                    				break;
                    				
                    			
								case PIN:
									
									// The stored type is still PATTERN at this point, so
									// SetPinActivity finds no saved PIN and asks straight for a
									// new one. Its confirm step then writes the PIN type.
									Intent newSetPinActivity = new Intent(SetPatternActivity.this, SetPinActivity.class);
                    				newSetPinActivity.putExtra("NewSecurity", requestedNewSecurity);
                    				startActivity(newSetPinActivity);
                    				finish();
                    				
									break;
                    					
                    			case PATTERN:
					                
					                // Nothing is written yet; the type and the pattern are stored
					                // only after the new pattern is confirmed.
					                titleTextView.setText("Now, Draw new Pattern..");
                            		
                    			}
                    		
                    		
                    		
                    		
                    		
                    		
                    		
                    		
                    	}
                    	else {
                    		Toast.makeText(SetPatternActivity.this, "Incorrect Pattern.", Toast.LENGTH_SHORT).show();
                    	}
                    	
                    }
                    
                    else if (password.length() < 4) {
                    	// Only fresh candidates are length-checked, so a three-character result
                    	// such as "123" is rejected here, while "1235" would become newPattern.
                    	Toast.makeText(SetPatternActivity.this, "Length of Pattern must be minimum 4.", Toast.LENGTH_SHORT).show();
                    }
                    else {
                    	// we have drawn a fresh password here.
                    	newPattern = password;
                    	titleTextView.setText("Draw same Pattern again to confirm.");
                    }	
                	
                }
                
            }
        });
        
        
        
        
        
        
        
        
	}

	@Override
    public void onBackPressed() {
        // Pressing back while confirming drops the candidate so the user redraws from the start;
        // otherwise it leaves the screen as usual.
        if (newPattern != null && !newPattern.equals("")) {
        	titleTextView.setText("Draw new Pattern.");
        	newPattern = null;
        }
        else {
        	 super.onBackPressed();
        }
        
    }
	
	
}
