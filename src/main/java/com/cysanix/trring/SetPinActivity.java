/*
 * Lets the user set or change a PIN lock entered through a PinLockDialog, keeping the type code
 * and the PIN in RotaryLockPref under SecurityType and SavedPassword. One callback handles every
 * finished entry. If a saved PIN exists, it must be entered first; then a new PIN is entered twice
 * to confirm. Once the current PIN is verified, the NewSecurity extra decides whether to clear the
 * lock, switch to time PIN, ask for a new PIN, or hand off to SetPatternActivity. A fresh PIN has
 * no minimum length, and back is not intercepted.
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
import com.takwolf.android.lock9.PinLockDialog;
import com.takwolf.android.lock9.PinLockDialog.CallBack;

public class SetPinActivity extends Activity {

	private PinLockDialog lock9PinView;
	private TextView titleTextView;
	private SharedPreferences sharedPreferences;
	/**
	 * savedPin is the PIN the user must verify, and newPin is the candidate that waits for
	 * confirmation.
	 */
	private String savedPin, newPin;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set_pin);
		
		sharedPreferences = getSharedPreferences("RotaryLockPref", Context.MODE_PRIVATE);
		initializeUI();
	}

	private void initializeUI() {
		
		lock9PinView = (PinLockDialog) findViewById(R.id.lock_9_pin_view);
		titleTextView = (TextView) findViewById(R.id.titleTextView);
		// the saved password is this screen's own kind only while its type is set
		savedPin = sharedPreferences.getInt("SecurityType", 0) == SecurityType.PIN.getValue()
				? sharedPreferences.getString("SavedPassword", "") : "";
        // savedPin is also empty when the stored type is pattern, which is how a hand-off from the
        // pattern screen lands directly on entering a new PIN.
        if (savedPin==null || savedPin.equals("")) {
        	titleTextView.setText("Enter new Pin.");
        }
        else {
        	titleTextView.setText("Enter current Pin first.");
        }
        
        lock9PinView.setCallBack(new CallBack() {

            @Override
            public void onFinish(String password) {
                if (password == null || password.equals("")) {
                	Toast.makeText(SetPinActivity.this, "Please, Enter a pin to continue.", Toast.LENGTH_SHORT).show();
                } else {
                	
                	// The confirm step is tested first because an empty newPin means no candidate
                	// yet, and savedPin is nulled once verified.
                	if ( newPin != null && !newPin.equals("")) {
                    	
                    	
                    	// the new pin is being entered again to confirm it
                    	if (password.equals(newPin)) {
                    		
                    		// new pin confirmed
                    		Editor spEditor = sharedPreferences.edit();
                    		spEditor.putInt("SecurityType", SecurityType.PIN.getValue());
                    		spEditor.putString("SavedPassword", password);
                    		spEditor.commit();
                    		
                    		Toast.makeText(SetPinActivity.this, "New Pin saved.", Toast.LENGTH_SHORT).show();
                    		finish();
                    	}
                    	
                    	else {
                    		Toast.makeText(SetPinActivity.this, "Pin doesn't match.", Toast.LENGTH_SHORT).show();
                    	}
                    }
                	
                	
                    else if (savedPin!=null && !savedPin.equals("")) {
                    	
                    	
                    	// we have freshly entered current pin here
                    	if (password.equals(savedPin)) {
                    		
                    		// Nulling savedPin makes the next entry skip verification and become
                    		// the new candidate.
                    		savedPin = null;
                    		// current pin matched, now we will set new Security
                    		
                    		int requestedNewSecurity = getIntent().getIntExtra("NewSecurity", 0);
                    		// Example: the stored PIN "4321" is entered correctly with NewSecurity
                    		// set to PIN, and the title asks for a new PIN. "9876" then becomes
                    		// newPin, and a second "9876" saves it with the PIN type.
                    		switch (LockActivity.SecurityType.fromInt(requestedNewSecurity)) {
                    			
                    			case NONE:
									
                    				Editor spEditor = sharedPreferences.edit();
                    				spEditor.putInt("SecurityType", requestedNewSecurity);
                    				// SavedPassword is blanked so the old PIN is not kept under
                    				// the new type.
                    				spEditor.putString("SavedPassword", "");
                    				spEditor.commit();
                    				Toast.makeText(SetPinActivity.this, "Security changed to \"None\".", Toast.LENGTH_SHORT).show();
                    				SetPinActivity.this.finish();
                    				break;

                    			case TIME_PIN:
                    				
                    				spEditor = sharedPreferences.edit();
                    				spEditor.putInt("SecurityType", requestedNewSecurity);
                    				spEditor.putString("SavedPassword", "");
                    				spEditor.commit();
                    				Toast.makeText(SetPinActivity.this, "Security changed to \"Time PIN\".", Toast.LENGTH_SHORT).show();
                    				SetPinActivity.this.finish();
                    				break;
                    				
                    			
								case PIN:
                            		// just change the security to pins
									
                                    titleTextView.setText("Now, Enter new Pin..");
                            		
									break;
									
								case PATTERN:
									
									// The stored type is still PIN here, so SetPatternActivity
									// finds no saved pattern and starts with drawing a new one.
									Intent newSetPatternActivity = new Intent(SetPinActivity.this, SetPatternActivity.class);
                    				newSetPatternActivity.putExtra("NewSecurity", requestedNewSecurity);
                    				startActivity(newSetPatternActivity);
                    				finish();
                    				
									
									
									
                    					
                    			}
                    		
                    		
                    		
                    		
                    		
                    		
                    		
                    		
                    	}
                    	else {
                    		Toast.makeText(SetPinActivity.this, "Incorrect Pin.", Toast.LENGTH_SHORT).show();
                    	}
                    	
                    }
                    
                   
                    else {
                    	// we have entered a fresh password here.
                    	newPin = password;
                    	// Any non-empty entry becomes the candidate here, because no length check
                    	// applies.
                    	titleTextView.setText("Enter same Pin again to confirm.");
                    }	
                	
                }
                
            }
        });
        
        
        
        
        
        
        
        
	}
	
	
}
