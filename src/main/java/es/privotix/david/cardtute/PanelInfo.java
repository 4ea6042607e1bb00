/*
 * Shows a hidden-by-default overlay panel with up to three text rows for game events: turn
 * prompts, the end of a hand, a sung suit, a tute, a changed muestra card, chat and system
 * messages. Each show method picks a font size, makes the panel visible (the online turn prompt
 * leaves visibility as it is), calls setDrawableToOriginal, then writes its rows through setText.
 * It also sets the after-tap flags, which whoever handles the tap reads back through the getters
 * to decide what happens next.
 */
package es.privotix.david.cardtute;

import android.content.Context;

public class PanelInfo extends ControlObject{
	
	/**
	 * Set to true only by showPlayersMove; no show method sets it back to false, so it stays true
	 * until setWaitForShowMove(false) is called.
	 */
	private boolean waitForShowMove;
	private boolean finishBlockAfterTap;
	private boolean moveIAAfterTap;
	private boolean singIAAfterTap;
	private boolean chatConversationShown;
	/**
	 * Only showSystemMessage and setCloseGameAfter change this flag, so it keeps its value across
	 * every other show call.
	 */
	private boolean closeGameAfter;
	
	private Dip dip;

	/**
	 * The panel starts hidden. singIAAfterTap, chatConversationShown and waitForShowMove are not
	 * assigned here, so they start as Java's default false.
	 */
	public PanelInfo(Context context, Dip dip, int imageId, float divisionFactor) {
		super(context, dip, imageId, divisionFactor);
		this.setVisible(false);
		
		this.finishBlockAfterTap=false;
		this.moveIAAfterTap=false;
		this.closeGameAfter=false;
		this.dip = dip;
	}
	
	public void showPlayersTurn(String playerName){
		// Each show method uses 22 as the font size, or 18 when Dip reports a high-resolution
		// screen.
		int fontSize = 22;
		
		if(this.dip.isHighResolution()){
			fontSize = 18;
		}
		
		this.setVisible(true);
		this.setDrawableToOriginal();
		// Rows are written at x = getDipWidth(15), with 50, 80 and 110 passed as the vertical
		// positions of the first, second and third row.
		this.setText(getResources().getString(R.string.theturnisfor), fontSize, this.dip.getDipWidth(15), 50, R.color.cyellow);
		this.setText(playerName, fontSize, this.dip.getDipWidth(15), 80, R.color.cyellow);
		this.setText(getResources().getString(R.string.taptocontinue), fontSize, this.dip.getDipWidth(15), 110, R.color.cyellow);
		
		// A plain turn prompt clears all three after-tap actions but leaves chatConversationShown
		// and closeGameAfter untouched.
		this.finishBlockAfterTap=false;
		this.moveIAAfterTap=false;
		this.singIAAfterTap=false;
		
	}
	
	/**
	 * Writes a single white row and changes no flags, so any flags from the previous message
	 * remain.
	 */
	public void showPlayersTurnBT(){
		int fontSize = 22;
		
		if(this.dip.isHighResolution()){
			fontSize = 18;
		}
		
		this.setVisible(true);
		this.setDrawableToOriginal();
		this.setText(getResources().getString(R.string.yourturn), fontSize, this.dip.getDipWidth(15), 50, R.color.cwhite);
		
	}
	
	/**
	 * Writes one white row without calling setVisible, so the panel shows only if it is already
	 * visible. No flags are changed.
	 */
	public void showPlayersTurnOnline(int countdownTime, boolean isMyTurn){
		int fontSize = 22;
		
		if(this.dip.isHighResolution()){
			fontSize = 18;
		}
		
		
		this.setDrawableToOriginal();
		
		if(isMyTurn){
		
			// A positive countdown is appended to the text. For example, 12 gives "<yourturn> -
			// 12". Zero or a negative value shows the bare text.
			if(countdownTime > 0){
				this.setText(getResources().getString(R.string.yourturn)+" - "+countdownTime, fontSize, this.dip.getDipWidth(15), 50, R.color.cwhite);
			} else {
				this.setText(getResources().getString(R.string.yourturn), fontSize, this.dip.getDipWidth(15), 50, R.color.cwhite);
			}
		} else {
			this.setText(getResources().getString(R.string.wait), fontSize, this.dip.getDipWidth(15), 50, R.color.cwhite);
		}
		
		
	}
	
	/**
	 * Marks the panel as waiting for the move to be shown, and clears all after-tap flags except
	 * closeGameAfter.
	 */
	public void showPlayersMove(){
		int fontSize = 22;
		
		if(this.dip.isHighResolution()){
			fontSize = 18;
		}
		
		this.setVisible(true);
		this.setWaitForShowMove(true);
		this.setDrawableToOriginal();
		this.setText(getResources().getString(R.string.endofthehand), fontSize, this.dip.getDipWidth(15), 50, R.color.cyellow);
		// An empty middle row is written so the row-80 slot is reset along with the other two.
		this.setText("", fontSize, this.dip.getDipWidth(15), 80, R.color.cyellow);
		this.setText(getResources().getString(R.string.taptocontinue), fontSize, this.dip.getDipWidth(15), 110, R.color.cyellow);
		
		this.finishBlockAfterTap=false;
		this.moveIAAfterTap=false;
		this.singIAAfterTap = false;
		this.chatConversationShown = false;
	}
	
	/**
	 * Builds the row "<sings> <cardNumber> <in> <suit>". For example, cardNumber 40 with cardPalo
	 * 2 gives "<sings> 40 <in> <espadas>".
	 */
	public void showPlayersSing(String playerName, int cardPalo, int cardNumber, boolean moveIAAfterTap){
		int fontSize = 22;
		
		if(this.dip.isHighResolution()){
			fontSize = 18;
		}
		
		
		String text1 = playerName;
		String text2 = getResources().getString(R.string.sings)+" "+cardNumber+" "+getResources().getString(R.string.in)+" ";
		String text3 = getResources().getString(R.string.taptocontinue);
		
		// 1 = oros, 2 = espadas, 3 = copas, 4 = bastos
		switch(cardPalo){
			case 1:
				text2+=getResources().getString(R.string.oros);
				break;
			case 2:
				text2+=getResources().getString(R.string.espadas);
				break;
			case 3:
				text2+=getResources().getString(R.string.copas);
				break;
			case 4:
				text2+=getResources().getString(R.string.bastos);
				break;
		}
		
		this.setVisible(true);
		this.setDrawableToOriginal();
		this.setText(text1, fontSize, this.dip.getDipWidth(15), 50, R.color.cyellow);
		this.setText(text2, fontSize, this.dip.getDipWidth(15), 80, R.color.cyellow);
		this.setText(text3, fontSize, this.dip.getDipWidth(15), 110, R.color.cyellow);
		this.finishBlockAfterTap=false;
		// The only show method whose moveIAAfterTap comes from the caller. Every other show method
		// that sets it writes false.
		this.moveIAAfterTap=moveIAAfterTap;
		this.singIAAfterTap = false;
		this.chatConversationShown = false;
		
	}
	
	/**
	 * Writes a fixed three-row message announcing the tute, with the player's name on the first
	 * row.
	 */
	public void showPlayerSingTute(String playerName){
		int fontSize = 22;
		
		if(this.dip.isHighResolution()){
			fontSize = 18;
		}
		
		String text1 = playerName+" "+getResources().getString(R.string.sings);
        String text2 = getResources().getString(R.string.tute)+" "+getResources().getString(R.string.andgets);
        String text3 = getResources().getString(R.string.fourdirectrounds);
		
		this.setVisible(true);
		this.setDrawableToOriginal();
		this.setText(text1, fontSize, this.dip.getDipWidth(15), 50, R.color.cyellow);
		this.setText(text2, fontSize, this.dip.getDipWidth(15), 80, R.color.cyellow);
		this.setText(text3, fontSize, this.dip.getDipWidth(15), 110, R.color.cyellow);
		
		// The only show method that sets finishBlockAfterTap to true.
		this.finishBlockAfterTap=true;
		this.moveIAAfterTap=false;
		this.singIAAfterTap = false;
		this.chatConversationShown = false;
		
	}
	
	/**
	 * Announces a changed muestra card. singIAAfterTap is taken from the caller, and no other show
	 * method sets it to true.
	 */
	public void showPlayerHasChangedMuestra(String playerName, boolean singIAAfterTap){
		int fontSize = 22;
		
		if(this.dip.isHighResolution()){
			fontSize = 18;
		}
		
		String text1 = playerName+" "+getResources().getString(R.string.change);
		String text2 = getResources().getString(R.string.muestracard);
		String text3 = getResources().getString(R.string.taptocontinue);
		
		this.setVisible(true);
		this.setDrawableToOriginal();
		this.setText(text1, fontSize, this.dip.getDipWidth(15), 50, R.color.cyellow);
		this.setText(text2, fontSize, this.dip.getDipWidth(15), 80, R.color.cyellow);
		this.setText(text3, fontSize, this.dip.getDipWidth(15), 110, R.color.cyellow);
		
		this.finishBlockAfterTap=false;
		this.moveIAAfterTap=false;
		this.singIAAfterTap = singIAAfterTap;
		this.chatConversationShown = false;
	}
	
	/**
	 * Splits the message into a second and third row by accumulating word lengths, with spaces not
	 * counted.
	 */
	public void showChat(String playerName, String message){
		int fontSize = 22;
		
		if(this.dip.isHighResolution()){
			fontSize = 18;
		}
		
        String line1 = "";
        String line2 = "";
        String line3 = "";
        
        // An empty playerName leaves the first row blank instead of writing "<name> says:".
        if(playerName.length()>0){
            line1 = playerName+" "+getResources().getString(R.string.says)+":";
        } else{
            line1 = "";
        }
        // The running total only grows, so once it passes 16 every later word goes to the third
        // row. For example, "hola que tal estas amigo" gives totals 4, 7, 10, 15, 20: the second
        // row is "hola que tal estas " and the third is "amigo ". Each word keeps a trailing
        // space.
        int characters = 0;
        String[] messages = message.split(" ");
        for (String str : messages) {
            characters += str.length();
            if(characters>16){
            	line3 += str+" ";
            } else {
            	line2 += str+" ";
            }
        }
        
		
		this.setVisible(true);
		this.setDrawableToOriginal();
		this.setText(line1, fontSize, this.dip.getDipWidth(15), 50, R.color.cyellow);
		this.setText(line2, fontSize, this.dip.getDipWidth(15), 80, R.color.cyellow);
		this.setText(line3, fontSize, this.dip.getDipWidth(15), 110, R.color.cyellow);
		
		this.finishBlockAfterTap=false;
		this.moveIAAfterTap=false;
		this.singIAAfterTap = false;
		// Both message methods mark a chat conversation as shown so the tap handler can tell it
		// apart from game prompts.
		this.chatConversationShown = true;

	}	

    /**
     * Uses the same row split as showChat, but draws in red and also records whether the game
     * should close after the message.
     */
    public void showSystemMessage(String username, String message, boolean closeGameAfter){
    	
    	int fontSize = 22;
		
		if(this.dip.isHighResolution()){
			fontSize = 18;
		}
		
        String line1 = "";
        String line2 = "";
        String line3 = "";
        
        if(username.length()>0){
            line1 = username+" "+getResources().getString(R.string.says)+":";
        } else{
            line1 = "";
        }
        int characters = 0;
        String[] messages = message.split(" ");
        for (String str : messages) {
            characters += str.length();
            if(characters>16){
                line3 += str+" ";
            } else {
                line2 += str+" ";
            }
        }
        
		this.setVisible(true);
		this.setDrawableToOriginal();
		this.setText(line1, fontSize, this.dip.getDipWidth(15), 50, R.color.cred);
		this.setText(line2, fontSize, this.dip.getDipWidth(15), 80, R.color.cred);
		this.setText(line3, fontSize, this.dip.getDipWidth(15), 110, R.color.cred);
		
		this.finishBlockAfterTap=false;
		this.moveIAAfterTap=false;
		this.singIAAfterTap = false;
		this.chatConversationShown = true;
		// This is the one place besides its setter where closeGameAfter is written.
		this.closeGameAfter = closeGameAfter;
		
		
	}

	public boolean isWaitForShowMove() {
		return waitForShowMove;
	}

	public void setWaitForShowMove(boolean waitForShowMove) {
		this.waitForShowMove = waitForShowMove;
	}
	
	public boolean isFinishBlockAfterTap() {
		return finishBlockAfterTap;
	}

	public void setFinishBlockAfterTap(boolean finishBlockAfterTap) {
		this.finishBlockAfterTap = finishBlockAfterTap;
	}
	
	public boolean isMoveIAAfterTap() {
		return moveIAAfterTap;
	}

	public void setMoveIAAfterTap(boolean moveIAAfterTap) {
		this.moveIAAfterTap = moveIAAfterTap;
	}
	
	public boolean isSingIAAfterTap() {
		return singIAAfterTap;
	}

	public void setSingIAAfterTap(boolean singIAAfterTap) {
		this.singIAAfterTap = singIAAfterTap;
	}

	/**
	 * Becomes true after showChat or showSystemMessage and false after showPlayersMove,
	 * showPlayersSing, showPlayerSingTute or showPlayerHasChangedMuestra. The three turn methods
	 * leave it unchanged.
	 */
	public boolean isChatConversationShown() {
		return chatConversationShown;
	}

	public void setChatConversationShown(boolean chatConversationShown) {
		this.chatConversationShown = chatConversationShown;
	}

	public boolean isCloseGameAfter() {
		return closeGameAfter;
	}

	public void setCloseGameAfter(boolean closeGameAfter) {
		this.closeGameAfter = closeGameAfter;
	}
	

}
