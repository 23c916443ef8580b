import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(Isolated.class)
public class StartTest extends Phone
{
    /**
     * Job 1: the first run shows the notice over the loaded canvas; OK keeps it for the next
     * start, Skip drops it for good.
     */
    @Test
    public void noticeShowsUntilSkipped() throws Throwable
    {
        start();
        assertEquals(text(75) + "|" + text(76), shown());
        command(menus.okCommand);
        assertSame(canvas, current());
        String drawn = screen();
        assertTrue(drawn, drawn.contains("Default playlist\n0 / 0\n") && drawn.contains(text(44)) && drawn.contains(text(13)));
        key(SOFT_RIGHT);
        waitFor("exit", () -> PlayerCanvas.screenState == 46);
        System.out.println("current midlet " + org.microemu.MIDletBridge.getCurrentMIDlet());
        restart(getClass(), "noticeAgainThenSkip");
        restart(getClass(), "noNoticeAfterSkip");
    }

    public void noticeAgainThenSkip() throws Exception
    {
        start();
        assertEquals(text(75) + "|" + text(76), shown());
        command(menus.skipCommand);
        assertSame(canvas, current());
        key(SOFT_RIGHT);
        waitFor("exit", () -> PlayerCanvas.screenState == 46);
    }

    public void noNoticeAfterSkip() throws Exception
    {
        start();
        waitFor("the canvas", () -> current() == canvas);
        assertFalse(menus.retryEnabled);
    }

    /**
     * zh and zh-CN get Simplified Chinese, zh-HK and zh-TW Traditional Chinese, on the screens and
     * in the notice box.
     */
    @Test
    public void chineseLocales() throws Exception
    {
        locale = "zh-TW";
        start();
        assertEquals(2, canvas.strings.getLanguage());
        assertEquals("\u63d0\u793a", current().getTitle());
        command(menus.okCommand);
        canvas.infoVisible = true;
        assertTrue(screen(), screen().contains("\u9078\u55ae\n\u9000\u51fa\n\u8acb\u6ce8\u610f\uff1a\n"));
    }

    /**
     * A device that reports no locale gets the English texts.
     */
    @Test
    public void noLocaleGivesEnglish() throws Exception
    {
        locale = null;
        start();
        assertEquals(0, canvas.strings.getLanguage());
        assertEquals(text(75) + "|" + text(76), shown());
    }
}
