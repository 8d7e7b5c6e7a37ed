/**
 * Thread that runs a MainScreen task selected by mode.
 */
public final class LoaderThread extends Thread {
	
	private int mode; //Task running Mode
	
	/**
	 * The mode is fixed here and read once when run starts; only 0 does any work.
	 */
	public LoaderThread(int newMode) {
		mode = newMode;
	}
	
	public final void run() {
        // Only mode 0 does anything; other values end the thread at once.
        switch (mode) {
        case 0:
        	MainScreen.runTask();
        	break; 
        }
    }
}
