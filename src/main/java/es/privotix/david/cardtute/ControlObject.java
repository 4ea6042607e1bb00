package es.privotix.david.cardtute;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.widget.ImageView;

/**
 * Control Object, base class to be specialized from in order to implement objects in android ui.
 * Defines objects that live in the screen and handles painting, collisions, bitmap, etc.
 * It includes methods for common functions: painting, detecting collisions,
 * setting and clearing attributes, etc.
 */

public class ControlObject extends ImageView {

		/**
		 * The constructor's context is kept so that later bitmap loads can reach the resources
		 * after construction.
		 */
		private Context context;

		private Bitmap img;
		/**
		 * originalImg holds the unscaled decode and img is the scaled copy drawn on screen. Every
		 * resize rescales from originalImg, so repeated resizing does not pile up scaling loss.
		 */
		private Bitmap originalImg;
		// control coordinates and size
		private float coordX;
		private float coordY;
		private int imageWidth;
		private int imageHeight;
		private float initialPosX; // each one of the initial coordinates
		private float initialPosY;		
		private boolean visible;
		private Dip dip;
		private int originalDrawable;
		// Degrees that img is turned from the scaled originalImg; every reload starts again at 0.
		private float rotation;


	public ControlObject(Context context, Dip dip, int drawable, float sizeProportionWidth, float sizeProportionHeight,
			float posXProportionWidth,
			float posYProportionHeight) {
		super(context);
		this.context = context;

        // These options are built but never passed to decodeResource, so the full bitmap is always
        // decoded at full resolution.
        BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		opts.inSampleSize=2;

		originalImg = BitmapFactory.decodeResource(context.getResources(), drawable);

        // calculate width and height given the proportion it has in relation to screen
        // and its proportionality
		imageWidth = dip.getDipWidth((int) (dip.WIDTH_REFERENCE*sizeProportionWidth));
		// Width and height are scaled on their own axes, so the aspect ratio of the source image
		// is not kept. A proportion of 0.5 gives getDipWidth(160) and getDipHeight(240).
		imageHeight= dip.getDipHeight((int) (dip.HEIGHT_REFERENCE*sizeProportionHeight));
		// determine position of control in pixels in relation to screen
		coordX = posXProportionWidth * dip.getScreenWidth();
		coordY = posYProportionHeight *dip.getScreenHeight();

		// createScaledBitmap needs a width and height above zero, so a proportion small enough to
		// round to 0 makes construction fail.
		img = Bitmap.createScaledBitmap(originalImg, imageWidth, imageHeight, false);
		setVisible(true);
		this.dip = dip;
		originalDrawable = drawable;
	}


    // Height of the image is calculated so as to maintain the same proportion as the original image
	public ControlObject(Context context, Dip dip, int drawable, float sizeProportionWidth) {
		super(context);
		this.context = context;

        BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		opts.inSampleSize=2;

		originalImg = BitmapFactory.decodeResource(context.getResources(), drawable);

        // calculate width and height given the proportion it has in relation to screen
        // and its proportionality
		imageWidth = dip.getDipWidth((int) (dip.WIDTH_REFERENCE*sizeProportionWidth));
		// Height follows the source aspect ratio. Multiplying before dividing keeps integer
		// precision: a 200x300 source at width 60 gives 60*300/200 = 90.
		imageHeight = imageWidth * originalImg.getHeight()/originalImg.getWidth();
		
		coordX = 0;
		coordY = 0;

		img = Bitmap.createScaledBitmap(originalImg, imageWidth, imageHeight, false);
		setVisible(true);
		this.dip = dip;
		originalDrawable = drawable;
	}	


	/**
	 * This returns a new scaled bitmap and leaves this control's own images untouched. Its height
	 * keeps the aspect ratio of the loaded drawable.
	 */
	public Bitmap getDrawableAsBitmap(int thisDrawable, float sizeProportionFromScreen) {

		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		opts.inSampleSize = 2;

		Bitmap auxImg = BitmapFactory.decodeResource(context.getResources(), thisDrawable);

		// calculate size given the proportion it has in relation to screen
		int auxImageWidth = dip.getDipWidth((int)
				(dip.WIDTH_REFERENCE*sizeProportionFromScreen));
		int auxImageHeight = auxImg.getHeight() * auxImageWidth/auxImg.getWidth();
		
		Bitmap bitmap = Bitmap.createScaledBitmap(auxImg, auxImageWidth, auxImageHeight, false);
		return bitmap;
	}


	/**
	 * The new image is scaled to the current imageWidth and imageHeight, so it is stretched if its
	 * aspect ratio differs from the previous one.
	 */
	public void setDrawable(int drawableNew) {

		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		opts.inSampleSize = 2;
		originalImg = BitmapFactory.decodeResource(context.getResources(), drawableNew);
		
		img = Bitmap.createScaledBitmap(originalImg, imageWidth, imageHeight, false);
		rotation = 0;

	}


	public void setDrawableToOriginal() {
		setDrawable(originalDrawable);
	}


	/**
	 * decodeFile returns null when the file cannot be decoded, and the scaling call that follows
	 * then fails.
	 */
	public void setDrawable(String fileDrawableNew) {

		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		opts.inSampleSize = 2;

		originalImg = BitmapFactory.decodeFile(fileDrawableNew);

		img = Bitmap.createScaledBitmap(originalImg, imageWidth, imageHeight, false);
		rotation = 0;
	}

	
	// checks if control is touched
	public boolean isTouched(float x, float y) {		
		// An invisible control never reports a touch. All four edges count as inside.
		if (isVisible())
		if (x >= coordX &&
				y >= coordY &&
				x <= coordX + getControlWidth() &&
				y <= coordY + getControlHeight() ) {
			return true;
		}
		return false;
	}


	
	/**
	 * Unlike the other checks, this ignores visibility.
	 */
	public boolean isTouched( Rect r2) {		
		Rect rect = getRectangle();					
		// Rect.intersect returns whether the rectangles overlap. It only changes the local copy,
		// so this control's state is not affected.
		return rect.intersect(r2);
	}

	// release memory for bitmaps
	public void releaseBitmap() {
		img.recycle();
		img = null;
		originalImg.recycle();
		originalImg = null;
	}

	public void setSize(float newSizeProportionFromScreen) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		opts.inSampleSize = 2;

		// calculate width and height given the proportion it has in relation to screen
		// and its proportionality
		imageWidth = dip.getDipWidth((int)
				(dip.WIDTH_REFERENCE*newSizeProportionFromScreen));
		// This recomputes the height from originalImg's aspect ratio, even if the first
		// constructor had set the height on its own.
		imageHeight = imageWidth * originalImg.getHeight()/originalImg.getWidth();
		
		img = Bitmap.createScaledBitmap(originalImg, imageWidth, imageHeight, false);		
		rotation = 0;
	}


	// detects collision with another control including border detections
	// rectangle / rectangle
	public boolean checkForCollision(ControlObject control2, 
			float percentIncreaseBoundsWidth, // percentage increase in width and height from original bounds to be considered collision
			float percentIncreaseBoundsHeight) {			
		// An invisible control never collides.
		if (!isVisible())
			return false;

		// get this rectangle, grow according to percentIncrease size, then check collision
		Rect rect = getRectangle();
		if (percentIncreaseBoundsWidth != 0 ||
				percentIncreaseBoundsHeight != 0) {
			int widthOriginal = rect.right - rect.left;
			int heightOriginal = rect.bottom - rect.top;
			// A percent of 0.2 on a 100-pixel width gives 120, an increase of 20, so each side
			// grows by 10. Negative values shrink the box. An odd increase loses one pixel to
			// integer halving.
			int newWidth = (int)((rect.right - rect.left)*(1+percentIncreaseBoundsWidth));
			int newHeight = (int)((rect.bottom - rect.top)*(1+percentIncreaseBoundsHeight));
			int increaseInWidth = newWidth - widthOriginal;
			int increaseInHeight = newHeight - heightOriginal;
			rect.set(
					rect.left - increaseInWidth/2,
					rect.top - increaseInHeight/2,
					rect.right + increaseInWidth/2, 
					rect.bottom + increaseInHeight/2);
		}					
		// check rectangle intersection
		return rect.intersect(control2.getRectangle());		
	}
	
	// detects collision with a point
	public boolean checkForCollision(float x, float y,
			float percentIncreaseBoundsWidth, // percentage increase in width and height from original bounds to be considered collision
			float percentIncreaseBoundsHeight)  {
		if (!isVisible())
			return false;

		// get this rectangle, grow according to percentIncrease size, then check collision
		Rect rect = getRectangle();
		if (percentIncreaseBoundsWidth != 0 ||
				percentIncreaseBoundsHeight != 0) {
			int widthOriginal = rect.right - rect.left;
			int heightOriginal = rect.bottom - rect.top;
			int newWidth = (int)((rect.right - rect.left)*(1+percentIncreaseBoundsWidth));
			int newHeight = (int)((rect.bottom - rect.top)*(1+percentIncreaseBoundsHeight));
			int increaseInWidth = newWidth - widthOriginal;
			int increaseInHeight = newHeight - heightOriginal;
			rect.set(
					rect.left - increaseInWidth/2,
					rect.top - increaseInHeight/2,
					rect.right + increaseInWidth/2, 
					rect.bottom + increaseInHeight/2);
		}					
		// check point inside rectangle
		return rect.contains((int)x, (int)y);			
		
	}	




	// detects collision with another control
	// rectangle / rectangle
	public boolean checkForCollision_(ControlObject control2) {			
		if (!isVisible() )
			return false;
		Rect rect = getRectangle();			
		return rect.intersect(control2.getRectangle());		
				
	}
	
	// sets the x and y axis of the control
	public void setXY(float newCoordX, float newCoordY) {
		coordX = newCoordX;
		coordY = newCoordY;
	}

	/**
	 * These overrides move only the stored coordinates used for painting and hit tests, not the
	 * platform View's own translation.
	 */
	@Override
	public float getX() {
		return coordX;
	}

	@Override
	public void setX(float newCoordX) {
		coordX = newCoordX;
	}

	@Override
	public float getY() {
		return coordY;
	}

	@Override
	public void setY(float newCoordY) {
		coordY = newCoordY;
	}


	public float getCenterX() {

		return coordX + getControlWidth()/2.0f;
	}

	public float getCenterY() {
		return coordY + getControlHeight()/2.0f;
	}

	public float getXLimit() {
		return coordX + getControlWidth();
	}

	public float getYLimit() {
		return coordY + getControlHeight();
	}

	public Bitmap getBitmap() {
		return img;
	}

	/**
	 * Size comes from the current bitmap, so it reflects any rotation or resize.
	 */
	public float getControlWidth() {
		return img.getWidth();
	}	

	public float getControlHeight() {
		return img.getHeight();
	}

	public float getInitialPosX() {
		return initialPosX;
	}

	public void setInitialPosX(float initialPosX) {
		this.initialPosX = initialPosX;
	}

	public float getInitialPosY() {
		return initialPosY;
	}

	public void setInitialPosY(float initialPosY) {
		this.initialPosY = initialPosY;
	}

	public void setInitialPosXY(float initialPosX, float initialPosY) {
		this.initialPosX = initialPosX;
		this.initialPosY = initialPosY;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	/**
	 * Coordinates are truncated toward zero, not rounded.
	 */
	public Rect getRectangle() {
		Rect rect = new Rect((int) getX(), (int) getY(),
                (int) (getX() + getControlWidth()), (int) (getY() + getControlHeight()));
		return rect;
	}

    /**
	 * Paints a bitmap on the actual control, on the specified coordinates,
     * size(proportion with related to screen), etc
	 * @param posX		Coordinates where to paint bitmap in respect of top left corner of bitmap (x coordinate)
	 * @param posY		Coordinates where to paint bitmap in respect of top left corner of bitmap (y coordinate)
	 * @param bitmapDrawable	Resource for the bitmap
	 * @param sizeProportionFromScreen	Proportion of size related to screen size
	 */
	public void paintBitmap(float posX, float posY, int bitmapDrawable, float sizeProportionFromScreen) {

		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		opts.inSampleSize = 2;

		Bitmap auxBitmap = BitmapFactory.decodeResource(context.getResources(), bitmapDrawable);

		// calculate size given the proportion it has in relation to screen
		int auxImageWidth = (int) (dip.getScreenWidth()* sizeProportionFromScreen);
		int auxImageHeight = auxBitmap.getHeight() * auxImageWidth/auxBitmap.getWidth();
		Bitmap bitmap = Bitmap.createScaledBitmap(auxBitmap, auxImageWidth, auxImageHeight, false);

		// The drawing goes straight into img. A Canvas over an immutable bitmap throws, so img
		// must be mutable for this to work.
		Canvas canvas = new Canvas(img);
		canvas.save();
		canvas.drawBitmap(bitmap, posX, posY, null);
		canvas.restore();
	}


	public void centerInScreen(int top, int bottom) {
		float posX = dip.getScreenWidth() /2 - getControlWidth() / 2f;
		// Only the span (bottom - top) is used, so the result is not offset by top. The span is
		// halved with integer division.
		float posY = (bottom - top )/2 - getControlHeight() / 2f;
		coordX = posX;
		coordY = posY;
	}

	
	public void centerInScreen(int top, int bottom, int desvTop, int desvLeft) {
		float posX = dip.getScreenWidth() /2 - getControlWidth() / 2f;
		float posY = (bottom - top )/2 - getControlHeight() / 2f;
		posY += desvTop;
		posX += desvLeft;
		coordX = posX;
		coordY = posY;
	}


	public void centerInScreenRight_(int top, int bottom) {
		float posX = dip.getScreenWidth() - getControlWidth();
		float posY = (bottom - top )/2 - getControlHeight() / 2f;
		coordX = posX;
		coordY = posY;
	}

	
	@Override
	public void setRotation(float degrees) {
	    Matrix matrix = new Matrix();
	    // The angle is absolute: only the turn still missing is applied to img.
	    matrix.postRotate(degrees - rotation);
	    rotation = degrees;
	    img = Bitmap.createBitmap(img, 0, 0,
                img.getWidth(), img.getHeight(), matrix, true);
	}


    /** Paints text on control bitmap. A very basic solution just taking aside
    * positioning of the text in the resource text.
    * @param text text to print on the control
    * @param size size of the text printed on the control.
    *
    * @param posX Coordinate X to paint text on
    *
    * @param posY Coordinate Y of the text baseline
     *
     */
	public void setText(String text, int size, int posX, int posY, int color) {

		// Text size and position are given in reference units and converted through dip. The text
		// is drawn onto img, so it stays there until the image is reloaded.
		int dipHeight = dip.getDipHeight(size);

		Paint paint = new Paint();
		paint.setStyle(Paint.Style.FILL_AND_STROKE);
		paint.setStrokeWidth(1);
		paint.setColor(getResources().getColor(color));
		paint.setTextSize(dipHeight);
		
		Canvas canvas = new Canvas(img);
		canvas.drawText(text, dip.getDipWidth(posX),
				dip.getDipHeight(posY), paint);
		canvas.save();
	}

}
