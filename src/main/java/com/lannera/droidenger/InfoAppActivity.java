/*
 * Shows the app info screen and attaches a click listener to its icon button and its license
 * button, each listener built with this activity. onDestroy detaches both listeners and drops the
 * view references; the other lifecycle methods only call the superclass.
 */
package com.lannera.droidenger;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import com.lannera.droidengerlite.R;

public class InfoAppActivity extends FragmentActivity {

    private InfoAppViewHolder infoViewHolder;
    
	/**
	 * Both listeners are created with the activity and kept for its whole life.
	 */
	private View.OnClickListener licenseClickListener = new OpenLicenseClickListener(this);
	private View.OnClickListener iconClickListener = new FinishActivityClickListener(this);

	
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	
    	
        super.onCreate(savedInstanceState);
        
        this.setContentView(R.layout.activity_info_layout);
        
        this.infoViewHolder = new InfoAppViewHolder(this, (byte) 0);
        this.infoViewHolder.iconButton = (ImageButton) findViewById(R.id.imbInfoAppIconUserProfileActivity);
        this.infoViewHolder.licenseButton = (Button) findViewById(R.id.btnInfoLicenseOpenSource);
        
        this.infoViewHolder.iconButton.setOnClickListener(this.iconClickListener);
        this.infoViewHolder.licenseButton.setOnClickListener(this.licenseClickListener);

    	
    	return;
    	
    }

    
    @Override
	public void onDestroy () {

    	
    	// The listeners are detached while the holder still references the buttons, before the
    	// holder is cleared.
    	this.infoViewHolder.iconButton.setOnClickListener(null);
    	this.infoViewHolder.licenseButton.setOnClickListener(null);
    	
    	this.infoViewHolder.licenseButton = null;
    	this.infoViewHolder.iconButton = null;
    	this.infoViewHolder = null;
    	
		super.onDestroy ();
		
		return;
		
	}

	
	@Override
	public void onPause() {
		
	    super.onPause();
	    
	    return;
	    
	}
	
	
	@Override
    public void onResume () {
		
		super.onResume();
		
	    return;
	    
	}

	
	@Override
    public void onSaveInstanceState (Bundle state) {
    	    	
        super.onSaveInstanceState(state);
        
        return;
    	
    }

	
	@Override
	public void onStart () {
		
		
		super.onStart ();
		
 		return;
 		
	}


	@Override
    public void onStop () {
    	
		super.onStop();
		
		return;

    }

	
}
