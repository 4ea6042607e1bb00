/*
 * Shows a full-screen ad for a few seconds and then closes itself. onCreate inflates the ad
 * layout, inserts a ScreenField view that draws a close image, picks one of eight ads at random
 * and posts a delayed finish. The activity ends when that delay runs out, or earlier when
 * ScreenField sees a touch-down inside the close image and calls finishPubli. selectRandomPubli
 * has to run after setContentView, because it looks its views up by id.
 */
package es.privotix.david.cardtute;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
import android.text.method.LinkMovementMethod;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.Calendar;

public class AutoPubli extends Activity{
	
	private Display display;
	private Dip dip;
	protected ScreenField screenField;
	TextView txtPubli1=null;
	TextView txtPubli2=null;
	TextView txtPubli3=null;
	TextView txtPubli4=null;
	TextView txtPubli5=null;
	TextView txtPubli6=null;
	TextView txtPubli7=null;
	TextView txtPubli8=null;
	
	FrameLayout layoutPubli=null;
	
	/**
	 * Delay in milliseconds before the posted Runnable finishes the activity on its own.
	 */
	int milesecsToClose = 5000;//5 secs
	

	@SuppressLint("NewApi")
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView; requesting one after content is
        // set throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
	    display = getWindowManager().getDefaultDisplay();
	    // Dip takes the height first, then the width.
	    dip = new Dip(display.getHeight(),display.getWidth());
	    
	    ViewGroup dlgView = (ViewGroup) ((LayoutInflater) getSystemService(
                Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.autopubli, null);
	    
	    // Inserted as the first child, so it is drawn before the inflated layout's own children.
	    screenField = new ScreenField(this,dip); 
	    dlgView.addView(screenField,0);
	     
	    setContentView(dlgView);
	    
	    // Runs only after setContentView, since findViewById finds nothing until the layout is the
	    // content view.
	    selectRandomPubli();
	    
	    
	    
	    txtPubli1 = (TextView) findViewById(R.id.txtPubli1);
	    txtPubli2 = (TextView) findViewById(R.id.txtPubli2);
	    txtPubli3 = (TextView) findViewById(R.id.txtPubli3);
	    txtPubli4 = (TextView) findViewById(R.id.txtPubli4);
	    txtPubli5 = (TextView) findViewById(R.id.txtPubli5);
	    txtPubli6 = (TextView) findViewById(R.id.txtPubli6);
	    txtPubli7 = (TextView) findViewById(R.id.txtPubli7);
	    txtPubli8 = (TextView) findViewById(R.id.txtPubli8);
	    
	    // LinkMovementMethod makes links in the text respond to taps. All eight views get it,
	    // although selectRandomPubli shows only one of them.
	    txtPubli1.setMovementMethod(LinkMovementMethod.getInstance());
	    txtPubli2.setMovementMethod(LinkMovementMethod.getInstance());
	    txtPubli3.setMovementMethod(LinkMovementMethod.getInstance());
	    txtPubli4.setMovementMethod(LinkMovementMethod.getInstance());
	    txtPubli5.setMovementMethod(LinkMovementMethod.getInstance());
	    txtPubli6.setMovementMethod(LinkMovementMethod.getInstance());
	    txtPubli7.setMovementMethod(LinkMovementMethod.getInstance());
	    txtPubli8.setMovementMethod(LinkMovementMethod.getInstance());
	    
	    // The Handler is created on the UI thread, so finish runs there once milesecsToClose has
	    // passed, unless the close image has already ended the activity.
	    Handler handler = new Handler();
	    handler.postDelayed(new Runnable() {
	       public void run() {
	    	   finish();
	       }
	    }, milesecsToClose);
	    
	}
	
	private void selectRandomPubli(){
		int publiCount = 8;
		layoutPubli=(FrameLayout)findViewById(R.id.layoutPubli);
		
		// Math.random() is in [0,1), so the product is in [0,8), the cast gives 0 to 7, and the +1
		// gives 1 to 8; e.g. 0.93 * 8 = 7.44, which becomes 7 and then 8.
		int rndNumber = (int) (Math.random() * publiCount) + 1;
		
		Calendar calendar = java.util.Calendar.getInstance();
		int currentMonth = calendar.get(Calendar.MONTH);
		int currentYear = calendar.get(Calendar.YEAR);
		
		//until June 2014 force this ad
		if(currentMonth<=5 && currentYear<=2014){
			rndNumber=8;
		}
		
		// Each case makes one text view visible and sets the matching background on layoutPubli;
		// cases 3 and 6 use the same background image.
		switch(rndNumber){
			case 1:
				txtPubli1 = (TextView) findViewById(R.id.txtPubli1);
				txtPubli1.setVisibility(View.VISIBLE);
				layoutPubli.setBackgroundResource(R.drawable.publioceanbattle);
				break;
			case 2:
				txtPubli2 =(TextView) findViewById(R.id.txtPubli2);
				txtPubli2.setVisibility(View.VISIBLE);
				layoutPubli.setBackgroundResource(R.drawable.publiyourowninvaders);
				break;
			case 3:
				txtPubli3=(TextView) findViewById(R.id.txtPubli3);
				txtPubli3.setVisibility(View.VISIBLE);
				layoutPubli.setBackgroundResource(R.drawable.publicardescoba);
				break;
			case 4:
				txtPubli4 = (TextView) findViewById(R.id.txtPubli4);
				txtPubli4.setVisibility(View.VISIBLE);
				layoutPubli.setBackgroundResource(R.drawable.publicardbrisca);
				break;
			case 5:
				txtPubli5 = (TextView) findViewById(R.id.txtPubli5);
				txtPubli5.setVisibility(View.VISIBLE);
				layoutPubli.setBackgroundResource(R.drawable.publielescondite);
				break;
			case 6:
				txtPubli6 = (TextView) findViewById(R.id.txtPubli6);
				txtPubli6.setVisibility(View.VISIBLE);
				layoutPubli.setBackgroundResource(R.drawable.publicardescoba);
				break;
			case 7:
				txtPubli7 = (TextView) findViewById(R.id.txtPubli7);
				txtPubli7.setVisibility(View.VISIBLE);
				layoutPubli.setBackgroundResource(R.drawable.publiconect4);
				break;
			case 8:
				txtPubli8 = (TextView) findViewById(R.id.txtPubli8);
				txtPubli8.setVisibility(View.VISIBLE);
				layoutPubli.setBackgroundResource(R.drawable.publifallinchiptour);
				break;
		}
		
	}
	
	/**
	 * Lets ScreenField's touch handler end the enclosing activity.
	 */
	private void finishPubli(){
		this.finish();
	}
	
	/************************************************************/
    /** ScreenField: draws the close button over the ad         */
    private class ScreenField extends View
    {
    	/**
    	 * Close image; the constructor places it in the top-right corner.
    	 */
    	private ControlObject closeX = null;
    	
    	public ScreenField(Context screenContext, Dip dip)
        {
             super(screenContext);
             setFocusable(true);             
             
             closeX = new ControlObject(screenContext, dip, R.drawable.aspa, 0.14f);
             // Screen width minus the image width minus a 10-unit Dip margin keeps the image
             // inside the right edge; y uses the same margin from the top.
             closeX.setX(dip.getScreenWidth()-closeX.getControlWidth()-(dip.getDipWidth(10)));
             closeX.setY(dip.getDipHeight(10));
        }
        
        /**
         * Returns true for every event, so this view keeps receiving the gesture; only an
         * ACTION_DOWN inside closeX ends the activity.
         */
        public boolean onTouchEvent(MotionEvent event) 
        {
            int eventaction = event.getAction(); 
            float X = event.getX();
   		 	float Y = event.getY();
   		 	
	        switch (eventaction ) 
	        { 
		        case MotionEvent.ACTION_DOWN: 
		        	//closeX
		        	if(this.closeX.isTouched(X, Y)) {
		        		finishPubli();
		        	}
		        	
		        break; 
	        }
            
            return true;
        }
              
        @Override
         protected void onDraw(Canvas canvas)
         {
               super.onDraw(canvas);
               canvas.save();
               // Draws only the close image, at the position set in the constructor.
               canvas.drawBitmap(closeX.getBitmap(), closeX.getX(), closeX.getY(), null);
               canvas.restore();
         }
    }
}
