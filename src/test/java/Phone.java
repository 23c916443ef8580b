import java.io.File;
import java.io.FileOutputStream;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * The program started in MicroEmulator's headless runner on this test's storage, and a person's
 * hands and eyes on it: keys, menu rows, commands, what the canvas draws.
 */
public class Phone
{
    static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

    static String locale = "en-US";
    static GameMidlet midlet;
    static PlayerCanvas canvas;
    static PlaylistScreen menus;

    /**
     * Starts the program and waits for the player canvas to finish loading; a first run then
     * shows the notice form.
     */
    static void start() throws Exception
    {
        if(locale == null)
            System.clearProperty("microedition.locale");
        else
            System.setProperty("microedition.locale", locale);
        Headless.main(new String[] { "--rms", "file", "--usesystemclassloader", "--impl", "org.microemu.cldc.file.FileSystem", "--resizableDevice", "240", "320", "GameMidlet" });
        midlet = (GameMidlet) MIDletBridge.getCurrentMIDlet();
        canvas = midlet.controller;
        waitFor("the player canvas", () -> PlayerCanvas.screenState == 103);
        menus = canvas.menus;
        settle();
    }

    /**
     * Starts the program past the notice: OK on it when it shows.
     */
    static void startPastNotice() throws Exception
    {
        start();
        if(current() instanceof Form)
            command(menus.okCommand);
        waitFor("the canvas", () -> current() == canvas);
    }

    static File file(String path)
    {
        return new File(System.getProperty("user.home"), ".microemulator/filesystem/" + path);
    }

    static File put(String path, byte data[]) throws IOException
    {
        File f = file(path);
        f.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(f);
        out.write(data);
        out.close();
        return f;
    }

    static String text(int id)
    {
        return canvas.strings.get((byte) id);
    }

    static Displayable current()
    {
        return midlet.display.getCurrent();
    }

    static void key(int code) throws Exception
    {
        canvas.keyPressed(code);
        canvas.keyReleased(code);
        settle();
    }

    static void command(Command c) throws Exception
    {
        menus.commandAction(c, current());
        settle();
    }

    /**
     * Waits until the display has carried out what was asked of it so far.
     */
    static void settle() throws Exception
    {
        final boolean done[] = new boolean[1];
        midlet.display.callSerially(() -> done[0] = true);
        waitFor("the display", () -> done[0]);
    }

    /**
     * Selects the row of the list on screen that reads text.
     */
    static void choose(String text) throws Exception
    {
        List list = (List) current();
        for(int i = 0; i < list.size(); i++)
            if(list.getString(i).equals(text))
            {
                list.setSelectedIndex(i, true);
                command(menus.selectCommand);
                return;
            }
        throw new AssertionError("no row " + text + " in " + rows());
    }

    /**
     * Marks the rows that read the given texts in the multiple-choice list on screen.
     */
    static List mark(String... texts)
    {
        List list = (List) current();
        for(int i = 0; i < list.size(); i++)
            for(int j = 0; j < texts.length; j++)
                if(list.getString(i).equals(texts[j]))
                    list.setSelectedIndex(i, true);
        return list;
    }

    static String rows()
    {
        List list = (List) current();
        StringBuffer sb = new StringBuffer();
        for(int i = 0; i < list.size(); i++)
            sb.append(list.getString(i)).append('|');
        return sb.toString();
    }

    /**
     * Opens the soft-key menu and picks the rows given by their string ids, one after another.
     */
    static void menu(int... ids) throws Exception
    {
        key(SOFT_LEFT);
        for(int i = 0; i < ids.length; i++)
            choose(text(ids[i]));
    }

    /**
     * The title and the text of the form or alert on screen.
     */
    static String shown()
    {
        Displayable d = current();
        StringBuffer sb = new StringBuffer(String.valueOf(d.getTitle()));
        if(d instanceof Form)
            for(int i = 0; i < ((Form) d).size(); i++)
                if(((Form) d).get(i) instanceof StringItem)
                    sb.append('|').append(((StringItem) ((Form) d).get(i)).getText());
        if(d instanceof javax.microedition.lcdui.Alert)
            sb.append('|').append(((javax.microedition.lcdui.Alert) d).getString());
        return sb.toString();
    }

    /**
     * Every text the canvas draws, one per line.
     */
    static String screen()
    {
        final StringBuffer sb = new StringBuffer();
        J2SEMutableImage image = new J2SEMutableImage(240, 320);
        Graphics2D g = ((BufferedImage) image.getImage()).createGraphics();
        g.setClip(0, 0, 240, 320);
        canvas.paint(new J2SEDisplayGraphics(g, image)
        {
            public void drawString(String s, int x, int y, int anchor)
            {
                sb.append(s).append('\n');
            }
        });
        return sb.toString();
    }

    /**
     * The phone stops dead, as in a crash: no exit, nothing saved.
     */
    static void crash()
    {
        Isolated.stopThreads(Phone.class.getClassLoader());
    }

    interface Condition
    {
        boolean holds() throws Exception;
    }

    static void waitFor(String what, Condition condition) throws Exception
    {
        long end = System.currentTimeMillis() + 15000L;
        while(!condition.holds())
        {
            if(System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(20L);
        }
    }

    /**
     * The next start of the phone on the same storage: the named method of the test class in a
     * new class loader.
     */
    static void restart(Class<?> type, String method) throws Throwable
    {
        Isolated.run(type.getName(), method);
    }
}
