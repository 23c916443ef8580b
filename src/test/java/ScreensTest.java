import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(Isolated.class)
public class ScreensTest extends Phone
{
    static void skin(String row) throws Exception
    {
        menu(9);
        choose(row);
        waitFor("the skin", () -> PlayerCanvas.screenState == 103);
    }

    /**
     * Job 12: skin 2, a .jpg from storage scaled to 240x320, and a bad image that falls back to
     * skin 1 with alert 79.
     */
    @Test
    public void skinsFromBundleAndStorage() throws Exception
    {
        ByteArrayOutputStream jpg = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(120, 160, BufferedImage.TYPE_INT_RGB), "jpg", jpg);
        put("e:/bg.jpg", jpg.toByteArray());
        put("e:/broken.jpg", "no image".getBytes());
        startPastNotice();
        skin(text(77) + " 2");
        assertEquals("default1", PlayerCanvas.skinName);
        assertNotNull(PlayerCanvas.default1Skin);
        menu(9, 78);
        choose("e:/");
        assertEquals("..|bg.jpg|broken.jpg|", rows().replace("broken.jpg|bg.jpg|", "bg.jpg|broken.jpg|"));
        choose("bg.jpg");
        waitFor("the skin", () -> PlayerCanvas.screenState == 103);
        assertEquals("e:/bg.jpg", PlayerCanvas.skinName);
        assertEquals(240, PlayerCanvas.customSkinImage.getWidth());
        assertEquals(320, PlayerCanvas.customSkinImage.getHeight());
        menu(9, 78);
        choose("broken.jpg");
        waitFor("alert 79", () -> (text(62) + "|" + text(79)).equals(shown()));
        assertEquals("default0", PlayerCanvas.skinName);
    }

    /**
     * Job 13: Always on keeps the light; a timeout turns it off when no key is pressed and a key
     * turns it on; a timeout outside 1-10 is refused.
     */
    @Test
    public void backlightTimeout() throws Exception
    {
        Field level = com.nokia.mid.ui.DeviceControl.class.getDeclaredField("lightLevel");
        level.setAccessible(true);
        startPastNotice();
        menu(81, 84);
        assertEquals(text(82), current().getTitle());
        menus.textField.setString("11");
        command(menus.submitCommand);
        assertEquals(text(62) + "|" + text(85), shown());
        assertEquals(4000L, canvas.idleTimeout);
        menus.textField.setString("1");
        command(menus.submitCommand);
        assertEquals(1000L, canvas.idleTimeout);
        waitFor("the light off", () -> level.getInt(null) == 0);
        key(DOWN);
        waitFor("the light on", () -> level.getInt(null) == 100);
        menu(81, 83);
        assertEquals(-1L, canvas.idleTimeout);
        Thread.sleep(1500);
        assertEquals(100, level.getInt(null));
    }

    /**
     * Job 14: Help shows the help text and About the vendor, name and version.
     */
    @Test
    public void helpAndAbout() throws Exception
    {
        startPastNotice();
        menu(43);
        assertEquals(text(43) + "|" + canvas.strings.getInfoText(), shown());
        command(menus.backCommand);
        choose(text(94));
        assertEquals(text(94) + "|" + text(95) + "\nExample Studio\n\n" + text(96) + "\nRingtone Cutter\n\n" + text(97) + "\n1.0", shown());
    }
}
