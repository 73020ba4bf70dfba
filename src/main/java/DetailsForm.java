/*
 * Builds a form that collects a clip title, description, visibility choice and PIN, and hands the
 * result to a ValueEncoder. Back restores the previous screen and reports through putValue(8,
 * context); Submit validates the input and reports through putPair(8, context, this). The entered
 * values are published through public static fields, which Submit writes before checking them, so
 * a rejected submit still overwrites them.
 */
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * Form for entering the clip title, description, visibility and PIN.
 */
public class DetailsForm extends Form implements CommandListener
{
    private Command backCommand;            // Screen back command
    private Command submitCommand;          // Submit command
    private TextField titleField;           // Title input field
    private TextField descField;            // Description input field
    /**
     * Set on every Submit press, before the title check, so a rejected submit still leaves the
     * entered text here.
     */
    public static String clipTitle;     // Clip title
    public static String clipDesc;      // Clip description
    
    private Displayable previous;           // Previous screen
    
    private ValueEncoder resultListener;        // Listener for result feedback
    private Object context;                 // User context data
    
    private ChoiceGroup visibilityGroup;   // Visibility choice
    private boolean[] visibilityFlags;     // Visiblity flags
    /**
     * Default maps to the empty string; the field keeps the last value set by Submit until the
     * next one.
     */
    public static String visibility = "";  // Selected visibility, empty for default
    private TextField pinField;            // PIN input field
    /**
     * Like the title, read before any check, so it holds whatever was typed even when Submit is
     * rejected.
     */
    public static String pinValue;          // PIN for private clips
    
    /**
     * Class constructor.
     * 
     * @param titleText Preconfigured title
     * @param previous Return screen
     * @param resultListener Result feedback listener
     * @param context User context data
     */
    public DetailsForm(String titleText, Displayable previous, 
        ValueEncoder resultListener, Object context) 
    {
        super("Details");
        
        backCommand = new Command("Back", Command.BACK, 1);
        submitCommand = new Command("Submit", Command.SCREEN, 2);
        
        titleField = null;
        descField = null;
        
        this.previous = null;
        this.resultListener = null;
        this.context = null;
        
        visibilityGroup = null;
        
        pinField = null;
        
        this.resultListener = resultListener;
        this.context = context;
        this.previous = previous;
        
        titleField = new TextField("Title:", "", 100, TextField.ANY);
        descField = new TextField("Desc:", "", 100, TextField.ANY);
        
        // A null title leaves the field at its empty initial text.
        if (null != titleText) titleField.setString(titleText);
        
        this.addCommand(backCommand);
        this.addCommand(submitCommand);
        
        this.append(titleField);
        this.append(descField);
        
        final String[] visibilityLabels = { "Default", "Public", "Private" };
        // Sized to the label count so getSelectedFlags can later fill it in place; Default starts
        // selected.
        visibilityFlags = new boolean[visibilityLabels.length];
        visibilityFlags[0] = true;
        visibilityFlags[1] = false;
        visibilityFlags[2] = false;
        
        append("If uploading to a private channel, this clip will have a private visibility by default");
        visibilityGroup = new ChoiceGroup("Select visibility:", Choice.EXCLUSIVE, visibilityLabels, null);
        visibilityGroup.setSelectedFlags(visibilityFlags);
        append(visibilityGroup);
        
        pinField = new TextField("Pin:", "", 16, TextField.ANY);
        append(pinField);
        
        this.setCommandListener(this);
    }
    
    /* (non-Javadoc)
     * @see javax.microedition.lcdui.CommandListener#commandAction(javax.microedition.lcdui.Command, javax.microedition.lcdui.Displayable)
     */
    public void commandAction(Command command, Displayable displayable)
    {
        MainMidlet midlet = MainMidlet.getInstance();
        
        if (backCommand == command)
        {
            BacklightFlasher.getInstance().cancelSleep();
            Display.getDisplay(midlet).setCurrent(previous);
            // The listener gets only the context here, while Submit also passes this form, so the
            // call made tells the two outcomes apart.
            resultListener.putValue(8, context);
        }
        
        if (submitCommand == command)
        {
            clipTitle = titleField.getString();
            clipDesc = descField.getString();
            
            pinValue = pinField.getString();
            
            // The trim rejects a title of only spaces, such as "  ", and the early return keeps
            // this form on screen.
            if ((null == clipTitle) || clipTitle.trim().equals(""))
            {
                MainMidlet.showInfoOn("Title must be provided", this);
                return;
            }
            
            // The group is EXCLUSIVE, so one flag is true; choosing Private gives {false, false,
            // true} and visibility "Private".
            visibilityGroup.getSelectedFlags(visibilityFlags);
            if (visibilityFlags[0])
            {
                visibility = "";
            }
            else if (visibilityFlags[1])
            {
                visibility = "Public";
            }
            else if (visibilityFlags[2])
            {
                visibility = "Private";
            }
            
            // Runs after visibility is stored, so a Private submit rejected for a blank PIN has
            // already set visibility to "Private".
            if (visibilityFlags[2] && (null == pinValue || pinValue.trim().equals("")))
            {
                MainMidlet.showInfoOn("You must provide a PIN for private visibility", this);
                return;
            }
            
            // Reached only when both checks pass; the form itself is passed so the listener can
            // read it or show it again.
            resultListener.putPair(8, context, this);
        }
    }
}
