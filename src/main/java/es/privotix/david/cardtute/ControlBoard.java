/*
 * Image view holding a board bitmap scaled to the screen width. The constructor picks one drawable
 * for exactly six cards and another for any other count, keeps the aspect ratio and shrinks the
 * height when the screen is 4:3. Position and hit testing use its own coordX and coordY, which
 * start at the top-left corner.
 */
package es.privotix.david.cardtute;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

public class ControlBoard extends ImageView{
	private Bitmap img;
	private Bitmap originalImg;
	private int imageWidth;
	private int imageHeight;
	private float coordX;
	private float coordY;
	
	private Context context;
	private Dip dip;
	
	public ControlBoard(Context context,int screenWidth, int numberOfCards, Dip dip) {
		super(context);
		this.context = context;
		this.dip = dip;
		
		BitmapFactory.Options opts = new BitmapFactory.Options();
	    opts.inJustDecodeBounds = true;
	    opts.inSampleSize = 2;
		
	    if(numberOfCards==6){
	    	originalImg = BitmapFactory.decodeResource(context.getResources(), R.drawable.controlboard);
	    } else {
	    	originalImg = BitmapFactory.decodeResource(context.getResources(), R.drawable.controlboard8);
	    }
	    imageWidth = screenWidth;
	    // Multiplying before dividing keeps integer precision; e.g. an 800x200 source on a
	    // 1080-wide screen gives 1080 * 200 / 800 = 270, or 189 after the 0.7 factor.
	    imageHeight = (imageWidth*originalImg.getHeight())/originalImg.getWidth();
	    
	    if(dip.isScreen43()){
	    	imageHeight = (int)(0.7f*imageHeight);	
	    }
	    // With filtering off, scaling samples the nearest pixels.
	    img = Bitmap.createScaledBitmap(originalImg, imageWidth, imageHeight, false);
	    coordX = 0;
	    coordY = 0;
	}
	
	/**
	 * Recycles both bitmaps and drops the references, so getBitmap returns null afterwards and the
	 * size getters would throw.
	 */
	public void releaseBitmap(){
		img.recycle();
		img = null;
		originalImg.recycle();
		originalImg = null;
	}
	
	public boolean isTouched(float X, float Y){
		// The test includes the edges; e.g. with the board at the origin, a point at exactly the
		// board width still counts as touched.
		if((X >= coordX && Y >= coordY) && (X <= coordX + getBoardWidth() && Y <= coordY + getBoardHeight() )){
   		 	return true;
   	 	} else {
   	 		return false;
   	 	}
	}
	
	/**
	 * These override View's position getters and setters, so they return and change coordX and
	 * coordY instead of the view's own layout position.
	 */
	public float getX() {
		return coordX;
	}

	public void setX(float coordX) {
		this.coordX = coordX;
	}

	public float getY() {
		return coordY;
	}

	public void setY(float coordY) {
		this.coordY = coordY;
	}

	public Bitmap getBitmap() {
		return img;
	}

	public float getBoardWidth(){
		return img.getWidth();
	}
	public float getBoardHeight(){
		return img.getHeight();
	}

}
