/*
 * Drives a full-screen 240x320 music player canvas from its own thread at a fixed 500 ms frame:
 * each frame runs updateFrame, a state machine keyed on screenState, and then asks for a repaint.
 * paint and the draw helpers render one of three views (the player with eight button rows, the
 * playlist list, or the trim view with a selection on the track) from shared fields: screenState,
 * altLayout, listMode, menuIndex, the selection and cursor times, and static icon images.
 * keyPressed, handleKey and keyReleased change those same fields and call the MusicPlayer engine
 * and PlaylistModel. The drawing states depend on objects created in state 0 and images loaded in
 * state 3. Track tags are decoded with a per-track or global charset, and genre codes are mapped
 * to names before display; the backlight goes off after an idle timeout and comes back on after
 * input.
 */
import com.nokia.mid.ui.DeviceControl;

import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * Runnable so the constructor can hand this canvas to its own frame thread; every coordinate below
 * assumes a fixed 240x320 screen.
 */
public final class PlayerCanvas extends Canvas
        implements Runnable {

    /**
     * Sets state 46, which matches no case in paint or updateFrame, so frames do nothing visible
     * until screenState is changed. Lights are switched on and the idle timer started before the
     * thread begins, so the first frame does not turn the backlight off.
     */
    public PlayerCanvas(Display display, GameMidlet midlet) {
        this.midlet = midlet;
        this.display = display;

        screenState = 46;
        enableLights();
        setFullScreenMode(true);

        // Runs one frame on the calling thread before the loop starts, so lastFrameTime is set
        // when run takes its first measurement.
        resetFrame();

        gameThread = new Thread(this);
        gameThread.start();
    }

    private void resetFrame() {
        lastFrameTime = System.currentTimeMillis();
        updateFrame();
        repaint(0, 0, 240, 320);
    }

    /**
     * Loops forever with a 500 ms period: frameTime is the time since the previous frame began,
     * including the previous updateFrame and repaint request, and only the remainder is slept.
     * Example: a frame that took 120 ms leaves a 380 ms sleep; one that took 600 ms sleeps not at
     * all and the next frame starts at once. Exceptions from updateFrame are not caught here, so
     * one would end the thread.
     */
    public final void run() {
        do {
            frameTime = System.currentTimeMillis() - lastFrameTime;
            if (frameDuration - frameTime > 0L) {
                try {
                    Thread.sleep(frameDuration - frameTime);
                } catch (Exception ex) {
                }
            }
            lastFrameTime = System.currentTimeMillis();
            updateFrame();
            repaint(0, 0, 240, 320);
        } while (true);
    }

    /**
     * serviceRepaints blocks until the pending paint has run, so the caller knows the current
     * state is on screen before it goes on; updateFrame uses this before menus.importSelected and
     * before destroying the midlet.
     */
    public final void repaintNow() {
        repaint();
        serviceRepaints();
    }

    /**
     * Draws in three layers. First the base picture for screenState: states 0, 8 and 104 get a
     * white screen with one centred message, the four player states get the skin, text, progress
     * and controls, and any other state draws nothing. Then comes the blocked-operations notice
     * while infoVisible is set, and last a black band with a message while menus.mode is not -1.
     */
    public final void paint(Graphics g) {
        switch (screenState) {
            case 0:
            case 8:
            case 104:
                g.setColor(0xffffff);
                g.fillRect(0, 0, 240, 320);
                g.setColor(0);
                // Anchor 17 is TOP|HCENTER, so the message is centred on x=120.
                g.drawString(strings.get((byte) 93), 120, 50, 17);
                break;

            case 52:
            case 101:
            case 102:
            case 103:
                drawBackground(g);
                drawPlaylist(g, playlist, currentTrack);
                drawProgress(g, playlist.currentIndex, playlist);
                drawControls(g);
                break;

            default:
                break;
        }
        if (infoVisible) {
            drawNotice(g);
        }
        if (menus != null && menus.mode != -1) {
            g.setColor(0);
            g.fillRect(0, 146, 240, 28);
            g.setColor(0xffffff);
            g.drawString(strings.get((byte) 104), 5, 146, 20);
        }
    }
    /**
     * Notice text per language. The row is chosen by strings.getLanguage, so the order of the rows
     * must match that method's language numbers, and lineHeights in drawNotice has one entry per
     * row.
     */
    static final String notices[][] = {
        {
            "Note:", "All operations are blocked", "until incoming event is", "finished"
        }, {
            "请注意：", "在外来事件结束前，所有", "操作无效 "
        }, {
            "請注意：", "在外來事件結束前，所有", "操作無效"
        }
    };

    /**
     * Centres a black box holding all notice lines vertically. Example: row 0 has 4 lines of 21
     * px, 84 px in all, so y = (320 - 84) / 2 = 118; rows 1 and 2 have 3 lines of 28 px, also 84
     * px, so every language starts at 118.
     */
    private void drawNotice(Graphics g) {

        int localeId = strings.getLanguage();
        int lineHeights[] = {
            21, 28, 28
        };
        int lineCount = notices[localeId].length;
        int y = (320 - lineHeights[localeId] * lineCount) / 2;

        g.setColor(0);
        g.fillRect(0, y, 240, lineHeights[localeId] * lineCount);
        for (int i = 0; i < lineCount; i++) {
            g.setColor(0xffffff);
            g.drawString(notices[localeId][i], 5, y, 20);
            y += lineHeights[localeId];
        }

    }

    /**
     * Loads every icon and then the current skin; state 3 calls it right after releaseImages. The
     * whole body is one try, so an exception or Error (OutOfMemoryError is an Error) stops loading
     * at that image and leaves every later field null. Both catches then reset skinName to
     * default0 and load the bundled default0 picture if it is not held yet.
     */
    private void loadImages() {
        try {
            nextIcon = Image.createImage("/next.png");
            nextDimmedIcon = Image.createImage("/next_dimmed.png");
            pauseIcon = Image.createImage("/pause.png");
            Image.createImage("/pause_dimmed.png");
            playIcon = Image.createImage("/play.png");
            playDimmedIcon = Image.createImage("/play_dimmed.png");
            playlistIcon = Image.createImage("/playlist.png");
            playlistDimmedIcon = Image.createImage("/playlist_dimmed.png");
            previousIcon = Image.createImage("/previous.png");
            previousDimmedIcon = Image.createImage("/previous_dimmed.png");
            statePauseIcon = Image.createImage("/state_pause.png");
            statePlayIcon = Image.createImage("/state_play.png");
            stateStopIcon = Image.createImage("/state_stop.png");
            stopIcon = Image.createImage("/stop.png");
            stopDimmedIcon = Image.createImage("/stop_dimmed.png");
            trimIcon = Image.createImage("/trim.png");
            trimDimmedIcon = Image.createImage("/trim_dimmed.png");
            Image.createImage("/fastforward.png");
            Image.createImage("/fastbackward.png");
            Image.createImage("/reload.png");
            fastForwardIcon = Image.createImage("/fastforward.png");
            fastForwardDimmedIcon = Image.createImage("/fastforward_dimmed.png");
            fastBackwardIcon = Image.createImage("/fastbackward.png");
            fastBackwardDimmedIcon = Image.createImage("/fastbackward_dimmed.png");

            stateLoopIcon = Image.createImage("/state_loop.png");

            stateRandomIcon = Image.createImage("/state_random.png");

            musicCon01 = Image.createImage("/musiccon01.png");
            stopCcIcon = Image.createImage("/stop_cc.png");
            musicCon02 = Image.createImage("/musiccon02.png");
            trimToLeftIcon = Image.createImage("/trimtoleft_cc.png");
            trimToRightIcon = Image.createImage("/trimtoright_cc.png");
            barUp = Image.createImage("/bar_up.png");
            barDown = Image.createImage("/bar_down.png");
            infoWin01 = Image.createImage("/infowin01.png");
            musicBar01 = Image.createImage("/musicbar01.png");
            infoWin02 = Image.createImage("/infowin02.png");
            musicBar02 = Image.createImage("/musicbar02.png");
            stateUnloopIcon = Image.createImage("/state_unloop.png");
            soundOnIcons[0] = Image.createImage("/sound_on01.png");
            soundOnIcons[1] = Image.createImage("/sound_on02.png");
            soundOnIcons[2] = Image.createImage("/sound_on03.png");
            soundOnIcons[3] = Image.createImage("/sound_on04.png");
            soundMuteIcon = Image.createImage("/sound_mute.png");
            fastBackwardCcIcon = Image.createImage("/fastbackward_cc.png");
            fastForwardCcIcon = Image.createImage("/fastforward_cc.png");
            reloadCcIcon = Image.createImage("/reload_cc.png");
            infoBg01 = Image.createImage("/infobg01.png");
            infoBg02 = Image.createImage("/infobg02.png");
            selectorIcon = Image.createImage("/selector.png");
            fileIcon = Image.createImage("/file.png");
            folderIcon = Image.createImage("/folder.png");
            // skinName selects the bundled default0 or default1 picture; any other value is
            // treated as a file name, read through FileStore and stretched to 240x320 by
            // scaleToScreen.
            if (skinName.equals("default0")) {
                default0Skin = Image.createImage("/default0.png");
            } else if (skinName.equals("default1")) {
                default1Skin = Image.createImage("/default1.png");
            } else {
                InputStream is = FileStore.openInputStream(skinName);
                try {
                    customSkinImage = Image.createImage(is);
                    customSkinImage = scaleToScreen(customSkinImage);
                } finally {
                    // finally closes the stream even when decoding or scaling throws.
                    is.close();
                }
            }
        } catch (Exception ex) {
            skinName = "default0";
            if (default0Skin == null) {
                try {
                    default0Skin = Image.createImage("/default0.png");
                    return;
                } catch (Exception localException) {
                    return;
                }
            }
        } catch (Error e) {
            skinName = "default0";
            if (default0Skin == null) {
                try {
                    default0Skin = Image.createImage("/default0.png");
                    return;
                } catch (Exception ex) {
                    return;
                }
            }
        }
    }

    /**
     * Swaps only the skin picture and is used by state 50. All three skin fields are cleared
     * first, so only the chosen picture is held and the old one can be collected before the new
     * one is decoded. Unlike loadImages, a failure also informs the user through menus.showAlert,
     * so menus must exist, which state 0 ensures.
     */
    private void loadSkin() {
        customSkinImage = null;
        default0Skin = null;
        default1Skin = null;
        try {
            if (skinName.equals("default0")) {
                default0Skin = Image.createImage("/default0.png");
            } else if (skinName.equals("default1")) {
                default1Skin = Image.createImage("/default1.png");
            } else {
                InputStream is = FileStore.openInputStream(skinName);
                try {
                    customSkinImage = Image.createImage(is);
                    customSkinImage = scaleToScreen(customSkinImage);
                } finally {
                    is.close();
                }
            }
        } catch (Exception ex) {
            skinName = "default0";
            if (default0Skin == null) {
                try {
                    default0Skin = Image.createImage("/default0.png");
                } catch (Exception ex1) {
                }
            }
            menus.showAlert(strings.get((byte) 62), strings.get((byte) 79));
        } catch (Error e) {
            skinName = "default0";
            if (default0Skin == null) {
                try {
                    default0Skin = Image.createImage("/default0.png");
                } catch (Exception ex) {
                }
            }
            menus.showAlert(strings.get((byte) 62), strings.get((byte) 79));
        }
    }

    /**
     * Drops every static image reference, the skin pictures included. State 3 calls it before
     * loadImages so the old set can be collected before a new set is allocated; until loadImages
     * runs, any draw method that reads these fields would fail.
     */
    private static void releaseImages() {
        musicCon01 = null;
        musicCon02 = null;

        stateLoopIcon = null;
        nextIcon = null;
        nextDimmedIcon = null;
        pauseIcon = null;
        playIcon = null;
        playDimmedIcon = null;
        playlistIcon = null;
        playlistDimmedIcon = null;
        previousIcon = null;
        previousDimmedIcon = null;
        statePauseIcon = null;
        statePlayIcon = null;
        stateStopIcon = null;
        stopIcon = null;
        stopDimmedIcon = null;
        stopCcIcon = null;
        trimIcon = null;
        trimDimmedIcon = null;
        trimToLeftIcon = null;
        trimToRightIcon = null;
        customSkinImage = null;

        fastForwardIcon = null;
        fastForwardDimmedIcon = null;
        fastBackwardIcon = null;
        fastBackwardDimmedIcon = null;
        stateRandomIcon = null;
        default0Skin = null;
        default1Skin = null;
        barUp = null;
        barDown = null;
        infoWin01 = null;
        musicBar01 = null;
        infoWin02 = null;
        musicBar02 = null;
        stateUnloopIcon = null;

        soundOnIcons[0] = null;
        soundOnIcons[1] = null;
        soundOnIcons[2] = null;
        soundOnIcons[3] = null;
        soundMuteIcon = null;
        fastBackwardCcIcon = null;
        fastForwardCcIcon = null;
        reloadCcIcon = null;
        infoBg01 = null;
        infoBg02 = null;
        selectorIcon = null;
        fileIcon = null;
        folderIcon = null;
    }

    /**
     * Chooses the skin by skinName and falls back to plain white when the default0 or custom
     * picture is absent, then draws the top and bottom bars and the state panel. barDown uses
     * anchor 36 (BOTTOM|LEFT) at y=320, so it sits on the bottom edge whatever its height.
     */
    private void drawBackground(Graphics g) {
        if (skinName.equals("default0")) {
            if (default0Skin != null) {
                g.drawImage(default0Skin, 0, 0, 20);
            } else {
                g.setColor(0xffffff);
                g.fillRect(0, 0, 240, 320);
            }
        } else if (skinName.equals("default1")) {
            g.drawImage(default1Skin, 0, 0, 20);
        } else if (customSkinImage != null) {
            g.drawImage(customSkinImage, 0, 0, 20);
        } else {
            g.setColor(0xffffff);
            g.fillRect(0, 0, 240, 320);
        }
        g.drawImage(barUp, 0, 0, 20);
        g.drawImage(barDown, 0, 320, 36);
        // The three cases differ only in the state icon: the stop icon for 52 and 103, the play
        // icon for 101, the pause icon for 102. In list mode of the normal layout nothing is drawn
        // here, which leaves room for the playlist rows. The state icons use anchor 24
        // (TOP|RIGHT), so they are right-aligned at x=227 or 222.
        switch (screenState) {
            case 52:
            case 103:
                if (!altLayout) {
                    if (!listMode) {
                        g.drawImage(infoBg01, 58, 30, 20);
                        g.drawImage(stateStopIcon, 227, 39, 24);
                        drawInfoWindow(g);
                        drawRepeatState(g);
                        drawSoundState(g);
                    }
                    break;
                } else {
                    g.drawImage(infoBg02, 10, 44, 20);
                    g.setColor(0);
                    g.drawString(strings.get((byte) 12), 5, 1, 20);
                    drawInfoBars(g);
                    // Right-aligned 5 px from the screen edge by subtracting the icon width.
                    g.drawImage(trimIcon, 235 - trimIcon.getWidth(), 5, 20);
                    g.drawImage(stateStopIcon, 222, 51, 24);
                    break;
                }
            case 101:
                if (!altLayout) {
                    if (!listMode) {
                        g.drawImage(infoBg01, 58, 30, 20);
                        g.drawImage(statePlayIcon, 227, 39, 24);
                        drawInfoWindow(g);
                        drawRepeatState(g);
                        drawSoundState(g);
                    }
                    break;
                } else {
                    g.drawImage(infoBg02, 10, 44, 20);
                    g.setColor(0);
                    g.drawString(strings.get((byte) 12), 5, 1, 20);
                    drawInfoBars(g);
                    g.drawImage(trimIcon, 235 - trimIcon.getWidth(), 5, 20);
                    g.drawImage(statePlayIcon, 222, 51, 24);
                    break;
                }
            case 102:
                if (!altLayout) {
                    if (!listMode) {
                        g.drawImage(infoBg01, 58, 30, 20);
                        g.drawImage(statePauseIcon, 227, 39, 24);
                        drawInfoWindow(g);
                        drawRepeatState(g);
                        drawSoundState(g);
                    }
                    break;
                } else {
                    g.drawImage(infoBg02, 10, 44, 20);
                    g.setColor(0);
                    g.drawString(strings.get((byte) 12), 5, 1, 20);
                    drawInfoBars(g);
                    g.drawImage(trimIcon, 235 - trimIcon.getWidth(), 5, 20);
                    g.drawImage(statePauseIcon, 222, 51, 24);
                    break;
                }
        }
    }

    private static void drawInfoWindow(Graphics g) {
        g.drawImage(infoWin01, 58, 30, 20);
    }

    private static void drawInfoBars(Graphics g) {
        g.drawImage(infoWin02, 8, 42, 20);
        g.drawImage(musicBar02, 8, 148, 20);
    }

    /**
     * Draws the buttons and soft-key labels for the four player states. The row pitch for every
     * button is the height of playIcon plus 4 px, whatever the other icons' heights.
     */
    private void drawControls(Graphics g) {
        int th = playIcon.getHeight();
        int y = 30;
        switch (screenState) {
            case 52:
            case 101:
            case 102:
            case 103:
                if (!altLayout) {
                    if (!listMode) {
                        // eight control buttons down the left edge
                        for (int q = 0; q < 8; q++) {
                            // Row order is the menuIndex order that handleKey acts on: 0 play or
                            // pause, 1 fast forward, 2 rewind, 3 next, 4 previous, 5 stop, 6
                            // playlist, 7 trim. Icons are dimmed by state and playlist size; in
                            // state 52, which keyPressed ignores, every row is dimmed.
                            switch (q) {
                                default:
                                    break;

                                case 0:
                                    if (screenState == 101) {
                                        g.drawImage(pauseIcon, 5, y, 20);
                                    } else if (screenState == 52 || playlist == null || playlist.size() <= 0) {
                                        g.drawImage(playDimmedIcon, 5, y, 20);
                                    } else {
                                        g.drawImage(playIcon, 5, y, 20);
                                    }
                                    break;

                                case 1:
                                    if (screenState == 101) {
                                        g.drawImage(fastForwardIcon, 5, y, 20);
                                    } else {
                                        g.drawImage(fastForwardDimmedIcon, 5, y, 20);
                                    }
                                    break;

                                case 2:
                                    if (screenState == 101) {
                                        g.drawImage(fastBackwardIcon, 5, y, 20);
                                    } else {
                                        g.drawImage(fastBackwardDimmedIcon, 5, y, 20);
                                    }
                                    break;

                                case 3:
                                    if (screenState == 102) {
                                        g.drawImage(nextDimmedIcon, 5, y, 20);
                                    } else if (screenState == 52 || playlist == null || playlist.size() <= 0) {
                                        g.drawImage(nextDimmedIcon, 5, y, 20);
                                    } else {
                                        g.drawImage(nextIcon, 5, y, 20);
                                    }
                                    break;

                                case 4:
                                    if (screenState == 102 || screenState == 52 || playlist == null || playlist.size() <= 0) {
                                        g.drawImage(previousDimmedIcon, 5, y, 20);
                                    } else if (screenState == 101 && (engine.pendingState == 2 || engine.pendingState == 3)) {
                                        g.drawImage(previousDimmedIcon, 5, y, 20);
                                    } else {
                                        g.drawImage(previousIcon, 5, y, 20);
                                    }
                                    break;

                                case 5:
                                    if (screenState == 52 || screenState == 103) {
                                        g.drawImage(stopDimmedIcon, 5, y, 20);
                                    } else {
                                        g.drawImage(stopIcon, 5, y, 20);
                                    }
                                    break;

                                case 6:
                                    if (screenState == 52) {
                                        g.drawImage(playlistDimmedIcon, 5, y, 20);
                                    } else {
                                        g.drawImage(playlistIcon, 5, y, 20);
                                    }
                                    break;

                                case 7:
                                    if (screenState == 52 || playlist == null || playlist.size() <= 0) {
                                        g.drawImage(trimDimmedIcon, 5, y, 20);
                                    } else {
                                        g.drawImage(trimIcon, 5, y, 20);
                                    }
                                    break;
                            }
                            // Example: with 20 px icons the rows start at y = 30, 54, 78 and so
                            // on, and the selector drawn at 30 + menuIndex * 24 - 2 sits 2 px
                            // above the chosen row.
                            y += th + 4;
                        }
                        if (screenState != 52) {
                            g.setColor(0, 0, 0);
                            g.drawImage(selectorIcon, 3, 30 + menuIndex * (th + 4) - 2, 20);
                            // Soft-key labels have their bottom edge at y=318: anchor 36 is
                            // BOTTOM|LEFT, 40 is BOTTOM|RIGHT and 33 is BOTTOM|HCENTER. The middle
                            // label appears only when there are tracks.
                            g.drawString(strings.get((byte) 44), 5, 318, 36);
                            g.drawString(strings.get((byte) 13), 235, 318, 40);
                            if (playlist != null && playlist.size() > 0) {
                                g.drawString(strings.get((byte) 22), 120, 318, 33);
                            }
                        }
                    } else if (screenState != 52) {
                        g.setColor(0, 0, 0);
                        // While reordering, only one centred label is shown, because handleKey
                        // ignores both soft keys until FIRE ends reorder mode.
                        if (reorderMode) {
                            g.drawString(strings.get((byte) 33), 120, 316, 33);
                        } else {
                            g.drawString(strings.get((byte) 44), 5, 318, 36);
                            g.drawString(strings.get((byte) 21), 235, 318, 40);
                            if (playlist != null && playlist.size() > 0) {
                                g.drawString(strings.get((byte) 22), 120, 318, 33);
                            }
                        }
                    }
                    break;
                }

                // Trim layout: a cross of controls centred on x=120. bx is the left edge of a
                // centre column as wide as playIcon; the left control is anchored TOP|RIGHT at bx
                // and the right one starts at bx plus that width, so both touch the column. Stop
                // sits on top, play or pause below it, and reload below that.
                int bx = 120 - playIcon.getWidth() / 2;
                int spacing = 0;
                int y2 = 203;
                g.drawImage(stopCcIcon, 120, 203, 17);
                if (screenState == 52 || screenState == 103) {
                    g.drawImage(fastBackwardCcIcon, bx - spacing, 203, 24);
                    g.drawImage(fastForwardCcIcon, bx + playIcon.getWidth() + spacing, 203, 20);
                    y2 = 203 + stopCcIcon.getHeight();
                    g.drawImage(playIcon, bx, y2, 20);
                } else if (screenState == 102) {
                    g.drawImage(trimToLeftIcon, bx - spacing, 203, 24);
                    g.drawImage(trimToRightIcon, bx + playIcon.getWidth() + spacing, 203, 20);
                    y2 = 203 + stopCcIcon.getHeight();
                    g.drawImage(playIcon, bx, y2, 20);
                } else if (screenState == 101) {
                    g.drawImage(fastBackwardCcIcon, bx - spacing, 203, 24);
                    g.drawImage(fastForwardCcIcon, bx + playIcon.getWidth() + spacing, 203, 20);
                    y2 = 203 + stopCcIcon.getHeight();
                    g.drawImage(pauseIcon, bx, y2, 20);
                }
                // y2 ends as 203 plus the stop and play icon heights, so reload lands under the
                // centre icon.
                y2 += spacing + playIcon.getHeight();
                g.drawImage(reloadCcIcon, 120, y2, 17);
                g.setColor(0, 0, 0);
                g.drawString(strings.get((byte) 44), 5, 318, 36);
                g.drawString(strings.get((byte) 21), 235, 318, 40);
                break;

            default:
                break;
        }
    }

    /**
     * pendingState 0 to 3 picks the icons: 0 not looping, 1 looping, 2 not looping plus random, 3
     * looping plus random. These are the same four orders playNextTrack follows: 0 stops at the
     * end, 1 wraps, 2 plays at random until every track is used, 3 plays at random and then starts
     * over.
     */
    private void drawRepeatState(Graphics g) {
        int y = 39;
        int th = statePlayIcon.getHeight();
        switch (engine.pendingState) {
            case 0:
                g.drawImage(stateUnloopIcon, 227, y + th + 2, 24);
                return;

            case 1:
                g.drawImage(stateLoopIcon, 227, y + th + 2, 24);
                return;

            case 2:
                g.drawImage(stateUnloopIcon, 227, y + th + 2, 24);
                g.drawImage(stateRandomIcon, 227, y + th + 4 + stateLoopIcon.getHeight(), 24);
                return;

            case 3:
                g.drawImage(stateLoopIcon, 227, y + th + 2, 24);
                g.drawImage(stateRandomIcon, 227, y + th + 4 + stateLoopIcon.getHeight(), 24);
                break;
        }
    }

    /**
     * Maps volume to an icon in steps of two, with louder volume giving a lower index. Example:
     * volume 5 is not below 4 but is below 6, so soundOnIcons[1] is drawn; volume 6 or more gives
     * soundOnIcons[0].
     */
    private void drawSoundState(Graphics g) {
        if (engine.muted) {
            g.drawImage(soundMuteIcon, 58, 251, 20);
            return;
        }
        int type = 0;
        if (engine.volume < 2) {
            type = 3;
        } else if (engine.volume < 4) {
            type = 2;
        } else if (engine.volume < 6) {
            type = 1;
        } else {
            type = 0;
        }
        g.drawImage(soundOnIcons[type], 58, 251, 20);
    }

    /**
     * Draws the position in the current track. Track times are kept in the unit formatTime treats
     * as 1,000,000 per second; engine positions are multiplied by 1000 to reach it and then capped
     * at the duration.
     */
    private void drawProgress(Graphics g, int i, PlaylistModel playlist) {
        Track track = null;
        switch (screenState) {
            case 52:
            case 101:
            case 102:
            case 103:
                if (!altLayout) {
                    if (!listMode) {
                        // cur/total start at 0/1, so the knob rests at the bar's left end when
                        // there is no track or nothing is playing or paused.
                        long cur = 0L;
                        long total = 1L;
                        int barWidth = musicBar01.getWidth();
                        int barHeight = musicBar01.getHeight();
                        if (playlist != null && playlist.size() != 0) {
                            track = playlist.get(i);
                            if (screenState == 101) {
                                cur = engine.getPosition();
                                total = track.duration;
                            }
                            if (screenState == 102) {
                                cur = engine.getPausedPosition();
                                total = track.duration;
                            }
                            cur *= 1000L;
                            if (cur > total) {
                                cur = total;
                            }
                            if (screenState == 52) {
                                cur = 0L;
                            }
                            g.setColor(0, 0, 0);
                            g.drawString((new StringBuffer()).append(formatTime(cur)).append(" / ").append(formatTime(track.duration)).toString(), 147, 227, 17);
                        }
                        // A zero duration is replaced so the knob division below never divides by
                        // zero.
                        if (total == 0L) {
                            total = 10L;
                        }
                        g.drawImage(musicBar01, 85, 251, 20);

                        int paddingLeft = 91;

                        // The knob travels barWidth - 6 px, starting 6 px right of the bar's left
                        // edge at 85, and is centred on m. Example: barWidth 106 at half the track
                        // gives 91 + 100 / 2 = 141. The product is a long before the division, so
                        // large times do not overflow int.
                        int m = paddingLeft + (int) (((barWidth - 6) * cur) / total);
                        int y = 251;
                        // Centres the knob vertically on the bar drawn at y=251, whatever the two
                        // heights are.
                        y = y - (musicCon01.getHeight() - barHeight) / 2;

                        if (!(m < 0 || m > 85 + barWidth)) {
                            g.drawImage(musicCon01, m, y, 17);
                        }
                    }
                    break;
                }

                // Trim layout: times map onto a 207 px track starting at x=16. In this class's own
                // flow currentTrack.duration is positive here, because state 40, the only place
                // the class sets altLayout, is reached only after startSelectedTrack accepted a
                // duration above zero. Example: a 200 s track with the selection starting at 50 s
                // gives startX = 16 + 207 * 50 / 200 = 16 + 51 = 67.
                long total = currentTrack.duration;

                int progStart = 16;
                int progLen = 207;

                int startX = progStart + (int) ((progLen * selectionStart) / total);
                int endX = progStart + (int) ((progLen * selectionEnd) / total);

                long cur = 0L;
                if (screenState == 101) {
                    cur = engine.getPosition();
                } else if (screenState == 102) {
                    cur = engine.getPausedPosition();
                }

                cur *= 1000L;
                if (cur > total) {
                    cur = total;
                }

                // Only playback or pause take the cursor from the engine; in state 103
                // playPosition keeps the value set by keys through fastForward and rewind, so the
                // knob can be moved without playing.
                if (screenState == 101 || screenState == 102) {
                    playPosition = cur;
                }

                int m = (int) ((progLen * playPosition) / total);

                g.setColor(215, 226, 255);
                g.fillRect(startX, 174, endX - startX, 5);
                g.drawImage(musicCon02, progStart + m, 167, 17);
                g.setColor(0, 0, 0);
                int infoJustifications[] = {
                    18, 146
                };
                // Cursor and duration are left-aligned at x=18, and the selection length is
                // right-aligned 18 px from the right edge, both at y=146.
                g.drawString((new StringBuffer()).append(formatTime(playPosition)).append(" / ").append(formatTime(currentTrack.duration)).toString(), infoJustifications[0], infoJustifications[1], 20);
                g.drawString(formatTime(selectionEnd - selectionStart), 240 - infoJustifications[0], infoJustifications[1], 24);
                break;

            default:
                break;
        }
    }

    /**
     * Splits a time in the 1,000,000-per-second unit into minutes and seconds, each padded to two
     * digits. Example: 125,000,000 gives 2 minutes and 5 seconds, shown as 02:05; 100 minutes or
     * more print all their digits.
     */
    private static String formatTime(long l) {
        int min = (int) (l / 1000000L / 60L);
        int sec = (int) (l / 1000000L % 60L);
        String smin = (new StringBuffer()).append("").append(min).toString();
        String ssec = (new StringBuffer()).append("").append(sec).toString();
        if (sec < 10) {
            ssec = (new StringBuffer()).append("0").append(sec).toString();
        }
        if (min < 10) {
            smin = (new StringBuffer()).append("0").append(min).toString();
        }
        return (new StringBuffer()).append(smin).append(":").append(ssec).toString();
    }

    /**
     * Draws the track text for the three views. Any text that may be too wide goes through
     * drawScrollingText with its own slot number, so each text keeps its own scroll position
     * between paints.
     */
    private void drawPlaylist(Graphics g, PlaylistModel plst, Track track) {
        switch (screenState) {
            case 52:
            case 101:
            case 102:
            case 103:
                if (!altLayout) {
                    if (!listMode) {
                        if (plst == null) {
                            break;
                        }
                        g.setColor(0, 0, 0);
                        g.drawString(plst.name, 5, 1, 20);
                        String song[] = null;
                        // Normal view: tag fields 0 to 2 each get a row labelled by string 63 + n,
                        // 23 px apart from y=34. The genre (field 7) gets slot 3, and non-empty
                        // fields 3 to 6 are joined into one line in slot 4. The position appears
                        // top-right as a 1-based index over the track count.
                        if (plst.size() > 0) {
                            Track item = plst.get(plst.currentIndex);
                            song = decodeTrackFields(item);
                            g.drawString((new StringBuffer()).append(plst.currentIndex + 1).append(" / ").append(plst.size()).toString(), 235, 3, 24);
                            g.setColor(0, 0, 0);
                            for (int n = 0; n < 3; n++) {
                                drawScrollingText(g, (new StringBuffer()).append(strings.get((byte) (63 + n))).append(": ").append(song[n].trim()).toString(), 64, 34 + 23 * n, 136, 23, n);
                            }

                            String genre = parseGenre(song[7]);
                            drawScrollingText(g, (new StringBuffer()).append(strings.get((byte) 70)).append(": ").append(genre).toString(), 64, 103, 136, 23, 3);
                            String tagLine = "";
                            for (int n = 3; n < 7; n++) {
                                if (!song[n].trim().equals("")) {
                                    tagLine = (new StringBuffer()).append(tagLine).append(strings.get((byte) (63 + n))).append(": ").append(song[n].trim()).append(" ").toString();
                                }
                            }
                            drawScrollingText(g, tagLine, 64, 126, 136, 23, 4);
                        } else {
                            g.drawString("0 / 0", 235, 3, 24);
                        }
                    } else if (plst != null) {
                        g.setColor(0, 0, 0);
                        g.drawString(plst.name, 5, 1, 20);
                        if (plst.size() > 0) {
                            // keep the selected row inside the 11 visible rows
                            if (listIndex >= listScroll + 11) {
                                // Example: listIndex 15 with listScroll 0 sets listScroll to 5,
                                // showing rows 5 to 15 with the selection on the last line.
                                listScroll = (listIndex - 11) + 1;
                            } else if (listIndex < listScroll) {
                                listScroll = listIndex;
                            }
                            for (int n = 0; n < 11; n++) {
                                int k = n + listScroll;
                                if (k < plst.size()) {
                                    Track item = plst.get(k);
                                    String song[] = decodeTrackFields(item);
                                    // The selected row gets a highlight and the only scrolling
                                    // title, in slot 0; other rows are clipped instead of
                                    // scrolled, and continue skips their plain drawing below.
                                    if (k == listIndex) {
                                        g.setColor(215, 226, 255);
                                        g.fillRect(5, 30 + n * 23, 230, 23);
                                        g.setColor(0, 0, 0);
                                        drawScrollingText(g, song[0].trim(), 7, 30 + n * 23, 178, 23, 0);
                                        g.drawString(formatTime(item.duration), 185, 30 + n * 23, 20);
                                        continue;
                                    }
                                    g.setColor(0, 0, 0);

                                    // clip long titles to the name column
                                    g.setClip(5, 30, 180, 260);
                                    g.drawString(song[0].trim(), 7, 30 + n * 23, 20);
                                    g.setClip(0, 0, 240, 320);

                                    g.drawString(formatTime(item.duration), 185, 30 + n * 23, 20);
                                }
                            }

                            g.drawString((new StringBuffer()).append(listIndex + 1).append(" / ").append(plst.size()).toString(), 235, 3, 24);
                        } else {
                            g.drawString("0 / 0", 235, 3, 24);
                        }
                    }
                    break;
                }

                // Trim view: track is the caller's currentTrack, set by startSelectedTrack. Fields
                // 0 and 1 get their own slots, and fields 2 to 7 that are not blank are joined
                // into slot 2, with field 7 turned into genre names.
                if (track == null) {
                    break;
                }
                String song[] = decodeTrackFields(track);
                String format = "";
                drawScrollingText(g, song[0].trim(), 14, 46, 185, 23, 0);
                drawScrollingText(g, song[1].trim(), 14, 69, 185, 23, 1);

                for (int n = 2; n < 8; n++) {
                    if (!song[n].trim().equals("")) {
                        if (n == 7) {
                            String genre = parseGenre(song[7]);
                            format = (new StringBuffer()).append(format).append(strings.get((byte) (63 + n))).append(": ").append(genre).toString();
                            continue;
                        }
                        format = (new StringBuffer()).append(format).append(strings.get((byte) (63 + n))).append(": ").append(song[n].trim()).append(" ").toString();
                    }
                }
                drawScrollingText(g, format, 14, 92, 185, 23, 2);
                break;

            default:
                break;
        }
    }

    /**
     * Puts every slot back to the start of its opening pause, so new text begins unscrolled;
     * callers use it whenever the track or list row on screen changes.
     */
    public final void resetScroll() {
        scrollOffset0 = 0;
        scrollOffset1 = 0;
        scrollOffset2 = 0;
        scrollOffset3 = 0;
        scrollOffset4 = 0;
        scrollOffset5 = 0;
        scrollOffset6 = 0;
        scrollOffset7 = 0;
        scrollOffset8 = 0;
        scrollOffset9 = 0;
    }

    /**
     * Draws str at (x,y) inside a w by h box, and text that fits is drawn plainly. Wider text
     * scrolls using the offset of slot p (0 to 8; any other p uses slot 9), which grows by 10 on
     * every call, so the speed follows how often paint runs. Example: 186 px text in a 136 px box
     * overflows by 50, so maxOffset is 100. Offsets 10 to 40 hold at the start, 50 to 100 shift
     * left by offset - 50, 110 to 150 hold at the end, and 160 wraps to 0.
     */
    private void drawScrollingText(Graphics g, String str, int x, int y, int w, int h, int p) {
        Font f = g.getFont();
        int strWidth = f.stringWidth(str);
        if (strWidth > w) {
            int offset = 0;
            if (p == 0) {
                offset = scrollOffset0;
            } else if (p == 1) {
                offset = scrollOffset1;
            } else if (p == 2) {
                offset = scrollOffset2;
            } else if (p == 3) {
                offset = scrollOffset3;
            } else if (p == 4) {
                offset = scrollOffset4;
            } else if (p == 5) {
                offset = scrollOffset5;
            } else if (p == 6) {
                offset = scrollOffset6;
            } else if (p == 7) {
                offset = scrollOffset7;
            } else if (p == 8) {
                offset = scrollOffset8;
            } else {
                offset = scrollOffset9;
            }
            // pause at the start, scroll to the end, pause again, then restart
            int startBufferOffset = 50;
            int maxOffset = startBufferOffset + strWidth - w;

            offset += 10;

            int tx = x;
            if (offset < startBufferOffset) {
                tx = x;
            } else if (offset > maxOffset) {
                tx = (x - (strWidth - w));
                if (offset > maxOffset + startBufferOffset) {
                    offset = 0;
                }
            } else {
                tx = x + startBufferOffset - offset;
            }

            // The clip confines the text to its box; afterwards it is set to the whole screen, not
            // to whatever clip the caller had.
            g.setClip(x, y, w, h);
            g.drawString(str, tx, y, 20);
            g.setClip(0, 0, 240, 320);

            if (p == 0) {
                scrollOffset0 = offset;
            } else if (p == 1) {
                scrollOffset1 = offset;
            } else if (p == 2) {
                scrollOffset2 = offset;
            } else if (p == 3) {
                scrollOffset3 = offset;
            } else if (p == 4) {
                scrollOffset4 = offset;
            } else if (p == 5) {
                scrollOffset5 = offset;
            } else if (p == 6) {
                scrollOffset6 = offset;
            } else if (p == 7) {
                scrollOffset7 = offset;
            } else if (p == 8) {
                scrollOffset8 = offset;
            } else {
                scrollOffset9 = offset;
            }
        } else {
            g.drawString(str, x, y, 20);
        }
    }

    /**
     * A release seeks one short step if the key was held. In trim state 103 it moves only the
     * canvas cursor; in state 101 it seeks the engine (FIRE on rows 1 or 2 in the normal layout,
     * RIGHT or LEFT in the trim layout). The step is 3,000,000, three seconds by formatTime's
     * scale, and it is added after a long hold too. The reset at the end runs for every release,
     * even when settings.lock(true) returns false, and restarts the idle timer.
     */
    public final void keyReleased(int keyCode) {
        if (GameMidlet.settings.lock(true)) {
            GameMidlet.settings.lock(false);
            if (keyHeld) {
                // keypad digits, '*' and '#' are ignored, and leave no hold behind
                if ((keyCode == KEY_NUM0 || keyCode == KEY_NUM1 || keyCode == KEY_NUM2 || keyCode == KEY_NUM3 || keyCode == KEY_NUM4 || keyCode == KEY_NUM5 || keyCode == KEY_NUM6 || keyCode == KEY_NUM7 || keyCode == KEY_NUM8 || keyCode == KEY_NUM9 || keyCode == KEY_STAR || keyCode == KEY_POUND)) {
                    // These keys return early and skip the shared reset below, so pendingAction
                    // and lastInputTime stay as they were.
                    keyHeld = false;
                    holdCounter = 0;
                    return;
                }
                pendingAction = getGameAction(keyCode);
                switch (screenState) {
                    default:
                        break;

                    case 103:
                        if (!altLayout) {
                            break;
                        }
                        if (pendingAction == Canvas.RIGHT) {
                            fastForward(3000000L);
                            break;
                        }
                        if (pendingAction == Canvas.LEFT) {
                            rewind(3000000L);
                        }
                        break;

                    case 101:
                        if (!altLayout) {
                            if (pendingAction == Canvas.FIRE && menuIndex == 1) {
                                engine.fastForward(3000000L);
                            }
                            if (pendingAction == Canvas.FIRE && menuIndex == 2) {
                                engine.rewind(3000000L);
                            }
                            break;
                        }
                        if (pendingAction == Canvas.RIGHT) {
                            engine.fastForward(3000000L);
                            break;
                        }
                        if (pendingAction == Canvas.LEFT) {
                            engine.rewind(3000000L);
                        }

                }
            }
        }
        pendingAction = -1;
        keyHeld = false;
        holdCounter = 0;
        lastInputTime = System.currentTimeMillis();
    }
    /**
     * Key codes compared with keyCode for the two soft keys; handleKey does not pass them to
     * getGameAction.
     */
    int softLeftKey = -6;
    int softRightKey = -7;
    /**
     * Counts presses that reached handleKey.
     */
    public static int keyPressCount = 0;

    /**
     * Ignores every key in state 52, the state in which drawControls dims every button; otherwise
     * a press goes to handleKey only when settings.lock(true) returns true, with lock(false)
     * called right after.
     */
    public final void keyPressed(int keyCode) {
        if (screenState == 52) {
            return;
        }
        if (GameMidlet.settings.lock(true)) {
            GameMidlet.settings.lock(false);
            keyPressCount++;
            handleKey(keyCode);
        } else {
            return;
        }
    }

    /**
     * Marks the key held (updateFrame's state 101 turns a held key into repeated seeks), records
     * the input time for the backlight timer, maps the key to a game action, and dispatches on
     * listMode, then on screenState and altLayout. Every path except the early return for digit
     * keys ends in a repaint, so the result shows before the next frame.
     */
    private void handleKey(int keyCode) {
        keyHeld = true;
        lastInputTime = System.currentTimeMillis();

        // keypad digits, '*' and '#' are ignored
        if ((keyCode == KEY_NUM0 || keyCode == KEY_NUM1 || keyCode == KEY_NUM2 || keyCode == KEY_NUM3 || keyCode == KEY_NUM4 || keyCode == KEY_NUM5 || keyCode == KEY_NUM6 || keyCode == KEY_NUM7 || keyCode == KEY_NUM8 || keyCode == KEY_NUM9 || keyCode == KEY_STAR || keyCode == KEY_POUND)) {
            return;
        }

        // Soft-key codes skip getGameAction, which MIDP allows to throw IllegalArgumentException
        // for codes that are not valid keys; pendingAction then keeps its previous value, which is
        // -1 after a normal release.
        if ((keyCode != softLeftKey) && (keyCode != softRightKey)) {
            pendingAction = getGameAction(keyCode);
        }
        // List view: soft left opens the list menu and soft right returns to the player view. UP
        // and DOWN move listIndex with wrap-around, or move the entry in reorder mode, and FIRE
        // plays the selected entry. Both soft keys do nothing while reordering.
        if (listMode) {
            if (keyCode == softLeftKey) {
                if (!reorderMode) {
                    menus.state = 0;
                    menus.showStringList(buildMenu((byte) 103), strings.get((byte) 14), Choice.IMPLICIT, null);
                }
            } else if (keyCode == softRightKey) {
                if (!reorderMode) {
                    resetScroll();
                    listMode = false;
                }
            } else if (pendingAction == Canvas.DOWN) {
                resetScroll();
                if (!reorderMode) {
                    // Example: with 5 tracks, DOWN from index 4 wraps to 0, and UP from 0 wraps to
                    // 4.
                    listIndex++;
                    if (listIndex >= playlist.size()) {
                        listIndex = 0;
                    }
                } else {
                    // In reorder mode, UP and DOWN move the selected entry by swapping it with its
                    // neighbour; swap moves listIndex along and refuses a row past either end.
                    playlist.swap(listIndex, listIndex + 1);
                }
            } else if (pendingAction == Canvas.UP) {
                resetScroll();
                if (!reorderMode) {
                    listIndex--;
                    if (listIndex < 0) {
                        listIndex = playlist.size() - 1;
                    }
                } else {
                    playlist.swap(listIndex, listIndex - 1);
                }
            } else if (pendingAction == Canvas.FIRE) {
                if (!reorderMode) {
                    // The chosen row becomes the current track before playTrackAtIndex starts it;
                    // a failed start is not reported here.
                    playlist.currentIndex = listIndex;
                    playTrackAtIndex();
                } else {
                    reorderMode = false;
                }
            }
        } else {
            switch (screenState) {
                case 101:
                    // Normal layout during playback: soft left opens the menu for state 101, and
                    // soft right releases the engine and goes to state 8, which paints once and
                    // then destroys the midlet in state 9.
                    if (!altLayout) {
                        if (keyCode == softLeftKey) {
                            menus.state = 0;
                            menus.showStringList(buildMenu((byte) 101), strings.get((byte) 14), Choice.IMPLICIT, null);
                        } else if (keyCode == softRightKey) {
                            engine.release();
                            screenState = 8;
                        } else if (pendingAction == Canvas.FIRE) {
                            // Rows 1 and 2 do nothing on press; their seeking happens in
                            // keyReleased and in the held-key branch of updateFrame.
                            switch (menuIndex) {
                                default:
                                    break;
                                case 0:
                                    engine.pause();
                                    break;

                                case 3:
                                    resetScroll();
                                    // If no further track can start, playback stops and the view
                                    // returns to state 103.
                                    if (!playNextTrack()) {
                                        stopPlayback();
                                    }
                                    break;

                                case 4:
                                    resetScroll();
                                    if (!playPreviousTrack()) {
                                        stopPlayback();
                                    }
                                    break;

                                case 5:
                                    stopPlayback();
                                    break;

                                case 6:
                                    resetScroll();
                                    listIndex = playlist.currentIndex;
                                    listMode = true;
                                    break;

                                case 7:
                                    resetScroll();
                                    engine.stopPlayback();
                                    // Trim goes through state 40 on the next frame, which stops
                                    // the engine again and switches to the trim layout; a track
                                    // that cannot be loaded or has no positive duration shows an
                                    // alert instead.
                                    if (startSelectedTrack()) {
                                        screenState = 40;
                                    } else {
                                        menus.showAlert(strings.get((byte) 62), strings.get((byte) 103));
                                    }
                                    break;
                            }
                        } else if (pendingAction == Canvas.UP) {
                            // Java's remainder keeps the sign, so from row 0 this gives -1 and the
                            // check wraps it to 7; DOWN from row 7 gives 8 % 8 = 0.
                            menuIndex = (menuIndex - 1) % 8;
                            if (menuIndex < 0) {
                                menuIndex = 7;
                            }
                        } else if (pendingAction == Canvas.DOWN) {
                            menuIndex = (menuIndex + 1) % 8;
                        } else if (pendingAction == Canvas.RIGHT) {
                            engine.volumeUp();
                        } else if (pendingAction == Canvas.LEFT) {
                            engine.volumeDown();
                        }
                    } else {
                        // Trim layout while playing: soft right goes to state 41, which stops
                        // playback and leaves the trim layout; FIRE pauses.
                        if (keyCode == softLeftKey) {
                            menus.state = 0;
                            menus.showStringList(buildMenu((byte) 101), strings.get((byte) 14), Choice.IMPLICIT, null);
                        } else if (keyCode == softRightKey) {
                            screenState = 41;
                        } else if (pendingAction == Canvas.FIRE) {
                            engine.pause();
                        } else if (pendingAction == Canvas.UP) {
                            // UP stops and returns the cursor to the selection start; DOWN stops
                            // and widens the selection to the whole track with the cursor at 0.
                            engine.stopPlayback();
                            playPosition = selectionStart;
                            screenState = 103;
                        } else if (pendingAction == Canvas.DOWN) {
                            engine.stopPlayback();
                            screenState = 103;
                            selectionStart = 0L;
                            selectionEnd = currentTrack.duration;
                            playPosition = 0L;
                        }
                    }
                    break;

                case 102:
                    if (!altLayout) {
                        if (keyCode == softLeftKey) {
                            menus.state = 0;
                            menus.showStringList(buildMenu((byte) 102), strings.get((byte) 14), Choice.IMPLICIT, null);
                        } else if (keyCode == softRightKey) {
                            engine.release();
                            screenState = 8;
                        } else if (pendingAction == Canvas.FIRE) {
                            // While paused, only rows 0, 5, 6 and 7 act; rows 1 to 4 fall to
                            // default, matching their dimmed icons in state 102.
                            switch (menuIndex) {
                                default:
                                    break;

                                case 0:
                                    engine.resume();
                                    break;

                                case 5:
                                    stopPlayback();
                                    break;

                                case 6:
                                    resetScroll();
                                    listIndex = playlist.currentIndex;
                                    listMode = true;
                                    break;

                                case 7:
                                    resetScroll();
                                    engine.stopPlayback();
                                    if (startSelectedTrack()) {
                                        screenState = 40;
                                    } else {
                                        menus.showAlert(strings.get((byte) 62), strings.get((byte) 103));
                                    }
                                    break;
                            }
                        } else if (pendingAction == Canvas.RIGHT) {
                            engine.volumeUp();
                        } else if (pendingAction == Canvas.LEFT) {
                            engine.volumeDown();
                        } else if (pendingAction == Canvas.UP) {
                            menuIndex = (menuIndex - 1) % 8;
                            if (menuIndex < 0) {
                                menuIndex = 7;
                            }
                        } else if (pendingAction == Canvas.DOWN) {
                            menuIndex = (menuIndex + 1) % 8;
                        }
                    } else {
                        if (keyCode == softLeftKey) {
                            menus.state = 0;
                            menus.showStringList(buildMenu((byte) 102), strings.get((byte) 14), Choice.IMPLICIT, null);
                        } else if (keyCode == softRightKey) {
                            screenState = 41;
                        } else if (pendingAction == Canvas.FIRE) {
                            engine.resume();
                        } else if (pendingAction == Canvas.RIGHT) {
                            // RIGHT ends the selection at the cursor and LEFT starts it there;
                            // either one pulls the other end along, so start never passes end.
                            // Example: with a selection of 10 s to 40 s and the cursor at 5 s,
                            // RIGHT sets end to 5 s; start now lies after end and becomes 5 s too,
                            // giving an empty selection.
                            selectionEnd = playPosition;

                            if (selectionStart > selectionEnd) {
                                selectionStart = selectionEnd;
                            }
                        } else if (pendingAction == Canvas.LEFT) {
                            selectionStart = playPosition;
                            if (selectionEnd < selectionStart) {
                                selectionEnd = selectionStart;
                            }
                        } else if (pendingAction == Canvas.UP) {
                            engine.stopPlayback();
                            playPosition = selectionStart;
                            screenState = 103;
                        } else if (pendingAction == Canvas.DOWN && currentTrack != null) {
                            engine.stopPlayback();
                            screenState = 103;
                            selectionStart = 0L;
                            selectionEnd = currentTrack.duration;
                            playPosition = 0L;
                        }
                    }
                    break;

                case 103:
                    if (!altLayout) {
                        if (keyCode == softLeftKey) {
                            menus.state = 0;
                            menus.showStringList(buildMenu((byte) 103), strings.get((byte) 14), Choice.IMPLICIT, null);
                        } else if (keyCode == softRightKey) {
                            engine.release();
                            screenState = 8;
                        } else if (pendingAction == Canvas.FIRE) {
                            // Stopped: row 0 restarts playback through playTrackAtIndex, which
                            // clears the playlist's marks first; rows 3 and 4 only move
                            // currentIndex with wrap-around and do not start a track.
                            switch (menuIndex) {
                                default:
                                    break;

                                case 0:
                                    playTrackAtIndex();
                                    break;

                                case 3:
                                    resetScroll();
                                    playlist.currentIndex++;
                                    if (playlist.currentIndex >= playlist.size()) {
                                        playlist.currentIndex = 0;
                                    }
                                    break;

                                case 4:
                                    resetScroll();
                                    playlist.currentIndex--;
                                    if (playlist.currentIndex < 0) {
                                        playlist.currentIndex = playlist.size() - 1;
                                    }
                                    break;

                                case 6:
                                    resetScroll();
                                    listIndex = playlist.currentIndex;
                                    listMode = true;
                                    break;

                                case 7:
                                    // Trim needs at least one track, because startSelectedTrack
                                    // reads the entry at currentIndex.
                                    if (playlist.size() > 0) {
                                        resetScroll();
                                        if (startSelectedTrack()) {
                                            screenState = 40;
                                        } else {
                                            menus.showAlert(strings.get((byte) 62), strings.get((byte) 103));
                                        }
                                    }
                                    break;
                            }
                        } else if (pendingAction == Canvas.RIGHT) {
                            engine.volumeUp();
                        } else if (pendingAction == Canvas.LEFT) {
                            engine.volumeDown();
                        } else if (pendingAction == Canvas.UP) {
                            menuIndex--;
                            if (menuIndex < 0) {
                                menuIndex = 7;
                            }
                        } else if (pendingAction == Canvas.DOWN) {
                            menuIndex = (menuIndex + 1) % 8;
                        }
                    } else {
                        if (keyCode == softLeftKey) {
                            menus.state = 0;
                            menus.showStringList(buildMenu((byte) 103), strings.get((byte) 14), Choice.IMPLICIT, null);
                        } else if (keyCode == softRightKey) {
                            screenState = 41;
                        } else if (pendingAction == Canvas.FIRE) {
                            // play the selection, or to the track end when the cursor is past it
                            long end = 0;
                            if (playPosition < selectionEnd) {
                                end = selectionEnd;
                            } else {
                                end = currentTrack.duration;
                            }
                            // startPlayback plays from playPosition to end; after a successful
                            // start, the duration the engine reports replaces the stored one.
                            if (engine.startPlayback(currentTrack, playPosition, end)) {
                                currentTrack.duration = engine.getDuration();
                            }
                        } else if (pendingAction == Canvas.DOWN) {
                            // DOWN resets the selection to the whole track and puts the cursor at
                            // 0.
                            engine.stopPlayback();
                            selectionStart = 0L;
                            selectionEnd = currentTrack.duration;
                            playPosition = 0L;
                        }
                    }
                    break;
                default:
                    break;
            }
        }

        repaint(0, 0, 240, 320);
    }

    /**
     * Moves only the trim cursor and clamps it at the duration; comparing the remaining time with
     * the step keeps it from overshooting. Example: duration 10,000,000, cursor 8,000,000, step
     * 3,000,000: the remaining 2,000,000 is not above the step, so the cursor lands on 10,000,000.
     */
    private void fastForward(long time) {
        if (currentTrack.duration - playPosition > time) {
            playPosition += time;
        } else {
            playPosition = currentTrack.duration;
        }
    }

    /**
     * Moves the trim cursor back and clamps it at 0.
     */
    private void rewind(long time) {
        playPosition -= time;
        if (playPosition < 0L) {
            playPosition = 0L;
        }
    }

    /**
     * One tick of the state machine, run every frame by the game thread; a suspended canvas only
     * calls showErrorState. State 0 creates the helpers and goes to 3. State 3 reloads images,
     * then jumps to nextScreenState, and 104 calls menus.start and goes to 103. State 8 paints once,
     * then 9 destroys the midlet. States 40 and 41 enter and leave the trim layout, and 50 reloads
     * the skin.
     */
    private void updateFrame() {
        // While suspended, every frame only calls showErrorState, so nothing below runs, the
        // backlight timer included; nothing in this class clears suspended.
        if (suspended) {
            menus.showErrorState();
            return;
        }

        // A requested exit releases the engine, hides the notice, returns to the stopped player
        // state and then calls settings.lock(false).
        if (exitRequested) {
            engine.release();
            infoVisible = false;
            exitRequested = false;
            screenState = 103;
            GameMidlet.settings.lock(false);
        }
        if (menus != null && menus.mode != -1) {
            // This paints the band that paint draws while menus.mode != -1, before importSelected
            // runs, so the band is visible during the import. Resetting mode afterwards means the
            // band is drawn for this one import only.
            repaintNow();
            menus.importSelected();
            menus.mode = -1;
            screenState = 103;
        }

        // backlight off after the idle timeout, back on after input
        if (idleTimeout != -1L) {
            idleElapsed = System.currentTimeMillis() - lastInputTime;
            if (idleElapsed >= idleTimeout) {
                if (lightsOn) {
                    DeviceControl.setLights(0, 0);
                    lightsOn = false;
                }
            } else if (!lightsOn) {
                DeviceControl.setLights(0, 100);
                lightsOn = true;
            }
        }

        switch (screenState) {
            // Startup: FileStore.init comes first, then the screens, the engine, a PlaylistModel
            // built with 50 and the settings store, and loadSettings runs once the others exist.
            // nextScreenState 104 makes state 3 continue into menus.start.
            case 0:
                FileStore.init(this);
                menus = new PlaylistScreen(display, this);
                engine = new MusicPlayer(this);
                playlist = new PlaylistModel(50, this);
                settingsStore = new SettingsStore(this);
                settingsStore.loadSettings();
                screenState = 3;
                nextScreenState = 104;
                return;

            case 3:
                // releaseImages runs first, so the old set can be collected before loadImages
                // allocates a new one; nextScreenState chooses where to go afterwards.
                releaseImages();
                loadImages();
                resetScroll();
                screenState = nextScreenState;
                return;

            case 8:
                // Paints the state 8 message before state 9 destroys the midlet on the next frame.
                repaintNow();
                screenState = 9;
                return;

            case 9:
                midlet.destroyApp(true);
                // 46 matches no case, so the thread keeps looping with nothing to do.
                screenState = 46;
                break;

            case 40:
                // Enters the trim layout in stopped state 103; the cursor and selection were set
                // by startSelectedTrack before this state was chosen.
                engine.stopPlayback();
                resetScroll();
                screenState = 103;
                altLayout = true;
                listMode = false;
                return;

            case 41:
                // stopPlayback sets state 103 and row 0, and the cleared flags bring back the
                // normal player view.
                stopPlayback();
                altLayout = false;
                listMode = false;
                return;

            case 50:
                loadSkin();
                // A return to 101 is kept only while engine.getState() is STARTED, and a return to
                // 102 only while it is PREFETCHED. Any other result falls back to 103.
                if ((nextScreenState == 101 && engine.getState() != Player.STARTED) || (nextScreenState == 102 && engine.getState() != Player.PREFETCHED)) {
                    screenState = 103;
                    return;
                }
                screenState = nextScreenState;
                return;

            case 101:
                // a held key seeks in larger steps
                if (!altLayout) {
                    // holdCounter rises by one each frame while a key is held, and the first frame
                    // is skipped, so repeated seeking starts on the second frame after the press
                    // and then jumps 15,000,000 (five steps) per 500 ms frame.
                    if (!keyHeld || ++holdCounter <= 1) {
                        break;
                    }
                    if (pendingAction == Canvas.FIRE && menuIndex == 1) {
                        engine.fastForward(5L * 3000000L);
                        return;
                    }
                    if (pendingAction == Canvas.FIRE && menuIndex == 2) {
                        engine.rewind(5L * 3000000L);
                        return;
                    }
                    break;
                }
                if (!keyHeld || ++holdCounter <= 1) {
                    break;
                }
                if (pendingAction == Canvas.RIGHT) {
                    engine.fastForward(5L * 3000000L);
                    return;
                }
                if (pendingAction == Canvas.LEFT) {
                    engine.rewind(5L * 3000000L);
                    return;
                }
                break;

            case 104:
                // Startup ends here: menus.start runs once the images are loaded, and the player
                // opens in stopped state 103.
                menus.start();
                screenState = 103;
                return;

            default:
                break;
        }
    }

    /**
     * Returns 0 to max - 1: the remainder has the sign of nextInt and a magnitude below max, so
     * Math.abs of it is in range. max must be above 0, or the remainder throws
     * ArithmeticException.
     */
    private static int randomIndex(int max) {
        return Math.abs(random.nextInt() % max);
    }

    /**
     * Builds the option-menu labels. The list view has its own set; otherwise id picks the set for
     * state 101, 102 or 103, with only two entries in the trim layout, and any other id gives all
     * nulls. The array has 20 slots and the unused ones stay null; the last filled entry is always
     * string 13. Entries depend on playlist size, the engine's order mode and its mute flag. The
     * method also sets hidden.
     */
    public final String[] buildMenu(byte id) {
        hidden = true;
        String lst[] = new String[20];
        int pos = 0;
        if (listMode) {
            lst[pos++] = strings.get((byte) 1);
            lst[pos++] = strings.get((byte) 3);
            lst[pos++] = strings.get((byte) 5);
            if (playlist.size() > 0) {
                lst[pos++] = strings.get((byte) 54);
                lst[pos++] = strings.get((byte) 51);
            }
            lst[pos++] = strings.get((byte) 8);
            lst[pos++] = strings.get((byte) 9);
            lst[pos++] = strings.get((byte) 81);
            lst[pos++] = strings.get((byte) 86);
            lst[pos++] = strings.get((byte) 43);
            lst[pos++] = strings.get((byte) 94);
            lst[pos] = strings.get((byte) 13);
        } else {
            switch (id) {
                default:
                    break;
                case 101:
                    if (!altLayout) {
                        lst[pos++] = strings.get((byte) 46);
                        lst[pos++] = strings.get((byte) 49);
                        lst[pos++] = strings.get((byte) 47);
                        // Entry 48 is left out in random modes 2 and 3, where playPreviousTrack
                        // does nothing.
                        if (engine.pendingState != 2 && engine.pendingState != 3) {
                            lst[pos++] = strings.get((byte) 48);
                        }
                        lst[pos++] = strings.get((byte) 1);
                        lst[pos++] = strings.get((byte) 3);
                        lst[pos++] = strings.get((byte) 5);
                        lst[pos++] = strings.get((byte) 51);
                        lst[pos++] = strings.get((byte) 8);
                        lst[pos++] = strings.get((byte) 9);
                        lst[pos++] = strings.get((byte) 81);
                        // One toggle entry whose label follows engine.muted.
                        if (!engine.muted) {
                            lst[pos++] = strings.get((byte) 52);
                        } else {
                            lst[pos++] = strings.get((byte) 56);
                        }
                        lst[pos++] = strings.get((byte) 86);
                        lst[pos++] = strings.get((byte) 43);
                        lst[pos++] = strings.get((byte) 94);
                        lst[pos] = strings.get((byte) 13);
                    } else {
                        lst = new String[2];
                        lst[pos++] = strings.get((byte) 29);
                        lst[pos] = strings.get((byte) 13);
                    }
                    break;
                case 102:
                    if (!altLayout) {
                        lst[pos++] = strings.get((byte) 53);
                        lst[pos++] = strings.get((byte) 49);
                        lst[pos++] = strings.get((byte) 1);
                        lst[pos++] = strings.get((byte) 3);
                        lst[pos++] = strings.get((byte) 5);
                        lst[pos++] = strings.get((byte) 51);
                        lst[pos++] = strings.get((byte) 8);
                        lst[pos++] = strings.get((byte) 9);
                        lst[pos++] = strings.get((byte) 81);
                        if (!engine.muted) {
                            lst[pos++] = strings.get((byte) 52);
                        } else {
                            lst[pos++] = strings.get((byte) 56);
                        }
                        lst[pos++] = strings.get((byte) 86);
                        lst[pos++] = strings.get((byte) 43);
                        lst[pos++] = strings.get((byte) 94);
                        lst[pos] = strings.get((byte) 13);
                    } else {
                        lst = new String[2];
                        lst[pos++] = strings.get((byte) 29);
                        lst[pos] = strings.get((byte) 13);
                    }
                    break;
                case 103:
                    if (!altLayout) {
                        if (playlist.size() > 0) {
                            lst[pos++] = strings.get((byte) 45);
                            lst[pos++] = strings.get((byte) 1);
                            lst[pos++] = strings.get((byte) 3);
                            lst[pos++] = strings.get((byte) 5);
                            lst[pos++] = strings.get((byte) 51);
                            lst[pos++] = strings.get((byte) 8);
                            lst[pos++] = strings.get((byte) 9);
                            lst[pos++] = strings.get((byte) 81);
                            if (!engine.muted) {
                                lst[pos++] = strings.get((byte) 52);
                            } else {
                                lst[pos++] = strings.get((byte) 56);
                            }
                            lst[pos++] = strings.get((byte) 86);
                            lst[pos++] = strings.get((byte) 43);
                            lst[pos++] = strings.get((byte) 94);
                            lst[pos] = strings.get((byte) 13);
                        } else {
                            lst[pos++] = strings.get((byte) 1);
                            lst[pos++] = strings.get((byte) 3);
                            lst[pos++] = strings.get((byte) 5);
                            lst[pos++] = strings.get((byte) 8);
                            lst[pos++] = strings.get((byte) 9);
                            lst[pos++] = strings.get((byte) 81);
                            if (!engine.muted) {
                                lst[pos++] = strings.get((byte) 52);
                            } else {
                                lst[pos++] = strings.get((byte) 56);
                            }
                            lst[pos++] = strings.get((byte) 86);
                            lst[pos++] = strings.get((byte) 43);
                            lst[pos++] = strings.get((byte) 94);
                            lst[pos] = strings.get((byte) 13);
                        }
                    } else {
                        lst = new String[2];
                        lst[pos++] = strings.get((byte) 29);
                        lst[pos] = strings.get((byte) 13);
                    }
                    break;
            }
        }
        return lst;
    }

    /**
     * Tries tracks in the order set by engine.pendingState until one starts and stores the
     * engine's duration for it. Returns false when the order has no next track, after which
     * handleKey stops playback. Mode 0 ends at the last track with currentIndex reset to 0, mode 1
     * wraps to the first track, and modes 2 and 3 pick at random among the indices
     * getUnmarkedIndices still returns, where null means none are left. Example in mode 1 with 3
     * tracks at index 2: index 3 is past the end and failures is 0, so playback wraps to index 0.
     */
    public final boolean playNextTrack() {
        if (playlist == null || playlist.size() <= 0) {
            return false;
        }

        int index = 0;

        int failures = 0;
        while (true) {
            if (engine.pendingState == 0) {
                index = playlist.currentIndex + 1;
                if (index >= playlist.size()) {
                    playlist.currentIndex = 0;
                    return false;
                }
            } else if (engine.pendingState == 1) {
                index = playlist.currentIndex + 1;
                if (index >= playlist.size()) {
                    // failures counts tracks that failed to start. Once it reaches the playlist
                    // size, the next wrap gives up instead of cycling again.
                    if (failures >= playlist.size()) {
                        playlist.currentIndex = 0;
                        return false;
                    }
                    index = 0;
                }
            } else {
                // random order over the tracks not yet played
                int marked[] = playlist.getUnmarkedIndices();
                if (marked == null) {
                    if (engine.pendingState == 2) {
                        playlist.currentIndex = 0;
                        return false;
                    } else if (engine.pendingState == 3) {
                        // Mode 3 clears the marks and draws from the full set again.
                        playlist.resetSelection();
                        marked = playlist.getUnmarkedIndices();
                    }
                }
                index = marked[randomIndex(marked.length)];
            }
            playlist.currentIndex = index;
            Track nextTrack = playlist.get(playlist.currentIndex);

            if (engine.startPlayback(nextTrack, -1L, -1L)) {
                playlist.get(playlist.currentIndex).duration = engine.getDuration();
                return true;
            }
            // A failed start moves on to the next candidate; in modes 0 and 1 each failure
            // advances currentIndex, so the loop ends at the last track or after a full lap.
            failures++;
        }
    }

    /**
     * Steps back through the playlist until a track starts. Mode 0 stops at the first track
     * without changing currentIndex. Mode 1 wraps to the last track and gives up at a wrap once
     * failures reach the playlist size. The random modes return true at once without touching the
     * track, so the caller does not stop playback.
     */
    public final boolean playPreviousTrack() {
        if (playlist == null || playlist.size() <= 0) {
            return false;
        }

        int index = 0;

        int failures = 0;
        while (true) {
            if (engine.pendingState == 0) {
                index = playlist.currentIndex - 1;
                if (index < 0) {
                    return false;
                }
            } else if (engine.pendingState == 1) {
                index = playlist.currentIndex - 1;
                if (index < 0) {
                    if (failures >= playlist.size()) {
                        return false;
                    }
                    index = playlist.size() - 1;
                }
            } else {
                return true;
            }
            playlist.currentIndex = index;
            Track nextTrack = playlist.get(playlist.currentIndex);

            if (engine.startPlayback(nextTrack, -1L, -1L)) {
                playlist.get(playlist.currentIndex).duration = engine.getDuration();
                return true;
            }
            failures++;
        }
    }

    /**
     * Prepares the current playlist entry for the trim view: releases the engine, loads the track
     * and reads its duration. On success the selection covers the whole track and the cursor is at
     * 0; on failure currentTrack is still replaced but the selection is left as it was. The
     * playlist must not be empty, because the entry at currentIndex is read.
     */
    public final boolean startSelectedTrack() {

        currentTrack = playlist.get(playlist.currentIndex);
        engine.release();
        if (!engine.loadSong(currentTrack)) {
            return false;
        }
        currentTrack.duration = engine.getDuration();
        if (currentTrack.duration <= 0L) {
            return false;
        } else {
            selectionStart = 0L;
            playPosition = 0L;
            selectionEnd = currentTrack.duration;
            return true;
        }

    }

    /**
     * Full backlight and a fresh idle start, so the idle check in updateFrame counts from now.
     */
    public final void enableLights() {
        DeviceControl.setLights(0, 100);
        lightsOn = true;
        lastInputTime = System.currentTimeMillis();
    }
    int hideCount = 0;
    int unusedCounter = 0;

    /**
     * hideNotify and showNotify only count calls; showNotify also clears hidden, which buildMenu
     * sets.
     */
    protected final void hideNotify() {
        hideCount++;
    }
    int showCount = 0;

    protected final void showNotify() {
        showCount++;
        hidden = false;
    }

    /**
     * Stretches an image to exactly 240x320 by nearest neighbour, and a picture already that size
     * is returned as it is. Both pixel arrays are held at once, srcW * srcH plus 76,800 ints, so a
     * large skin can run out of memory; Errors are caught as well as exceptions, and both show an
     * alert through menus.
     */
    private Image scaleToScreen(Image source) {
        int srcW = source.getWidth();
        int srcH = source.getHeight();
        if (srcW == 240 && srcH == 320) {
            return source;
        }
        Image out = null;

        try {
            int[] srcImg = new int[srcW * srcH];
            int[] destImg = new int[240 * 320];
            source.getRGB(srcImg, 0, srcW, 0, 0, srcW, srcH);

            source = null;

            // nearest-neighbour resize to 240x320
            for (int y = 0; y
                    < 320; y++) {
                // Example: a 480x640 source maps destination row 100 to source row 200 and column
                // 50 to column 100. Integer division rounds down, so the source row and column
                // indexes always stay below srcH and srcW.
                int dstY = y * srcH / 320;
                for (int x = 0; x
                        < 240; x++) {
                    int pos = x * srcW / 240 + dstY * srcW;

                    destImg[x + y * 240] = srcImg[pos];
                }
            }
            // processAlpha true keeps the alpha bytes that getRGB returned.
            out = Image.createRGBImage(destImg, 240, 320, true);
        } catch (Exception ex) {
            menus.showAlert(strings.get((byte) 62), strings.get((byte) 92));
            out = source;
        } catch (Error e) {
            menus.showAlert(strings.get((byte) 62), strings.get((byte) 92));
            out = source;
        }
        return out;
    }

    /**
     * Turns the eight raw tag byte arrays of a track into strings, and a null tag becomes an empty
     * string. A global encodingIndex of 4 means each track's own encoding is used; any other value
     * applies to every track. Encoding -1, and fields 3 and 7 always, use the platform default
     * charset. Encodings 2 and 3 decode from the third byte on. Any other index is looked up in
     * Charsets.names, and an unsupported name, or a tag too short to skip two bytes, falls back to
     * the default charset.
     */
    static String[] decodeTrackFields(Track item) {
        String song[] = new String[8];
        for (int n = 0; n < 8; n++) {
            if (item.tags[n] != null) {
                String result = "";
                if (encodingIndex == 4) {
                    if (item.encoding == -1 || n == 3 || n == 7) {
                        result = new String(item.tags[n]);
                    } else {
                        try {
                            if (item.encoding != 3 && item.encoding != 2) {
                                result = new String(item.tags[n], Charsets.names[item.encoding]);
                            } else {
                                result = new String(item.tags[n], 2, item.tags[n].length - 2, Charsets.names[item.encoding]);
                            }
                        } catch (Exception ex) {
                            result = new String(item.tags[n]);
                        }
                    }
                } else if (encodingIndex == -1 || n == 3 || n == 7) {
                    result = new String(item.tags[n]);
                } else {
                    try {
                        if (encodingIndex != 3 && encodingIndex != 2) {
                            result = new String(item.tags[n], Charsets.names[encodingIndex]);
                        } else {
                            result = new String(item.tags[n], 2, item.tags[n].length - 2, Charsets.names[encodingIndex]);
                        }
                    } catch (Exception ex) {
                        result = new String(item.tags[n]);
                    }
                }
                song[n] = result;
            } else {
                song[n] = "";
            }
        }

        return song;
    }

    /**
     * Turns a genre text into names. Each number in parentheses, or a bare number, indexes
     * Localization.genres when it is 0 to 126 and gives others otherwise, and every name is
     * followed by a space. Text between a closing parenthesis and the next opening one is taken
     * literally and replaces the number before it, while text before the first parenthesis is
     * skipped. Example: (17)(20) gives the names for 17 and 20, (17)Rock gives Rock, and Rock
     * alone gives others.
     */
    private static String parseGenre(String inputGenre) {
        if (inputGenre == null) {
            return "";
        }
        inputGenre = inputGenre.trim();
        if (inputGenre.length() == 0) {
            return "";
        }
        int lastPosGenre = 0;
        int nextPosGenre = 0;
        int startBrackPosGenre = 0;
        int endBrackPosGenre = 0;
        String genre = "";
        while (lastPosGenre < inputGenre.length()) {
            startBrackPosGenre = inputGenre.indexOf('(', lastPosGenre);
            if (startBrackPosGenre == -1) {
                // no more to parse
                try {
                    int tempGenre = Integer.parseInt(inputGenre.substring(lastPosGenre, inputGenre.length()));
                    if (tempGenre >= 0 && tempGenre <= 126) {
                        genre += Localization.genres[tempGenre] + " ";
                    } else {
                        genre += "others" + " ";
                    }
                } catch (Exception ex) {
                    genre += "others" + " ";
                }

                break;
            }
            endBrackPosGenre = inputGenre.indexOf(')', startBrackPosGenre + 1);
            if (endBrackPosGenre != -1) {
                String s = inputGenre.substring(startBrackPosGenre + 1, endBrackPosGenre);

                nextPosGenre = inputGenre.indexOf('(', endBrackPosGenre);
                String temp = inputGenre.substring(endBrackPosGenre + 1, nextPosGenre != -1 ? nextPosGenre : inputGenre.length());
                if (temp.length() > 0) {
                    // escaped word
                    genre += inputGenre.substring(endBrackPosGenre + 1, nextPosGenre != -1 ? nextPosGenre : inputGenre.length());
                    lastPosGenre = nextPosGenre != -1 ? nextPosGenre : inputGenre.length();
                    continue;
                }
                try {
                    int tempGenre = Integer.parseInt(s);
                    if (tempGenre >= 0 && tempGenre <= 126) {
                        genre += Localization.genres[tempGenre] + " ";
                    } else {
                        genre += "others" + " ";
                    }
                } catch (Exception ex) {
                    genre += "others" + " ";
                }

            } else {
                // An unclosed parenthesis parses everything after it and ends the scan.
                try {
                    int tempGenre = Integer.parseInt(inputGenre.substring(startBrackPosGenre + 1, inputGenre.length()));
                    if (tempGenre >= 0 && tempGenre <= 126) {
                        genre += Localization.genres[tempGenre] + " ";
                    } else {
                        genre += "others" + " ";
                    }
                } catch (Exception ex) {
                    genre += "others" + " ";
                }
                break;
            }
            // After a number, scanning resumes right after its closing parenthesis.
            lastPosGenre = endBrackPosGenre + 1;
        }
        return genre;
    }

    /**
     * Starts the entry at currentIndex from its beginning after clearing the playlist marks that
     * the random modes use, and records the duration the engine reports; an empty playlist or a
     * failed start gives false.
     */
    public final boolean playTrackAtIndex() {
        if (playlist.size() > 0) {
            playlist.resetSelection();
            Track song = playlist.get(playlist.currentIndex);

            if (!engine.startPlayback(song, -1L, -1L)) {
                return false;
            } else {
                playlist.get(playlist.currentIndex).duration = engine.getDuration();
                return true;
            }
        }
        return false;
    }

    /**
     * Stops the engine, returns to stopped state 103 and puts the selector back on row 0.
     */
    public final void stopPlayback() {
        engine.stopPlayback();
        screenState = 103;
        menuIndex = 0;
    }

    /**
     * Once set, updateFrame only reports the error state on each frame.
     */
    public final void suspend() {
        suspended = true;
    }

    public final boolean isSuspended() {
        return suspended;
    }
    /**
     * altLayout selects the trim layout and listMode the playlist list; both are static and so
     * shared by every instance.
     */
    static boolean altLayout = false;
    static boolean listMode = false;
    /**
     * screenState drives paint, updateFrame and the key handlers; nextScreenState is where states
     * 3 and 50 go next.
     */
    static byte screenState = 1;
    static byte nextScreenState;

    static {
        nextScreenState = 103;
    }
    /**
     * Created in state 0 and used by the key handlers and draw methods from then on.
     */
    MusicPlayer engine;
    SettingsStore settingsStore;
    PlaylistScreen menus;
    GameMidlet midlet;
    Thread gameThread;
    Display display;
    /**
     * Shared source for randomIndex.
     */
    static Random random = new Random();
    // scroll positions of the text slots
    int scrollOffset0 = 0;
    int scrollOffset1 = 0;
    int scrollOffset2 = 0;
    int scrollOffset3 = 0;
    int scrollOffset4 = 0;
    int scrollOffset5 = 0;
    int scrollOffset6 = 0;
    int scrollOffset7 = 0;
    int scrollOffset8 = 0;
    int scrollOffset9 = 0;
    /**
     * Milliseconds without key input before the backlight goes off; -1 disables the timer.
     */
    public long idleTimeout = 4000L;
    private long lastInputTime = 0L;
    private boolean lightsOn = true;
    /**
     * 4 means per-track encoding in decodeTrackFields; any other value indexes Charsets.names for
     * every track, and -1 means the default charset.
     */
    public static byte encodingIndex = 4;
    /**
     * While true, paint overlays the blocked-operations notice; an exit request clears it.
     */
    public boolean infoVisible = false;
    public boolean exitRequested = false;
    PlaylistModel playlist = null;
    Track currentTrack = null;
    /**
     * Index of the first of the 11 visible list rows.
     */
    int listScroll = 0;
    public boolean reorderMode = false;
    private boolean suspended = false;
    /**
     * default0, default1 or a file name for FileStore; reset to default0 when loading fails.
     */
    public static String skinName = "default0";
    /**
     * Selected button row, 0 to 7, in the normal layout.
     */
    public int menuIndex = 0;
    /**
     * Selection ends and trim cursor, in formatTime's 1,000,000-per-second unit.
     */
    long selectionStart;
    long selectionEnd;
    long playPosition;
    /**
     * Highlighted row in the list view, copied into currentIndex on FIRE.
     */
    int listIndex;
    /**
     * keyHeld is set by handleKey and cleared on release; holdCounter counts the frames of a hold,
     * and pendingAction keeps the game action of the held key, -1 when there is none.
     */
    boolean keyHeld = false;
    int holdCounter = 0;
    int pendingAction = -1;
    public Localization strings = null;
    long idleElapsed;
    boolean hidden = false;
    /**
     * Frame period in milliseconds used by run; it also sets how often hold repeats and the
     * backlight check happen.
     */
    static final long frameDuration = 500L;
    static long frameTime = 1L;
    static long lastFrameTime = 1L;
    /**
     * Every image is static, loaded by loadImages and dropped by releaseImages; the draw methods
     * read them without loading them.
     */
    static Image musicCon01;
    static Image musicCon02;
    static Image stateLoopIcon;
    static Image nextIcon;
    static Image nextDimmedIcon;
    static Image pauseIcon;
    static Image playIcon;
    static Image playDimmedIcon;
    static Image playlistIcon;
    static Image playlistDimmedIcon;
    static Image previousIcon;
    static Image previousDimmedIcon;
    static Image statePauseIcon;
    static Image statePlayIcon;
    static Image stateStopIcon;
    static Image stopIcon;
    static Image stopDimmedIcon;
    static Image stopCcIcon;
    static Image trimIcon;
    static Image trimDimmedIcon;
    static Image trimToLeftIcon;
    static Image trimToRightIcon;
    static Image customSkinImage;
    static Image fastBackwardIcon;
    static Image fastBackwardDimmedIcon;
    static Image fastForwardIcon;
    static Image fastForwardDimmedIcon;
    static Image stateRandomIcon;
    static Image infoBg01;
    static Image infoBg02;
    static Image selectorIcon;
    static Image fileIcon;
    static Image folderIcon;
    static Image barUp;
    static Image barDown;
    static Image infoWin01;
    static Image musicBar01;
    static Image infoWin02;
    static Image musicBar02;
    static Image stateUnloopIcon;
    static Image soundOnIcons[] = new Image[4];
    static Image soundMuteIcon;
    static Image fastBackwardCcIcon;
    static Image fastForwardCcIcon;
    static Image reloadCcIcon;
    static Image default0Skin;
    static Image default1Skin;
}
