import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Mapp extends MIDlet {
	
	private Display display; //display object	
	private MainScreen mainScreen = null; //principal screen Object
	private boolean started = false; //started flag to show principal screen

	public Mapp(){
		display = Display.getDisplay(this); //getting Display Object
   	}
  
	//start midlet
	public final void startApp() {
		// startApp runs again after every resume from pause, so the flag keeps the main screen
		// from being rebuilt.
		if (!started) {
			mainScreen = new MainScreen(this); //setup screen
			display.setCurrent(mainScreen); //set Main screen
			started = true;
	    }
	}
	public final void pauseApp () {
		
	}
    public final void destroyApp (boolean unconditional) {
    	// MainScreen.release is static, so this clears shared screen state for the whole MIDlet.
    	MainScreen.release(); //release screen objects
    }
	
	//quit from midlet
    public final void quit() {
        // notifyDestroyed does not call destroyApp, so cleanup must be triggered here first.
        destroyApp (true);
        notifyDestroyed ();
    }

}
