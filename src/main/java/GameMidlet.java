/*
 * Runs the app's MIDlet lifecycle. startApp first passes a config table to
 * VservManager.showAtStart. Once VservManager.startMainApp is true, startApp calls startMainApp
 * instead, which builds the PlayerCanvas and picks its language one time only, then shows the
 * canvas. destroyApp restores file names, saves the playlist, closes the settings store and starts
 * the end sequence through VservManager.showAtEnd. showEndAd can also start that sequence, and
 * both share the same once-only guard. The static flags keep a second start or end instance from
 * being created while one is already running.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet
{

    /**
     * Guards the one-time setup. Later calls to startMainApp, such as on resume, only make the
     * existing canvas current again and reset its screen state.
     */
    private static boolean initialized = false;
    PlayerCanvas controller;
    Display display;
    public static AppSettings settings = new AppSettings();
    public static String vendor;
    public static String appName;
    public static String appVersion;
    /**
     * Replaced with a fresh table each time a start or end sequence is launched.
     */
    static Hashtable configHashTable;
    static MIDlet vservMidlet;
    /**
     * Once set, these flags are not cleared anywhere here, so the start and end sequences can each
     * begin at most once per run.
     */
    static boolean isStartInstanceRunning = false;
    static boolean isEndInstanceRunning = false;

    public void startMainApp()
    {
        if(!initialized)
        {
            vendor = getAppProperty("MIDlet-Vendor");
            appName = getAppProperty("MIDlet-Name");
            appVersion = getAppProperty("MIDlet-Version");
            // getAppProperty returns null when the descriptor lacks the attribute, so fixed
            // fallback texts are used instead.
            if(vendor == null)
                vendor = "Example Studio";
            if(appName == null)
                appName = "Ringtone Cutter";
            if(appVersion == null)
                appVersion = "1.0";
            display = Display.getDisplay(this);
            // The canvas is created before its strings are assigned below. Its constructor
            // therefore cannot rely on controller.strings.
            controller = new PlayerCanvas(display, this);
            String s;
            // Only the first five characters are compared, so a longer locale such as "zh-CN-x" is
            // matched as "zh-cn". A device that reports no locale gets the English texts.
            if((s = System.getProperty("microedition.locale")) == null)
                s = "";
            if(s.length() > 5)
                s = s.substring(0, 5);
            // The locale is lowercased and matched exactly. For example, "zh-CN" gives 1, "zh-TW"
            // gives 2, and "en-US" or "zh_CN" (underscore) gives 0.
            if(s.toLowerCase().equals("zh") || s.toLowerCase().equals("zh-cn"))
                controller.strings = new Localization((byte)1);
            else
            if(s.toLowerCase().equals("zh-hk") || s.toLowerCase().equals("zh-tw"))
                controller.strings = new Localization((byte)2);
            else
                controller.strings = new Localization((byte)0);
            initialized = true;
        }
        display.setCurrent(controller);
        // Resets the canvas screen state to 0 each time the app is shown, including on resume.
        PlayerCanvas.screenState = 0;
    }

    protected void destroyApp(boolean unconditional)
    {
        // This runs even when the canvas was never built, before any of the guarded saving below.
        FileStore.restoreAllFilenames();
        // Until startMainApp has run, during the start ad, and the canvas has built its parts in
        // state 0, there is nothing to save yet.
        if(controller != null && controller.settingsStore != null)
        {
            // The default playlist is saved only as the location list in settings slot 8. A named
            // playlist is also exported under its key.
            if(!controller.playlist.key.equals("default"))
                controller.menus.exportPlaylist(controller.playlist.key, true);
            controller.settingsStore.closeStore();
            display.setCurrent(null);
        }
        // Set before the guard, so the end sequence receives this MIDlet even when it was already
        // started by showEndAd.
        vservMidlet = this;
        // Shared with showEndAd. Whichever runs first starts the end sequence, and the other
        // returns here.
        if(isEndInstanceRunning)
            return;
        isEndInstanceRunning = true;
        configHashTable = new Hashtable();
        configHashTable.put("staticAdOnlyOnFailure", "false");
        configHashTable.put("zoneId", "YOUR_ZONE_ID");
        configHashTable.put("viewMandatory", "true");
        configHashTable.put("staticAdResource", "Your_Resource_Name.Extention");
        configHashTable.put("supportedScreens", "352x288|300x250|216x162|168x126|120x90");
        configHashTable.put("staticAdPosition", "0");
        configHashTable.put("staticAdTemplate", "staticAd_end.txt");
        configHashTable.put("showAds", "true");
        (new VservManager(vservMidlet, configHashTable)).showAtEnd();
    }

    protected void pauseMainApp()
    {
        // Pausing only increments this counter and stops no playback here.
        controller.unusedCounter++;
    }
	/**
	 * Repeats the end-sequence part of destroyApp without saving state or closing the store.
	 */
	public void showEndAd(){
		                vservMidlet = this;
        if(isEndInstanceRunning)
            return;
        isEndInstanceRunning = true;
        configHashTable = new Hashtable();
        configHashTable.put("staticAdOnlyOnFailure", "false");
        configHashTable.put("zoneId", "YOUR_ZONE_ID");
        configHashTable.put("viewMandatory", "true");
        configHashTable.put("staticAdResource", "Your_Resource_Name.Extention");
        configHashTable.put("supportedScreens", "352x288|300x250|216x162|168x126|120x90");
        configHashTable.put("staticAdPosition", "0");
        configHashTable.put("staticAdTemplate", "staticAd_end.txt");
        configHashTable.put("showAds", "true");
        (new VservManager(vservMidlet, configHashTable)).showAtEnd();
		
	}
    protected void pauseApp()
    {
        // While the start sequence is still running, the canvas may not exist yet, so pause events
        // are ignored.
        if(!VservManager.startMainApp)
            return;
        pauseMainApp();
    }

    public void constructorMainApp()
    {
    }

    protected void startApp()
    {
        // After VservManager allows the main app, every startApp call, including a resume after
        // pause, goes straight to startMainApp.
        if(VservManager.startMainApp)
        {
            startMainApp();
            return;
        }
        // Stops repeated startApp calls from launching a second start sequence while the first is
        // still showing.
        if(isStartInstanceRunning)
            return;
        isStartInstanceRunning = true;
        configHashTable = new Hashtable();
        configHashTable.put("staticAdOnlyOnFailure", "false");
        // Uses the start template, whereas destroyApp and showEndAd use the end template.
        configHashTable.put("staticAdTemplate", "staticAd_start.txt");
        configHashTable.put("zoneId", "YOUR_ZONE_ID");
        configHashTable.put("viewMandatory", "true");
        configHashTable.put("staticAdPosition", "0");
        configHashTable.put("staticAdResource", "Your_Resource_Name.Extention");
        configHashTable.put("supportedScreens", "352x288|300x250|216x162|168x126|120x90");
        configHashTable.put("showAds", "true");
        (new VservManager(this, configHashTable)).showAtStart();
    }

}
