/*
 * Represents one seat at the table: its name label, its running and total scores, the singing
 * flags and the list of cards it holds or has won. Seat layout is driven by position, which starts
 * equal to number. Seat 0 is the bottom, 2 the top and 3 the left. Any other value goes to the
 * right when there are more than two players, otherwise to the top. The rotation method and the
 * four position methods all use this same mapping. The constructor resets every score, and
 * setConnected redraws the name so its colour follows the connection state.
 */
package es.privotix.david.cardtute;

import android.content.Context;
import android.graphics.Point;

import java.util.ArrayList;

public class Player extends ControlObject{
	
	private boolean current, dealer, human, connected, singTute;
	private String name;
	private int position, number, numberOfPlayers, points, totalPoints, 
	singOros, singCopas, singBastos, singEspadas, monte;
	private Dip dip;
	
	/**
	 * Holds CardInfo entries created by addCard. It is cleared only by deleteCardInfo and shrunk
	 * by removeCard.
	 */
	private ArrayList<CardInfo> cardInformation = null;
	/**
	 * The initial 43 is replaced in the constructor by getDipHeight(43). The top seat's y and the
	 * side seats' vertical centre are measured from this value.
	 */
	public int top = 43;

	public Player(Context context, Dip dip, int imageId, float divisionFactor, boolean human, int number, int numberOfPlayers, String nameValue) {
		super(context, dip, imageId, divisionFactor);
		//Inicializamos una lista dinámica que contendrá los números de las cartas y el valor de si están en uso para cada jugador
		this.cardInformation = new ArrayList<CardInfo>();
		this.human = human;
		this.number = number;
		this.dip = dip;
		this.setVisible(true);
		this.numberOfPlayers = numberOfPlayers;
		this.position = number;
		this.connected = true;
		
		// A non-empty nameValue is used as given. Otherwise a default name is built from number +
		// 1, so a CPU seat with number 0 is named "CPU1" and a human seat gets the "human" string
		// followed by 1.
		if(nameValue!="" && nameValue.length()>0){
			this.name = nameValue;
		} else {
			if(human){
				this.name = getResources().getString(R.string.human)+(number+1);
			} else {
				this.name = "CPU"+(number+1);
			}
		}
		this.top = this.dip.getDipHeight(43);
		resetTotalPoints();
	}
	
	public void resetParcialPoints(){
		this.singOros = 0;
		this.singCopas = 0;
		this.singEspadas = 0;
		this.singBastos = 0;
		this.singTute = false;
		this.points = 0;
		this.monte = 0;
	}
	
	/**
	 * Clears the per-hand values first, then the match total.
	 */
	public void resetTotalPoints(){
		resetParcialPoints();
		this.totalPoints = 0;
	}
	
	/**
	 * Writes the name of the player in the player panel.
	 */
	public void writeName(){
        int fontSize = 22;
		
		if(this.dip.isHighResolution()){
			fontSize = 18;
		}
		int color = R.color.cyellow;
		
		if(this.connected){
			color = R.color.lgreen;
		}
		// The name is drawn at x = getDipWidth(5), and fontSize is passed as the y value. It is
		// green while connected and yellow otherwise.
		this.setText(this.name, fontSize, this.dip.getDipWidth(5), fontSize, color);
	}
	
	/**
	 * 
	 * Función que rota la imagen de la mano del jugador
	 * 
	 */
	public void setImageRotation(){
		// Redraws the drawable and the name before any rotation. Seat 0 keeps its original
		// orientation.
		this.setDrawableToOriginal();
		this.writeName();
		if(this.position!=0){
			if(this.position==2){
				this.setRotation(180);
			} else if(this.position==3){
				this.setRotation(90);
			} else {
				// With only two players, a seat that is not 0, 2 or 3 sits opposite seat 0, so it
				// gets the same 180-degree turn as seat 2.
				if(numberOfPlayers>2){
					this.setRotation(270);
				} else {
					this.setRotation(180);
				}
			}
		}
	}
	
	/**
	 * 
	 * Añadimos una nueva carta al array de información de cartas del jugador.
	 * @param cardNumber
	 * @param usingCard
	 * @param wonCard
	 * 
	 */
	public void addCard(int cardNumber, boolean usingCard, boolean wonCard){
		this.cardInformation.add(new CardInfo(cardNumber, usingCard, wonCard));
	}
	
	/**
	 * 
	 * Añadimos una nueva carta al array de información de cartas del jugador.
	 * Incluye el propietario original de la carta.
	 * @param cardNumber
	 * @param usingCard
	 * @param wonCard
	 * @param originalOwner
	 * 
	 */
	public void addCard(int cardNumber, boolean usingCard, boolean wonCard, int originalOwner){
		CardInfo card = new CardInfo(cardNumber, usingCard, wonCard);
		card.setOriginalOwner(originalOwner);
		this.cardInformation.add(card);
	}
	
	/**
	 * 
	 * Función que elimina de la lista de información de las cartas la carta que pasamos por parámetro.
	 * @param cardNumber
	 * 
	 */
	public void removeCard(int cardNumber){
		// Compares each entry's number with cardNumber and removes the entry at the current index
		// when they match.
		int i=0;
		while(i<this.cardInformation.size()){
			if(this.cardInformation.get(i).getNumber()==cardNumber){
				this.cardInformation.remove(i);
			}
			i++;
		}
	}
	
	/**
	 * 
	 * Función que limpia la información de las cartas para un juego nuevo.
	 * 
	 */
	public void deleteCardInfo(){
		this.cardInformation.clear();
	}
	
	/**
	 * Returns the list itself, not a copy, so changes made by the caller alter this player's
	 * cards.
	 */
	public ArrayList<CardInfo> getCardInfo(){
		return this.cardInformation;
	}
	

	public boolean isCurrent() {
		return current;
	}

	public void setCurrent(boolean current) {
		this.current = current;
	}

	public boolean isDealer() {
		return dealer;
	}

	public void setDealer(boolean dealer) {
		this.dealer = dealer;
	}

	public boolean isHuman() {
		return human;
	}

	public void setHuman(boolean human) {
		this.human = human;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public int getNumber() {
		return number;
	}

	public void setNumber(int number) {
		this.number = number;
	}

	public int getNumberOfPlayers() {
		return numberOfPlayers;
	}

	public void setNumberOfPlayers(int numberOfPlayers) {
		this.numberOfPlayers = numberOfPlayers;
	}

	public int getPoints() {
		return points;
	}

	public void setPoints(int points) {
		this.points = points;
	}
	
	public void incrPoints(int p) {
		this.points += p;
	}

	public int getTotalPoints() {
		return totalPoints;
	}

	public void setTotalPoints(int totalPoints) {
		this.totalPoints = totalPoints;
	}
	
	/**
	 * Adds exactly one to the match total per call, whereas incrPoints adds an arbitrary amount to
	 * the hand points.
	 */
	public void incrTotalPoints() {
		this.totalPoints +=1;
	}
	
	public int getSingOros() {
		return singOros;
	}

	public void setSingOros(int singOros) {
		this.singOros = singOros;
	}

	public int getSingCopas() {
		return singCopas;
	}

	public void setSingCopas(int singCopas) {
		this.singCopas = singCopas;
	}

	public int getSingBastos() {
		return singBastos;
	}

	public void setSingBastos(int singBastos) {
		this.singBastos = singBastos;
	}

	public int getSingEspadas() {
		return singEspadas;
	}

	public void setSingEspadas(int singEspadas) {
		this.singEspadas = singEspadas;
	}

	public boolean isSingTute() {
		return singTute;
	}

	public void setSingTute(boolean singTute) {
		this.singTute = singTute;
	}

	public int getMonte() {
		return monte;
	}

	public void setMonte(int monte) {
		this.monte = monte;
	}

	public boolean isConnected() {
		return connected;
	}

	public void setConnected(boolean connected) {
		// Only a real change triggers setImageRotation, which rewrites the name in the colour for
		// the new state.
		if(this.connected != connected){
			this.connected = connected;
			this.setImageRotation();
		}
	}
	
	/**
	 * Counts the entries whose isInUse is true. An empty list gives 0.
	 */
	public int getNumberOfCardsInUse() {
		int number = 0;
		for (CardInfo cardInf : this.getCardInfo()) {
			if (cardInf.isInUse()) {
				number++;
			}
		}

		return number;
	}
	
	/**
	 * Returns the seat's edge point, from which cards start during a deal. For example, on a
	 * 1280-high screen with controlBoardHeight 200 and top 43, seat 3 gets x = 0 and y = 43 +
	 * 1080/2 = 583.
	 */
	public Point getPositionDealCards(int controlBoardHeight){
		int x,y;
		
		if(this.position == 0){
			x = this.dip.getScreenWidth()/2;
			y = this.dip.getScreenHeight() - controlBoardHeight;
		} else if(this.position == 2){
			x = this.dip.getScreenWidth()/2;
			y = this.top;
		} else if(this.position == 3){
			x = 0;
			y = this.top + ((this.dip.getScreenHeight() - controlBoardHeight)/2);
		} else {
			if(this.numberOfPlayers>2){
				x = this.dip.getScreenWidth();
				y = this.top + ((this.dip.getScreenHeight() - controlBoardHeight)/2);
			} else {
				x = this.dip.getScreenWidth()/2;
				y = this.top;
			}
		}
		
		Point p = new Point(x, y);
		return p;
	}
	
	/**
	 * Uses the same seat points as getPositionDealCards but moved 40 dip towards the table centre,
	 * except seat 1 with more than two players.
	 */
	public Point getPositionReceiveCards(int controlBoardHeight){
		int x,y;
		
		if(this.position == 0){
			x = (this.dip.getScreenWidth()/2);
			y = (this.dip.getScreenHeight() - controlBoardHeight);
			y = y - this.dip.getDipHeight(40);
		} else if(this.position == 2){
			x = (this.dip.getScreenWidth()/2);
			y = this.top;
			y = y + this.dip.getDipHeight(40);
		} else if(this.position == 3){
			x = 0;
			x = x + this.dip.getDipWidth(40);
			y = this.top + ((this.dip.getScreenHeight() - controlBoardHeight)/2);
		} else {
			// For this seat, x moves 80 dip in from the right edge, and y is half the play area
			// without adding top.
			if(this.numberOfPlayers>2){
				x = this.dip.getScreenWidth();
				x = x - this.dip.getDipWidth(80);
				y = (this.dip.getScreenHeight() - controlBoardHeight)/2;
			} else {
				x = this.dip.getScreenWidth()/2;
				y = this.top;
				y = y + this.dip.getDipHeight(40);
			}
		}
		
		Point p = new Point(x, y);
		return p;
	}
	
	/**
	 * Reads getX, getY and getYLimit of this control, so the result depends on
	 * setPositionForPlayer having already placed it.
	 */
	public Point getPositionDealerChip(int controlBoardHeight){
		int x,y;
		
		if(this.position == 0){
			x = this.dip.getDipWidth(25);
			y = (int)this.getYLimit();
			y = y - this.dip.getDipHeight(15);
		} else if(this.position == 2){
			x = (int)this.getX();
			y = this.top;
			y = y + this.dip.getDipHeight(10);
		} else if(this.position == 3){
			x = this.dip.getDipWidth(10);
			y = (int)this.getYLimit();
			y = y - this.dip.getDipHeight(35);
		} else {
			if(this.numberOfPlayers>2){
				x = (int)this.getX();
				y = (int)this.getY();
			} else {
				x = (int)this.getX();
				y = this.top;
				y = y + this.dip.getDipHeight(10);
			}
		}
		
		Point p = new Point(x, y);
		return p;
	}

	
	/**
	 * 
	 * Función que se usa para establecer la posición de los objetos en pantalla
	 * Esta posición va a depender de:
	 * - La posición del jugador en la mesa
	 * - Del número total de jugadores de la partida
	 * 
	 */
	public void setPositionForPlayer(int controlBoardHeight){
		// Places the panel for the current seat and makes it visible. Horizontal centring uses
		// getControlWidth and vertical centring uses getControlHeight, so the control's size must
		// already be known.
		if(this.position == 0){
			this.setX(this.dip.getDipWidth(5));
			// Seat 0 sits half of top above the control board. For example, with a 1280-high
			// screen, controlBoardHeight 200 and top 43, y = 1080 - 21 = 1059.
			this.setY((this.dip.getScreenHeight() - controlBoardHeight) - (this.top/2));
			this.setVisible(true);
		} else if(this.position == 2){
			this.setX((this.dip.getScreenWidth()/2) - (this.getControlWidth()/2));
			this.setY(this.top);
			this.setVisible(true);
		} else if(this.position == 3){
			this.setX(0);
			this.setY((this.top + ((this.dip.getScreenHeight() - controlBoardHeight)/2)) - (this.getControlHeight()/2));
			this.setVisible(true);
		} else {
			if(this.numberOfPlayers>2){
				this.setX((this.dip.getScreenWidth() - this.getControlWidth()) - this.dip.getDipWidth(15));
				this.setY((this.top + ((this.dip.getScreenHeight() - controlBoardHeight)/2)) - (this.getControlHeight()/2));
				this.setVisible(true);
			} else {
				this.setX((this.dip.getScreenWidth()/2) - (this.getControlWidth()/2));
				this.setY(this.top);
				this.setVisible(true);
			}
		}
	}
}
