import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Settings live as a single 8-byte record in the RMS store "RescuePrefs".
 */
public class rescue extends MIDlet implements CommandListener {

    Display display;                   // reference to display object
    RockGameCanvas canvas;                   // reference to canvas
    byte[] prefs = new byte[8];

    // -------------------------------------------------------------------
    // Midlet operation
    // -------------------------------------------------------------------

    protected void destroyApp(boolean unconditional)
    {
	// Saved before exit so sound, vibration and best times persist.
	savePrefs();
	display.setCurrent(null);
	notifyDestroyed();
    }
    
    protected void pauseApp() { }
  
    protected void startApp() {
	System.gc();
	display = Display.getDisplay(this);
	canvas = new RockGameCanvas(this);
	System.gc();

	// Must run after the canvas exists, because it writes into canvas fields.
	loadPrefs();
	display.setCurrent(canvas);

    }

    public void commandAction(Command c, Displayable s)
    {
    }

    // -------------------------------------------------------------------
    // RMS preferences
    // -------------------------------------------------------------------

    public void loadPrefs()
    {
	try
        {
	    // This always creates if required
	    RecordStore prefsRS = RecordStore.openRecordStore("RescuePrefs", true);

	    // Read first record into 'prefs' only if there are saved prefs
	    if (prefsRS.getNumRecords() != 0)
		{
		    // Only one record is ever added, so it has ID 1.
		    prefs = prefsRS.getRecord(1);
		    canvas.soundOn = prefs[0] == 1;
		    canvas.vibrateOn = prefs[1] == 1;
		    // Each time is stored as tens and units bytes: 257 becomes 25 and 7, restored as
		    // 25*10+7. Because of the byte cast, this round trip holds for times 0 to 1279.
		    canvas.bestTimes[0] = prefs[2]*10 + prefs[3];
		    canvas.bestTimes[1] = prefs[4]*10 + prefs[5];
		    canvas.bestTimes[2] = prefs[6]*10 + prefs[7];
		}
	    
	    prefsRS.closeRecordStore();
	}

	catch (Exception x) { }
    }

    public void savePrefs()
    {
	try
        {
	    prefs[0] = (canvas.soundOn ? (byte)1 : (byte)0);
	    prefs[1] = (canvas.vibrateOn ? (byte)1 : (byte)0);
	    prefs[2] = ((byte)(canvas.bestTimes[0]/10));
	    prefs[3] = ((byte)(canvas.bestTimes[0] % 10));
	    prefs[4] = ((byte)(canvas.bestTimes[1]/10));
	    prefs[5] = ((byte)(canvas.bestTimes[1] % 10));
	    prefs[6] = ((byte)(canvas.bestTimes[2]/10));
	    prefs[7] = ((byte)(canvas.bestTimes[2] % 10));
	    
	    //Store Record
	    RecordStore prefsRS = RecordStore.openRecordStore("RescuePrefs", true);
	    
	    //if first run we need to add the prefs for the first time in if not change the existing record
	    if (prefsRS.getNumRecords() == 0)
		{
		    prefsRS.addRecord(prefs, 0, prefs.length);
		}
	    else
		{
		    prefsRS.setRecord(1, prefs, 0, prefs.length);
		}
	    
	    //Close Record
	    prefsRS.closeRecordStore();
	}

	catch (Exception x) { }
    }
}
