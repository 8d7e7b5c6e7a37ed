import javax.microedition.io.Connector;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * SMS Share Controller 
 */
public final class SmsShareController implements CommandListener, Runnable {
	
	//screen shown before the SMS form
	private Displayable previousScreen;
	
	//calling midlet
	private static MIDlet midlet;
	
	//flags: first char enables the link, second char enables SMS sharing
	private String flagsProperty;
	private String urlProperty;
	private String textProperty;
	
	public SmsShareController(MIDlet midlet) {
		SmsShareController.midlet = midlet;
		flagsProperty = defaultString(midlet.getAppProperty("Play2Me"));
		urlProperty = defaultString(midlet.getAppProperty("Play2Me-URL"));
		textProperty = defaultString(midlet.getAppProperty("Play2Me-TXT"));
	}
	
	private static String defaultString(String s) {
		return (s != null) ? s : "";
	}
	
	public final boolean isLinkEnabled() {
		// Empty or missing property disables the feature; only the character '1' enables it.
		return (0 >= flagsProperty.length()) ? false : (flagsProperty.charAt(0) == '1');
	}
	
	public final boolean isShareEnabled() {
		return (1 >= flagsProperty.length()) ? false : (flagsProperty.charAt(1) == '1');
	}
	
	/**
	 * Requests the platform to open the configured URL.
	 */
	public final void openLink() {
		launchUrl(urlProperty);
	}
	
	private void launchUrl(String url) {
		if (isLinkEnabled() && url != null) {
			// run() reads urlProperty, so the URL is stored before the thread starts.
			this.urlProperty = url;
			// platformRequest can block, so it runs off the UI thread.
			Thread t = new Thread(this);
			t.start();
		}
	}
	
	/**
	 * Asks the platform to open the URL, then ends the MIDlet.
	 */
	public final void run() {
		try {
			midlet.platformRequest(urlProperty);
			// Ends the MIDlet after the request, since some platforms only open the URL once the
			// MIDlet exits.
			midlet.notifyDestroyed();
		} catch (Exception e) {}
	}
	
	/**
	 * Share SMS.
	 */
	public final void shareIfEnabled() {
		if (!isShareEnabled())
			return;
		
		showForm();
	}
    
    private void showForm() {
		
		final Form smsForm = new Form("Díselo a un amigo");
		smsForm.append(new TextField("Número de teléfono", "", 12, TextField.PHONENUMBER));
		// Caps the comment so comment plus fixed text stays near 160 characters; a 20-character
		// text leaves 140. The ". " and space separators and the URL are not counted.
		smsForm.append(new TextField("Tu comentario...", "", 160 - textProperty.length(), TextField.ANY));
		smsForm.append(new StringItem(null, textProperty + " " + urlProperty));
		
		smsForm.addCommand(new Command("Enviar", Command.OK, 1));
		smsForm.addCommand(new Command("Cancelar", Command.CANCEL, 1));
		smsForm.setCommandListener(this);
		
		//Get pointer to the parent form
		previousScreen = Display.getDisplay(midlet).getCurrent();
		
		Display.getDisplay(midlet).setCurrent(smsForm);
	}    
    
    /**
     * commandAction of SMS Screen
     */
    public final void commandAction(Command command, Displayable dis) {
		
    	// Runs for both commands, so Cancel and Send both return to the screen saved in showForm.
    	Display.getDisplay(midlet).setCurrent(previousScreen);

    	if (command.getCommandType() == Command.OK) {
    		final Form smsForm = (Form) dis;
    		final TextField phoneNumber = (TextField) smsForm.get(0);
    		final TextField comment = (TextField) smsForm.get(1);
    		final StringItem smsText = (StringItem) smsForm.get(2);
    		
    		// Reads the fields by their append order in showForm (number, comment, fixed text), so
    		// that order must not change. Sending can block on the network or a permission prompt,
    		// so it runs off the UI thread.
    		new Thread() {
    			public void run() {
    				sendSms(phoneNumber.getString(), comment.getString() + ". " + smsText.getText(), false);
    			}
    		}.start();
    	}
	}
    
    private static void sendSms(final String phoneNumber, final String message, final boolean debugMode) {
		MessageConnection smsConnection = null;
		try {
			smsConnection = (MessageConnection) Connector.open("sms://" + phoneNumber);
			if (!debugMode) {
				final TextMessage textMessage = (TextMessage) smsConnection.newMessage(MessageConnection.TEXT_MESSAGE);
				textMessage.setPayloadText(message);
				smsConnection.send(textMessage);
			}
		} catch (Exception e) {
			// An open or send failure is shown over the screen the form returned to, once that
			// screen is current.
			final Display display = Display.getDisplay(midlet);
			display.callSerially(new Runnable() {
				public void run() {
					display.setCurrent(new Alert(null, "No se pudo enviar el mensaje", null, AlertType.ERROR), display.getCurrent());
				}
			});
		} finally {
			try {
				if (smsConnection != null) smsConnection.close();
			} catch (Exception e) {
			}
		}
	}
}
