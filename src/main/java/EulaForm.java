/*
 * Shows a license-agreement screen with text and hyperlink items for accepting, rejecting or
 * viewing the full agreement, and returns to the Displayable it was given once the user accepts or
 * goes back. Accepting clears SessionManager.recordsValid and writes MainMidlet.version into the
 * store's flag record; rejecting or exiting ends the MIDlet. The link items and the menu use the
 * same Command objects, so both commandAction methods handle the same choices. A second
 * constructor shows only an image, the given text and Exit.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.StringItem;

public class EulaForm extends Form implements CommandListener,ItemCommandListener {

	private Command exitCommand = new Command("Exit", Command.EXIT, 1);
	private Command backCommand = new Command("Back", Command.BACK, 1);
	private Command acceptCommand = new Command("Accept", Command.ITEM, 1);
	private Command rejectCommand = new Command("Reject", Command.ITEM, 2);
	private Command viewCommand = new Command("View", Command.ITEM, 3);
	private Displayable previousDisplay = null;
	
	/**
	 * readOnly drops the Accept and Reject links and adds a Back command. previousDisplay is the
	 * screen shown again after Accept or Back.
	 */
	public EulaForm (Displayable previousDisplay, boolean readOnly) {
		
		super("Velmora EULA");
		this.previousDisplay = previousDisplay;
		
		deleteAll();

		buildContent(readOnly);
		
		if (readOnly) {
			addCommand(backCommand);
			if (0 == BacklightFlasher.delayMillis) {
				setCommandListener(this);
				return;
			}
		}
		addCommand(acceptCommand);
		addCommand(rejectCommand);
		addCommand(viewCommand);
		addCommand(exitCommand);
		setCommandListener(this);
	}
	
	public EulaForm (String title, String eula) {
		
		super(title);
		
		deleteAll();
		
		// The image and the text share one try, so if the image resource fails to load, the text
		// is left out too and only Exit remains.
		try {
		
			Image image = Image.createImage("/revnx.png");
			append(new ImageItem("", image, Item.LAYOUT_LEFT, null));
			
			StringItem item = new StringItem("", eula);
			append(item);
			

            
		} catch (Exception e) {}
		addCommand(exitCommand);
		setCommandListener(this);
	}

	

	/**
	 * Each link is a HYPERLINK StringItem whose default command is the given one, so selecting it
	 * calls commandAction(Command, Item). LAYOUT_NEWLINE_AFTER is honoured by appending a newline
	 * to the text, not by setting the item's layout.
	 */
	private void addLinkItem (String text, Command command, int layout)  {
		
		try {
		    if ((layout & Item.LAYOUT_NEWLINE_AFTER) == Item.LAYOUT_NEWLINE_AFTER) {
				text += "\n";
			}
			
			StringItem item = new StringItem("",text,Item.HYPERLINK);
			Font buttonFont = Font.getFont(Font.FACE_MONOSPACE,Font.STYLE_PLAIN,Font.SIZE_SMALL);
			item.setFont(buttonFont);
			item.setDefaultCommand(command);
			item.setItemCommandListener(this);
			append(item);
			
		} catch (Exception e) {}
	}
	
	private void buildContent (boolean readOnly) {
		
		Font font = Font.getFont(Font.FACE_MONOSPACE,Font.STYLE_PLAIN,Font.SIZE_SMALL);
		StringItem item = new StringItem("","Thank you for installing Velmora (beta). By downloading this software, " +
				                 "you are agreeing to our End User License Agreement (EULA). If you don't agree to any of the terms of this agreement, " +
				                 "you may not use this software and should uninstall it immediately.");
		item.setFont(font);
		append(item);
		
		append("\n");
		
		if (!readOnly) {
			addLinkItem("Accept", acceptCommand, Item.LAYOUT_NEWLINE_AFTER);
	    	addLinkItem("Reject", rejectCommand, Item.LAYOUT_NEWLINE_AFTER);
		}
    	addLinkItem("View EULA", viewCommand, Item.LAYOUT_NEWLINE_AFTER);
		
		item = new StringItem("","The EULA is also available on the web at www.velmora.example/s/pages/EULA.html.");
		item.setFont(font);
		append(item);
		}

	
	public void commandAction(Command cmd, Displayable displayable) {
	

		
    	int delay = BacklightFlasher.delayMillis;

		if(acceptCommand == cmd) {
		
			// Acceptance is recorded as the current version string in the flag record, and
			// recordsValid is cleared as that record changes.
			SessionManager.recordsValid = false;
			Storage.setRecord(SessionManager.storeName, SessionManager.flagRecordIndex, MainMidlet.version.getBytes());
			
			Display.getDisplay(MainMidlet.getInstance()).setCurrent(previousDisplay);
			
			if (0 == delay) {
				return;
			}
		}
		
		if(rejectCommand == cmd) {
			// notifyDestroyed only tells the platform the MIDlet has ended; it does not call
			// destroyApp.
			MainMidlet.getInstance().notifyDestroyed();
			
			if (0 == delay) {
				return;
			}
		}				

		if(viewCommand == cmd) {
			
			try {

				String url = "http://www.velmora.example/s/pages/EULA.html";
				MainMidlet midlet = MainMidlet.getInstance();
				// platformRequest returns true when the MIDlet must exit before the platform can
				// open the URL, so the app ends itself only in that case.
				if (midlet.platformRequest(url)) {
					midlet.notifyDestroyed();
				}
				
			} catch (Exception e) {
			
				if (0 == delay) {
					return;
				}
			}
		}
		
		if (exitCommand == cmd) {
			MainMidlet.getInstance().notifyDestroyed();
			
			if (0 == delay) {
				return;
			}			
		}
		
		if (cmd == backCommand) {
			Display.getDisplay(MainMidlet.getInstance()).setCurrent(previousDisplay);

		}
	}
	
	/**
	 * Link items carry only Accept, Reject and View, so Exit and Back are not checked here. Any
	 * exception, including one from platformRequest, is swallowed.
	 */
	public void commandAction(Command cmd, Item item) {

    	int delay = BacklightFlasher.delayMillis;

		try {

			if(acceptCommand == cmd) {
				
				SessionManager.recordsValid = false;
				Storage.setRecord(SessionManager.storeName, SessionManager.flagRecordIndex, MainMidlet.version.getBytes());
				
				Display.getDisplay(MainMidlet.getInstance()).setCurrent(previousDisplay);
				
				if (0 == delay) {
					return;
				}
			}
			
			if(rejectCommand == cmd) {
				MainMidlet.getInstance().notifyDestroyed();
				
				if (0 == delay) {
					return;
				}
			}				
		
			if(viewCommand == cmd) {
				
				String url = "http://www.velmora.example/s/pages/EULA.html";
				MainMidlet midlet = MainMidlet.getInstance();
				if (midlet.platformRequest(url)) {
					midlet.notifyDestroyed();
				}
			}
		
		} catch (Exception e) {}
	}
	
}
