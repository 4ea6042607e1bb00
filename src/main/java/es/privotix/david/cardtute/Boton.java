package es.privotix.david.cardtute;

import android.content.Context;

/**
 * A ControlObject that draws its own text and swaps between a normal and a pressed drawable.
 */
public class Boton extends ControlObject{
	//States
	//0 Normal
	//1 Touched
	private int state = 0;
	private Dip dip;
	private String text;
	private int textColor;
	private int drawableTouched;
	
	/**
	 * The state field is only stored and returned here; touching never changes it.
	 */
	public Boton(Context context, Dip dip, int drawable, float finalProportionWidth, String text, int textColor, int drawableTouched){
		super(context,dip,drawable,finalProportionWidth);
		this.dip = dip;
		this.text = text;
		this.textColor = textColor;
		this.drawableTouched = drawableTouched;
		setButtonText(text,textColor);
		state = 0;
	}
	
	
	/**
	 * The drawable is reset before the text is drawn, so a text-only call also clears the pressed
	 * image.
	 */
	public void setButtonText(String text, int color){

		setDrawableToOriginal();
		setText(text, dip.getDipHeight(28), dip.getDipWidth(15),dip.getDipHeight(38),color);
	}
	
	@Override
	public boolean isTouched(float X, float Y){
		boolean isTouched = super.isTouched(X, Y);
		
		//cambiamos su imagen y devolvemos si ha sido tocado o no
		setTouched(isTouched);
		return isTouched;
	}
	
	public void setTouched(boolean isTouched){
		if(isTouched){
			//Cargar imagen pulsado
			setDrawable(drawableTouched);
			// The text goes straight onto the pressed image; setButtonText would reload the original.
			setText(text, dip.getDipHeight(28), dip.getDipWidth(15),dip.getDipHeight(38),textColor);
		} else {
			//Cargar imagen normal
			setDrawableToOriginal();
			setButtonText(text, textColor);
		}
	}
	
	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}
	
	
}
