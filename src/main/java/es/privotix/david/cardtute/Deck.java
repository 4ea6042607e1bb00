/*
 * Builds a 40-card deck that is itself an on-screen control, deals card numbers from a shuffled
 * order, and redraws its own image with the count of cards still left. The constructor creates
 * every Card once; shuffle fills cardsOrder with a random permutation of 0..39, writes those
 * numbers into the cards and resets the dealing cursor through reinit. getCard then walks
 * cardsOrder one entry per call, updating finished and cardsLeft. getCard needs cardsOrder to hold
 * entries first, through shuffle or setCardsOrder, or ArrayList.get throws on the first call. The
 * cursor cardNumber is static, so every Deck instance shares it.
 */
package es.privotix.david.cardtute;

import android.content.Context;

import java.util.ArrayList;

// inherits from Control object

public class Deck extends ControlObject {

	/**
	 * Index order is fixed by the constructor: four groups of ten, groups 1 to 4 in turn; shuffle
	 * addresses cards by this index.
	 */
	private ArrayList<Card> cards = null;
	/**
	 * After shuffle this holds each value 0..39 exactly once, and getCard returns its entries
	 * front to back.
	 */
	private ArrayList<Integer> cardsOrder = null;
	private int cardsLeft;
	/**
	 * Bounds both the shuffle loop and getCard's cursor, so it must equal the number of cards the
	 * constructor adds (40).
	 */
	private static final int NUMBER_OF_CARDS = 40;
	/**
	 * Width passed to each Card; through ControlObject this becomes dip.getDipWidth((int)(320 *
	 * 0.16)) = getDipWidth(51).
	 */
	final private static float CARD_WIDTH_PROPORTIONAL = 0.16F;
	/**
	 * Static, so calling reinit or shuffle on any Deck rewinds dealing for all of them.
	 */
	private static int cardNumber;
	private boolean finished;

	public Deck(Context context, Dip dip, int drawable, float sizeProportionWidth, int cardType) {
		super(context, dip, drawable, sizeProportionWidth);

		// load all card drawables, ten per suit
		cards = new ArrayList<Card>();
		// Only cardType 2 selects the first drawable set; any other value, including 0 or
		// negatives, falls to the else branch.
		if (cardType == 2) {
			cards.add(new Card(context, dip, R.drawable.orosn1, CARD_WIDTH_PROPORTIONAL, 1, 11, 11));
			cards.add(new Card(context, dip, R.drawable.orosn2, CARD_WIDTH_PROPORTIONAL,  1, 2, 0));
			cards.add(new Card(context, dip, R.drawable.orosn3, CARD_WIDTH_PROPORTIONAL,  1, 10, 10));
			cards.add(new Card(context, dip, R.drawable.orosn4, CARD_WIDTH_PROPORTIONAL,  1, 4, 0));
			cards.add(new Card(context, dip, R.drawable.orosn5, CARD_WIDTH_PROPORTIONAL,  1, 5, 0));
			cards.add(new Card(context, dip, R.drawable.orosn6, CARD_WIDTH_PROPORTIONAL,  1, 6, 0));
			cards.add(new Card(context, dip, R.drawable.orosn7, CARD_WIDTH_PROPORTIONAL,  1, 7, 0));
			cards.add(new Card(context, dip, R.drawable.orosn8, CARD_WIDTH_PROPORTIONAL,  1, 8, 2));
			cards.add(new Card(context, dip, R.drawable.orosn9, CARD_WIDTH_PROPORTIONAL,  1, 9, 3));
			cards.add(new Card(context, dip, R.drawable.orosn10, CARD_WIDTH_PROPORTIONAL,  1, 10, 4));

			cards.add(new Card(context, dip, R.drawable.espadasn1, CARD_WIDTH_PROPORTIONAL,  2, 11, 11));
			cards.add(new Card(context, dip, R.drawable.espadasn2, CARD_WIDTH_PROPORTIONAL,  2, 2, 0));
			cards.add(new Card(context, dip, R.drawable.espadasn3, CARD_WIDTH_PROPORTIONAL,  2, 10, 10));
			cards.add(new Card(context, dip, R.drawable.espadasn4, CARD_WIDTH_PROPORTIONAL,  2, 4, 0));
			cards.add(new Card(context, dip, R.drawable.espadasn5, CARD_WIDTH_PROPORTIONAL,  2, 5, 0));
			cards.add(new Card(context, dip, R.drawable.espadasn6, CARD_WIDTH_PROPORTIONAL,  2, 6, 0));
			cards.add(new Card(context, dip, R.drawable.espadasn7, CARD_WIDTH_PROPORTIONAL,  2, 7, 0));
			cards.add(new Card(context, dip, R.drawable.espadasn8, CARD_WIDTH_PROPORTIONAL,  2, 8, 2));
			cards.add(new Card(context, dip, R.drawable.espadasn9, CARD_WIDTH_PROPORTIONAL,  2, 9, 3));
			cards.add(new Card(context, dip, R.drawable.espadasn10, CARD_WIDTH_PROPORTIONAL,  2, 10, 4));


			cards.add(new Card(context, dip, R.drawable.copasn1, CARD_WIDTH_PROPORTIONAL,  3, 11, 11));
			cards.add(new Card(context, dip, R.drawable.copasn2, CARD_WIDTH_PROPORTIONAL,  3, 2, 0));
			cards.add(new Card(context, dip, R.drawable.copasn3, CARD_WIDTH_PROPORTIONAL,  3, 10, 10));
			cards.add(new Card(context, dip, R.drawable.copasn4, CARD_WIDTH_PROPORTIONAL,  3, 4, 0));
			cards.add(new Card(context, dip, R.drawable.copasn5, CARD_WIDTH_PROPORTIONAL,  3, 5, 0));
			cards.add(new Card(context, dip, R.drawable.copasn6, CARD_WIDTH_PROPORTIONAL,  3, 6, 0));
			cards.add(new Card(context, dip, R.drawable.copasn7, CARD_WIDTH_PROPORTIONAL,  3, 7, 0));
			cards.add(new Card(context, dip, R.drawable.copasn8, CARD_WIDTH_PROPORTIONAL,  3, 8, 2));
			cards.add(new Card(context, dip, R.drawable.copasn9, CARD_WIDTH_PROPORTIONAL,  3, 9, 3));
			cards.add(new Card(context, dip, R.drawable.copasn10, CARD_WIDTH_PROPORTIONAL,  3, 10, 4));

			cards.add(new Card(context, dip, R.drawable.bastosn1, CARD_WIDTH_PROPORTIONAL,  4, 11, 11));
			cards.add(new Card(context, dip, R.drawable.bastosn2, CARD_WIDTH_PROPORTIONAL,  4, 2, 0));
			cards.add(new Card(context, dip, R.drawable.bastosn3, CARD_WIDTH_PROPORTIONAL,  4, 10, 10));
			cards.add(new Card(context, dip, R.drawable.bastosn4, CARD_WIDTH_PROPORTIONAL,  4, 4, 0));
			cards.add(new Card(context, dip, R.drawable.bastosn5, CARD_WIDTH_PROPORTIONAL,  4, 5, 0));
			cards.add(new Card(context, dip, R.drawable.bastosn6, CARD_WIDTH_PROPORTIONAL,  4, 6, 0));
			cards.add(new Card(context, dip, R.drawable.bastosn7, CARD_WIDTH_PROPORTIONAL,  4, 7, 0));
			cards.add(new Card(context, dip, R.drawable.bastosn8, CARD_WIDTH_PROPORTIONAL,  4, 8, 2));
			cards.add(new Card(context, dip, R.drawable.bastosn9, CARD_WIDTH_PROPORTIONAL,  4, 9, 3));
			cards.add(new Card(context, dip, R.drawable.bastosn10, CARD_WIDTH_PROPORTIONAL,  4, 10, 4));

		} else {

			cards.add(new Card(context, dip, R.drawable.oros1, CARD_WIDTH_PROPORTIONAL,  1, 11, 11));
			cards.add(new Card(context, dip, R.drawable.oros2, CARD_WIDTH_PROPORTIONAL,  1, 2, 0));
			cards.add(new Card(context, dip, R.drawable.oros3, CARD_WIDTH_PROPORTIONAL,  1, 10, 10));
			cards.add(new Card(context, dip, R.drawable.oros4, CARD_WIDTH_PROPORTIONAL,  1, 4, 0));
			cards.add(new Card(context, dip, R.drawable.oros5, CARD_WIDTH_PROPORTIONAL,  1, 5, 0));
			cards.add(new Card(context, dip, R.drawable.oros6, CARD_WIDTH_PROPORTIONAL,  1, 6, 0));
			cards.add(new Card(context, dip, R.drawable.oros7, CARD_WIDTH_PROPORTIONAL,  1, 7, 0));
			cards.add(new Card(context, dip, R.drawable.oros8, CARD_WIDTH_PROPORTIONAL,  1, 8, 2));
			cards.add(new Card(context, dip, R.drawable.oros9, CARD_WIDTH_PROPORTIONAL,  1, 9, 3));
			cards.add(new Card(context, dip, R.drawable.oros10, CARD_WIDTH_PROPORTIONAL,  1, 10, 4));

			cards.add(new Card(context, dip, R.drawable.espadas1, CARD_WIDTH_PROPORTIONAL,  2, 11, 11));
			cards.add(new Card(context, dip, R.drawable.espadas2, CARD_WIDTH_PROPORTIONAL,  2, 2, 0));
			cards.add(new Card(context, dip, R.drawable.espadas3, CARD_WIDTH_PROPORTIONAL,  2, 10, 10));
			cards.add(new Card(context, dip, R.drawable.espadas4, CARD_WIDTH_PROPORTIONAL,  2, 4, 0));
			cards.add(new Card(context, dip, R.drawable.espadas5, CARD_WIDTH_PROPORTIONAL,  2, 5, 0));
			cards.add(new Card(context, dip, R.drawable.espadas6, CARD_WIDTH_PROPORTIONAL,  2, 6, 0));
			cards.add(new Card(context, dip, R.drawable.espadas7, CARD_WIDTH_PROPORTIONAL,  2, 7, 0));
			cards.add(new Card(context, dip, R.drawable.espadas8, CARD_WIDTH_PROPORTIONAL,  2, 8, 2));
			cards.add(new Card(context, dip, R.drawable.espadas9, CARD_WIDTH_PROPORTIONAL,  2, 9, 3));
			cards.add(new Card(context, dip, R.drawable.espadas10, CARD_WIDTH_PROPORTIONAL,  2, 10, 4));


			cards.add(new Card(context, dip, R.drawable.copas1, CARD_WIDTH_PROPORTIONAL,  3, 11, 11));
			cards.add(new Card(context, dip, R.drawable.copas2, CARD_WIDTH_PROPORTIONAL,  3, 2, 0));
			cards.add(new Card(context, dip, R.drawable.copas3, CARD_WIDTH_PROPORTIONAL,  3, 10, 10));
			cards.add(new Card(context, dip, R.drawable.copas4, CARD_WIDTH_PROPORTIONAL,  3, 4, 0));
			cards.add(new Card(context, dip, R.drawable.copas5, CARD_WIDTH_PROPORTIONAL,  3, 5, 0));
			cards.add(new Card(context, dip, R.drawable.copas6, CARD_WIDTH_PROPORTIONAL,  3, 6, 0));
			cards.add(new Card(context, dip, R.drawable.copas7, CARD_WIDTH_PROPORTIONAL,  3, 7, 0));
			cards.add(new Card(context, dip, R.drawable.copas8, CARD_WIDTH_PROPORTIONAL,  3, 8, 2));
			cards.add(new Card(context, dip, R.drawable.copas9, CARD_WIDTH_PROPORTIONAL,  3, 9, 3));
			cards.add(new Card(context, dip, R.drawable.copas10, CARD_WIDTH_PROPORTIONAL,  3, 10, 4));

			cards.add(new Card(context, dip, R.drawable.bastos1, CARD_WIDTH_PROPORTIONAL,  4, 11, 11));
			cards.add(new Card(context, dip, R.drawable.bastos2, CARD_WIDTH_PROPORTIONAL,  4, 2, 0));
			cards.add(new Card(context, dip, R.drawable.bastos3, CARD_WIDTH_PROPORTIONAL,  4, 10, 10));
			cards.add(new Card(context, dip, R.drawable.bastos4, CARD_WIDTH_PROPORTIONAL,  4, 4, 0));
			cards.add(new Card(context, dip, R.drawable.bastos5, CARD_WIDTH_PROPORTIONAL,  4, 5, 0));
			cards.add(new Card(context, dip, R.drawable.bastos6, CARD_WIDTH_PROPORTIONAL,  4, 6, 0));
			cards.add(new Card(context, dip, R.drawable.bastos7, CARD_WIDTH_PROPORTIONAL,  4, 7, 0));
			cards.add(new Card(context, dip, R.drawable.bastos8, CARD_WIDTH_PROPORTIONAL,  4, 8, 2));
			cards.add(new Card(context, dip, R.drawable.bastos9, CARD_WIDTH_PROPORTIONAL,  4, 9, 3));
			cards.add(new Card(context, dip, R.drawable.bastos10, CARD_WIDTH_PROPORTIONAL,  4, 10, 4));
		}
		// Starts empty, so getCard must not be called before shuffle or setCardsOrder.
		cardsOrder = new ArrayList<Integer>();
		finished = false;
	}


	public ArrayList<Card> getAllCards () {
		return cards;
	}


	public ArrayList<Integer> getCardsOrder () {
		return cardsOrder;
	}


	/**
	 * Stores the caller's list itself, so later changes the caller makes to that list show up in
	 * dealing. It leaves cardNumber, finished and cardsLeft unchanged; call reinit to deal it from
	 * the start.
	 */
	public void setCardsOrder (ArrayList<Integer> cardsO) {
		cardsOrder = cardsO;
	}


	/**
	 * Rejection sampling: each draw in 0..39 is kept only if not already present, so the loop ends
	 * only once all 40 values are in, after about 171 draws on average.
	 */
	public void shuffle() {
		int x = 0;
		cardsOrder.clear();
		while (x<NUMBER_OF_CARDS) {
			// Math.random is in [0, 1), so multiplying by 40 and truncating gives 0 to 39
			// inclusive.
			int randomNumber = (int) (Math.random() * NUMBER_OF_CARDS);
			if (!cardsOrder.contains(randomNumber)) {
				cardsOrder.add(randomNumber);
				x++;
			}
		}
		// set card numbers with new random values
		for (int i = 0; i < NUMBER_OF_CARDS; i++) {
			// Card i receives the i-th shuffled value, is hidden and moved to the origin so
			// nothing dealt earlier stays on screen.
			cards.get(i).setNumber(cardsOrder.get(i));
			cards.get(i).setVisible(false);
			cards.get(i).setXY(0, 0);								
		}										
		// Without this the cursor would keep its old position and dealing would resume mid-deck or
		// return -1 at once.
		reinit();
	}

	public void reinit() {
		cardNumber = 0;
		finished = false;
		cardsLeft = NUMBER_OF_CARDS;
	}

	/**
	 * Marks the deck done without moving the cursor. getCard never sets finished back to false, so
	 * after this it can still return remaining entries while isFinished stays true and the count
	 * text is blank.
	 */
	public void empty() {
		finished = true;
		cardsLeft = 0;
	}


	// Get next card in the deck.
	// returns card number, or -1 if no more cards
	public int getCard() {

		int result = 0;

		// Cursor already past the last index: no entry is read and the cursor is not advanced, so
		// repeated calls keep returning -1.
		if (cardNumber > NUMBER_OF_CARDS-1) {
			finished = true;
			result = -1;
			cardsLeft = 0;
		} else {
			// For example, with cardsOrder starting [17, 3, ...], the first call returns 17 and
			// leaves the cursor at 1.
			result = cardsOrder.get(cardNumber).intValue();
			cardNumber++;
		}


		// Checked after advancing, so finished turns true on the same call that hands out the 40th
		// card, not on the following one.
		if (cardNumber == NUMBER_OF_CARDS) {
			finished = true;
			cardsLeft = 0;
		}

		// Reloads and rescales the original image, dropping the number painted by the previous
		// call, because setText draws onto the existing bitmap rather than replacing it.
		setDrawableToOriginal();

		// set remaining cards property for the deck object
		String text = "" + (NUMBER_OF_CARDS-cardNumber);
		// Recomputed on every path; on the -1 path the cursor is 40, giving 0. After three cards
		// it is 37 and the text is "37".
		cardsLeft = NUMBER_OF_CARDS-cardNumber;
		// When finished is true the text is blank, so the finished deck shows only its plain
		// image.
		if (finished) {
			text = "";	
		}
		// Size 28 and position (10, 40) are reference units that setText scales through Dip; the
		// last argument is a colour resource id.
		setText(text, 28, 10, 40, R.color.cblack);

		return result;
	}

	public boolean isFinished() {
		return finished;
	}

	/**
	 * Set only by reinit, empty and getCard, so it does not reflect a list passed to setCardsOrder
	 * until one of those runs.
	 */
	public int getCardsLeft() {
		return cardsLeft;
	}

}
