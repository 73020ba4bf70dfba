import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

/**
 * Options form for customising the MIDlet.
 */
public class OptionsForm extends Form implements CommandListener
{
	private ChoiceGroup scaleGroup;        // Scale input choice
	private ChoiceGroup backlightGroup;    // Backlight control choice
	private ChoiceGroup bufferGroup;       // Buffering option choice
	
	/**
	 * In both yes/no groups index 0 is Yes and index 1 is No.
	 */
	public static boolean scaleImages = true;     // Whether images are scaled to fit the screen
	public static boolean keepBacklight;   // Whether backlight is kept on during upload
	/**
	 * An index into Aggressive, Moderate and Least. It defaults to 0, and any value outside 0 to 2
	 * makes setSelectedIndex throw.
	 */
	public static int bufferOption;        // Aggressive, moderate or least buffer downloading
	
	private Command backCommand;           // Back command
	private Command doneCommand;           // Done commands
	
	/**
	 * Class constructor.
	 */
	public OptionsForm()
	{
		super("Options");
		
		scaleGroup = null;
		backlightGroup = null;
		bufferGroup = null;
		
		backCommand = null;
		doneCommand = new Command("Done", Command.ITEM, 2);
		
		// Scale group
		final String[] yesNo = { "Yes", "No" };
		scaleGroup = new ChoiceGroup("Scale images to fit the screen?", Choice.EXCLUSIVE, yesNo, null);
		
		if (scaleImages)
		{
			scaleGroup.setSelectedIndex(0, true);
			if (BacklightFlasher.delayMillis != 0) scaleGroup.setSelectedIndex(1, true);
		}
		else
		{
			scaleGroup.setSelectedIndex(1, true);
		}
		
		// Smart buffering option
		final String[] bufferOptions = { "Aggressive", "Moderate", "Least" };
		bufferGroup = new ChoiceGroup("Smart buffering option for uninterrupted playback", Choice.EXCLUSIVE, bufferOptions, null);
		bufferGroup.setSelectedIndex(bufferOption, true);
		
		// Backlight group
		backlightGroup = new ChoiceGroup("Keep backlight on during upload?", Choice.EXCLUSIVE, yesNo, null);
		
		if (keepBacklight)
		{
			backlightGroup.setSelectedIndex(0, true);
			if (BacklightFlasher.delayMillis != 0) backlightGroup.setSelectedIndex(1, true);
		}
		else
		{
			backlightGroup.setSelectedIndex(1, true);
		}
		
		backCommand = new Command("Back", Command.BACK, 1);
		
		this.deleteAll();
		
		this.append(scaleGroup);
		this.append(bufferGroup);
		this.append(backlightGroup);
		
		this.addCommand(backCommand);
		this.addCommand(doneCommand);
		
		this.setCommandListener(this);
	}
	
	/**
	 * Returns to the main menu.
	 */
	private void returnToMainMenu()
	{
		final MainMidlet midlet = MainMidlet.getInstance();
		final MainMenu mainMenu = midlet.getMainScreen();
		
		Display.getDisplay(midlet).setCurrent(mainMenu);
	}
	
	/* (non-Javadoc)
	 * @see javax.microedition.lcdui.CommandListener#commandAction(javax.microedition.lcdui.Command, javax.microedition.lcdui.Displayable)
	 */
	public void commandAction(Command command, Displayable displayable)
	{
		if (backCommand == command)
		{
			BacklightFlasher.getInstance().cancelSleep();
			
			// Return back
			this.returnToMainMenu();
		}
		
		if (doneCommand == command)
		{
			// Index 0 is Yes, so the flags are true only when Yes is chosen.
			scaleImages = 0 == scaleGroup.getSelectedIndex();
			keepBacklight = 0 == backlightGroup.getSelectedIndex();
			// Stored as a raw index, so the order of bufferOptions has to stay the same.
			bufferOption = bufferGroup.getSelectedIndex();
			
			// Return back
			this.returnToMainMenu();
		}
	}
}
