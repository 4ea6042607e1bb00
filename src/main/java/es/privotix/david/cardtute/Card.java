/*
 * A ControlObject that also carries palo, valor and puntos, a number and a selected flag. It keeps
 * its constructor arguments so the copy constructor can rebuild it, and setPosition places it in
 * one of three table slots scaled to the screen.
 */
package es.privotix.david.cardtute;

import android.content.Context;

public class Card extends ControlObject{

	private int palo;
	private int valor;
	private int puntos;
	private int number;
	private boolean selected;
	private Dip dip;
	private Context context;
	private int drawable;
	private float sizeProportionWidth;
	
	public Card(Context context, Dip dip, int drawable, float finalProportionWidth, int palo, int valor, int puntos){
		super(context,dip,drawable,finalProportionWidth);
		this.palo = palo;
		this.valor = valor;
		this.puntos = puntos;
		this.dip = dip;
		
		// Every new card starts hidden, copies included.
		this.setVisible(false);
		
		this.context = context;
		this.drawable = drawable;
		this.sizeProportionWidth = finalProportionWidth;
	}
	
	/**
	 * Rebuilds from the stored constructor arguments, so number and selected are not copied and
	 * the copy also starts hidden.
	 */
	public Card(Card card){
		this(card.context, card.dip, card.drawable, card.sizeProportionWidth, card.palo, card.valor, card.puntos);
	}
	
	
	public int getPalo() {
		return palo;
	}

	public void setPalo(int palo) {
		this.palo = palo;
	}

	public int getValor() {
		return valor;
	}
	
	public int getPuntos() {
		return puntos;
	}

	public void setPuntos(int puntos) {
		this.puntos = puntos;
	}

	public void setValor(int valor) {
		this.valor = valor;
	}
	
	public int getNumber() {
		return number;
	}

	public void setNumber(int number) {
		this.number = number;
	}
	
	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}
	
	public void setPosition(int idOnTable){
		float posX=0;
		float posY=0;
		
		// Slots 0 to 2 are fractions of the screen size; e.g. slot 1 on a screen 1080 wide gives x
		// = 0.49 * 1080 = 529.2. Any other id leaves both values at 0, the top-left corner.
		switch(idOnTable){
			case 0:
				posX = 0.220f*dip.getScreenWidth();
				posY = 0.340f*dip.getScreenHeight();
				
				break;
			case 1:
				posX = 0.490f*dip.getScreenWidth();
				posY = 0.340f*dip.getScreenHeight();
				
				break;
			case 2:
				posX = 0.650f*dip.getScreenWidth();
				posY = 0.340f*dip.getScreenHeight();
				
				break;
		}
		this.setXY(posX, posY);
	}
}
