/**
 * Holds the game's on-screen text as static, non-final string fields, so the wording sits in one
 * class and can be replaced in place. Single labels are plain strings. Multi-line passages are
 * arrays with one element per displayed line. The story pages are a two-level array indexed by
 * page, then line.
 */
public class GameText {
	/**
	 * Each menu label begins with two spaces; keep that prefix when editing so the labels stay
	 * aligned with one another.
	 */
	static String startLabel = "  Start";
	/**
	 * On and off wording come in pairs (sound, vibration) so one of the two can be chosen from the
	 * current setting.
	 */
	static String soundOnLabel = "  Sound On";
	static String soundOffLabel = "  Sound Off";
	static String bestTimesLabel = "  Best Times";
	static String vibrationOnLabel = "  Vibration On";
	static String vibrationOffLabel = "  Vibration Off";
	static String controlsLabel = "  Controls";
	static String exitLabel = "  Exit";
	static String continueLabel = "  Continue";
	static String beginLabel = "  Begin";
	static String controlMenuTitle = " Control Menu";
	/**
	 * Each key help line pairs a keypad digit with the action it performs.
	 */
	static String upKeyHelp = "2 : Up option";
	static String downKeyHelp = "8 : Down option";
	static String selectKeyHelp = "5 : Select";
	/**
	 * The escape writes an accented u while keeping the source file ASCII.
	 */
	static String menuKeyHelp = "* : Men\u00fa";

	/**
	 * Four pages of exactly five lines each, read as storyPages[page][line].
	 */
	static String[][] storyPages = {
		{"CONTINUE THE ORDERS", "OF YOUR CHIEF.", "DATE HURRY, THERE", "ARE LIVES IN DANGER.", "THE TIME RUNS."}, 
		{"2 = FORWARD", "8 = BACK", "4 = TO ROTATE LEFT", "6 = TO ROTATE RIGHT", "5 = TO SAVE - LADDER DOWN"}, 
		{"GATHER 5 WITH YOU", "AND RELEASE WATER DOWN.", "PUT ON THE FLAMES", "AND RELEASE ", "ON THE WATER."},
		{"EQUAL WITH", "THE CIVIL ONES ", "BETWEEN THE FLAMES.", "ON THEM", "PRESS BUTTON 5."}
	};
	static String highscoresTitle = "Highscores";
	static String introLine1 = "A terrible fire";
	static String introLine2 = "watches the city...";
	static String introLine3 = "If it is not put down now";
	static String introLine4 = "it can be catastrophic";
	static String introLine5 = "The firemen fight";
	static String introLine6 = "against the flames...";
	static String introLine7 = "but it seems that it will";
	static String introLine8 = "not be an easy task.";
	
	static String missionWord = "Mission";
	/**
	 * The leading space lets this follow missionWord directly, giving "Mission Completed".
	 */
	static String completedWord = " Completed";
	static String gameOverTitle = "End of the Game";
	
	
	static String yourTimeLabel = "Your Time:";
	static String lastTimeLabel = "Last Time:";
	static String newBestTimeLabel = "Best Time!";
	static String bestTimesTitle = "Best times";
	/**
	 * Mission titles end with two spaces, so text appended after them stays separated.
	 */
	static String mission1Title = "Mission 1  ";
	static String mission2Title = "Mission 2  ";
	static String mission3Title = "Mission 3  ";
	
	static String rescueForceTitle = "       Rescue Force";
	static String forWord = "              for";
	static String publisherTitle = "          Brightsoft";
	static String graphsTitle = "Graphs";
	static String creditGraphics = "   Marc Soler";
	static String programmedLabel = "Programmed";
	static String creditProgrammer = "   Joan Puig";

	
	/**
	 * Briefings range from two to four lines, so code reading them must use each array's length.
	 */
	static String[] mission1Briefing = {
		"The people on", "the bridge rescue.", "Date hurry!."};
	
	static String[] mission2Briefing = {
		"Now it extinguishes", "the fires", };
	
	static String[] mission3Briefing = {
		"There are survivors", "in the shore.", "Gather them."};
	
	static String[] trainBriefing = {
		"Extinguish the fire", "of the train. Rapidly ", "there are trapped people."};
	
	static String[] gatherBriefing = {
		"Now gather", "all the people."};
	
	static String[] hasReturnedBriefing = {
		"The fire has returned", "to resign.", "Extinguish it!"};
	
	static String[] poolBriefing = {
		"There is a fire to", "the north, extinguish ", "it with the water of the", "swimming pool. Rapid!"};
	
	static String[] zoneBriefing = {
		"Now rescue", "the people who ", "has remained caught ", "in the zone."};
	
	static String[] southBriefing = {
		"Gathers the", "people who are ", "in the south."};
	
	static String[] highwayBriefing = {
		"See on the south", "and extinguish the ", "fire that has crossed ", "the highway."};
	
}
