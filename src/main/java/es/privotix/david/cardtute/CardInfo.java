/*
 * Plain state record for one card number: whether it is in use, won or marked to remove, and its
 * original owner. No setter checks its value.
 */
package es.privotix.david.cardtute;

public class CardInfo {
	private int number;
	private boolean inUse;
	private boolean won;
	private boolean markedToRemove;
	/**
	 * The constructor does not set this field, so it reads 0 until setOriginalOwner is called;
	 * markedToRemove always starts false.
	 */
	private int originalOwner;
	
	public CardInfo(int number, boolean inUse, boolean won){
		this.number = number;
		this.inUse = inUse;
		this.won = won;
		this.markedToRemove = false;
	}
	
	public int getNumber() {
		return number;
	}
	public void setNumber(int number) {
		this.number = number;
	}
	public boolean isInUse() {
		return inUse;
	}
	public void setInUse(boolean inUse) {
		this.inUse = inUse;
	}
	public boolean isWon() {
		return won;
	}
	public void setWon(boolean won) {
		this.won = won;
	}
	public boolean isMarkedToRemove() {
		return markedToRemove;
	}

	public void setMarkedToRemove(boolean markedToRemove) {
		this.markedToRemove = markedToRemove;
	}
	public int getOriginalOwner() {
		return originalOwner;
	}
	public void setOriginalOwner(int originalOwner) {
		this.originalOwner = originalOwner;
	}
	
	
}
