/**
 * Mutable record of a position plus stage, energy (starting at 40) and state counters.
 */
public class Position {
	int posX;
	int posY;
	int stage;
	int energy = 40;
	int state;
	
	Position(int x, int y){
		posX = x;
		posY = y;
	}
	
	
}
