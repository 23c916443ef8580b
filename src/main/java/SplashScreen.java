import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;

/**
 * The splash screen: a timed alert with the program's name and version that goes back to the
 * canvas by itself.
 */
public final class SplashScreen
{
    public SplashScreen(PlayerCanvas app, Display display)
    {
        Alert splash = new Alert(GameMidlet.appName, GameMidlet.appName + "\n" + GameMidlet.appVersion, null, null);
        splash.setTimeout(2000);
        display.setCurrent(splash, app);
    }
}
