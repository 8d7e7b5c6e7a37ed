/**
 * Thread that runs a c task selected by mode.
 */
public final class CClosure2 extends Thread {
	
	private int mode; //Task running Mode
	
	public CClosure2(int newMode) {
		mode = newMode;
	}
	
	public final void run() {
        // Only mode 0 does anything; other values end the thread at once.
        switch (mode) {
        case 0:
        	c.runTask();
        	break; 
        }
    }
}
