/*
 * Drives the player's menu screens as a state machine. changeState stores the old and new state
 * and builds the matching List, Form or Alert, and commandAction handles each command by its
 * identity and the current state, usually by calling changeState or a helper. Closing states hand
 * the display back to the PlayerCanvas, drop the cached widgets and leave state at MENU_HIDDEN.
 * File browsing goes through FileStore.currentPath, and the fields mode, selectedPath and fileName
 * carry the chosen names until importSelected, the overwrite OK or the cut reads them. Playlists
 * are read and written as #EXTM3U text in two-byte characters: one #EXTINF line and one path line
 * per track.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Player;

/**
 * Every List and Form built below registers this object with setCommandListener, except the
 * progress form. So each user command lands in commandAction, which first picks a branch by which
 * command arrived and then by the current state.
 */
public final class PlaylistScreen implements CommandListener
{
        /**
         * Stores a reference to our core.
         */
        PlayerCanvas app;

        /**
         * Menu commands
         */
        Command backCommand;
        /**
         * Commands are created once in the constructor and reused on every screen. commandAction
         * tells them apart with ==, so a screen must add these same instances; a new Command with
         * an equal label would match no branch.
         */
        Command optionCommand;
        Command exportCommand;
        Command removeCommand;
        Command selectCommand;
        Command submitCommand;
        Command okCommand;
        Command cancelCommand;
        /**
         * Offered only on the notice form, next to okCommand. Both lead to the canvas through
         * MENU_SHOW_SCREEN. Skip differs only in turning retryEnabled off, so a later start() call
         * shows no notice.
         */
        Command skipCommand;

        /**
         * A list used to display menus and files to the user
         */
        List list;
        
        /**
         * A text field used to enter names and values.
         */
        TextField textField;

        /** 
         * An alert.
         */
        Alert alert;

        /**
         * Used to show progress.
         */
        Gauge progressGauge;

        /**
         * Name form
         */
        Form nameForm;

        /**
         * Confirm form
         */
        Form confirmForm;

        /** 
         * Used to show progress and information.
         */
        Form progressForm;
        
        /* stores the display */
        Display display;
        
        /**
         * Read by start(): while it is true, start() shows the notice form. It changes only
         * through the notice itself: OK sets it true again and skip sets it false.
         */
        boolean retryEnabled = true;
        
        /**
         * Set from the playlists menu: false for string 50, true for string 80. It picks the
         * export list title and decides whether exportPlaylist keeps the current tracks when it
         * switches to another playlist file.
         */
        boolean keepTracks = true;

        /**
         * Stores import mode
         */
        public int mode = -1;

        /**
         * Stores selected playlist path
         */
        public String selectedPath;

        /**
         * Stores the currently selected fileName
         */
        private String fileName = "";

        /**
         * Possible menu states
         */
        private final static byte MENU_INITIAL = 0;
        /**
         * State values are distinct bytes, with gaps and in no order. The code only compares them
         * for equality in switch statements, so a new state needs a value not yet used and can sit
         * anywhere in this list.
         */
        private final static byte MENU_DISPLAY_TRACKS = 2;
        private final static byte MENU_MARK_TRACKS = 3;
        private final static byte MENU_DISPLAY_PLAYLIST = 4;
        private final static byte MENU_MARK_PLAYLIST = 5;
        private final static byte MENU_PLAYLISTS = 6;
        private final static byte MENU_DISPLAY_IMPORT_PLAYLISTS = 7;
        private final static byte MENU_DISPLAY_EXPORT_PLAYLISTS = 8;
        /**
         * Not a resting state. changeState treats it like the playback actions: it shows the
         * canvas and then overwrites state with MENU_HIDDEN before returning. Its only lasting use
         * is as the starting value of previousState.
         */
        private final static byte MENU_CLOSE = 14;
        /**
         * Stored whenever the canvas takes over. No switch in commandAction has a case for it, so
         * a command that still arrives in this state is ignored. The one exception is skipCommand,
         * which is handled whatever the state.
         */
        private final static byte MENU_HIDDEN = 15;
        private final static byte MENU_ENTER_PLAYLIST_NAME = 16;
        /**
         * Assigned directly, not through changeState, right after an export error form is shown.
         * The OK on that form then finds this state and closes the menus.
         */
        private final static byte MENU_ERROR_INDICATOR = 18;
        private final static byte MENU_TRIM = 20;
        /**
         * Target of finishProgress and of OK in MENU_RELEASE. changeState shows the canvas, drops
         * the widgets, releases the engine and ends in MENU_HIDDEN. Unlike MENU_CLOSE, it sets
         * screenState to 103 every time.
         */
        private final static byte MENU_IN_PROGRESS = 22;
        private final static byte MENU_DISPLAY_PLAY_MODES = 10;
        private final static byte MENU_DISPLAY_SKINS = 11;
        private final static byte MENU_NOTIFY_NO_TRACKS = 12;
        /**
         * The constants from MENU_PLAY_TRACK down to MENU_REORDER name actions, not screens.
         * changeState runs the action on the engine or canvas and then returns to the canvas
         * through the shared close path.
         */
        private final static byte MENU_PLAY_TRACK = 30;
        private final static byte MENU_PAUSE_TRACK = 31;
        private final static byte MENU_RESUME_TRACK = 35;
        private final static byte MENU_STOP_TRACK = 32;
        private final static byte MENU_PLAY_NEXT = 33;
        private final static byte MENU_PLAY_PREV = 34;
        private final static byte MENU_MUTE = 36;
        private final static byte MENU_REORDER = 37;
        private final static byte MENU_PLAYLIST_CUT_BEGIN = 24;
        private final static byte MENU_PLAYLIST_CUT_NAME = 26;
        private final static byte MENU_PLAYLIST_CUT = 27;
        private final static byte MENU_EXTENDED_INFO = 29;
        private final static byte MENU_CONFIRM_CLEAR = 40;
        private final static byte MENU_ABOUT = 45;
        private final static byte MENU_SHOW_SCREEN = 41;
        private final static byte MENU_BACKLIGHT = 43;
        /**
         * Set only by showErrorState. OK in this state calls destroyApp(true) on the midlet.
         */
        private final static byte MENU_SECURITY_ERROR = 46;
        private final static byte MENU_TAG_ENCODING = 44;
        /**
         * changeState records this value and returns at once, so the screen that was current stays
         * displayed.
         */
        private final static byte MENU_NOOP = 9;
        private final static byte MENU_JPG_SELECT = 42;
        private final static byte MENU_TRACK_LIST_DISPLAY = 39;
        /**
         * Handled only by OK, which moves on to MENU_IN_PROGRESS.
         */
        private final static byte MENU_RELEASE = 38;

        /**
         * Public, and also assigned directly in start(), the skin choices and the error paths
         * without going through changeState. Those writes leave previousState unchanged.
         */
        public byte state = MENU_INITIAL;
        /**
         * changeState copies state here before each switch. The play and trim failure paths copy
         * it back, so a failed action leaves the menu state as it was before the attempt.
         */
        public byte previousState = MENU_CLOSE;

        /**
         * Scratch array for the commands added on top of back. It is rebuilt before each showList
         * or showStringList call and read only during that call.
         */
        Command[] commands;

        /**
         * Scratch array holding the rows of the fixed menus. It is replaced each time such a menu
         * is built and is not read afterwards.
         */
        String[] items;

        /**
         * Class constructor.
         */
        public PlaylistScreen(Display display, PlayerCanvas game)
        {
                // store a reference to our core and display
                app = game;
                // The constructor reads every command label from app.strings, so the core's
                // strings must be loaded before this object is created.
                this.display = display;

                // initialise the commands
                okCommand = new Command(
                  app.strings.get((byte) 33),
                  Command.OK,
                  1
                );
                // Priorities follow MIDP, where a lower number ranks higher. OK and select (1)
                // come before cancel, back and skip (2), then submit (3), options (4), and the
                // ITEM commands export and remove (5).
                selectCommand = new Command(
                  app.strings.get((byte) 22),
                  Command.OK,
                  1
                );
                // cancelCommand has the OK type. It is still told apart from okCommand because
                // commandAction compares instances, not types or labels.
                cancelCommand = new Command(
                  app.strings.get((byte) 34),
                  Command.OK,
                  2
                );
                // The only BACK command. showList and showStringList add it to every list they
                // build, and the input, info, about and alarm forms carry it too.
                backCommand = new Command(
                  app.strings.get((byte) 21),
                  Command.BACK,
                  2
                );
                submitCommand = new Command(
                  app.strings.get((byte) 29),
                  Command.OK,
                  3
                );
                optionCommand = new Command(
                  app.strings.get((byte) 15),
                  Command.OK,
                  4
                );
                exportCommand = new Command(
                  app.strings.get((byte) 24),
                  Command.ITEM,
                  5
                );
                removeCommand = new Command(
                  app.strings.get((byte) 25),
                  Command.ITEM,
                  5
                );
                skipCommand = new Command(
                  app.strings.get((byte) 98),
                  Command.OK,
                  2
                );
                
                /* show the splash screen */
                new SplashScreen(app, this.display);
        }

        /**
         * Shows a list of file names, optionally including directories.
         */
        private void showList(Vector names, String title,
                int type, Command[] commands, boolean dir)
        {
                // delete the current list instance if required
                if(list != null)
                {
                        // Only the reference is dropped. The List still on screen stays visible
                        // until the new one is passed to setCurrent below.
                        list = null;
                }
                
                // initialise the list
                list = new List(title, type);

                // add all files to the list
                if(names != null)
                {
                        // An empty Vector gives an empty list with only back: no select command
                        // and no extra commands. A null Vector instead gets the single placeholder
                        // row added in the else branch.
                        if(names.size() > 0)
                        {
                                for(int i = 0; i < names.size(); i++)
                                {
                                        if(names.elementAt(i) != null)
                                        {
                                                // A name counts as a directory when it ends in "/"
                                                // or is exactly "..". commandAction uses the same
                                                // test when a row is chosen, so both sides must
                                                // agree on what a directory is.
                                                if(names.elementAt(i).toString().endsWith("/") ||
                                                        names.elementAt(i).toString().equals(".."))
                                                {
                                                        // With dir false, directory rows are skipped and
                                                        // every row is a file. The mark list relies on this,
                                                        // because importSelected turns each row into a track
                                                        // path.
                                                        if(dir)
                                                        {
                                                                // The parent entry gets no icon, other directories
                                                                // get the folder icon and files get the file icon.
                                                                if(names.elementAt(i).toString().equals(".."))
                                                                {
                                                                        list.append(
                                                                                names.elementAt(i).toString(), 
                                                                                null
                                                                        );
                                                                }
                                                                else
                                                                {
                                                                        list.append(
                                                                                names.elementAt(i).toString(), 
                                                                                PlayerCanvas.folderIcon
                                                                        );
                                                                }
                                                        }
                                                }
                                                else
                                                {
                                                        list.append(
                                                          names.elementAt(i).toString(), 
                                                          PlayerCanvas.fileIcon
                                                        );
                                                }
                                        }
                                }
                                // Replacing the implicit select command with selectCommand lets
                                // commandAction recognise a row choice by identity.
                                list.setSelectCommand(selectCommand);
                                
                                if(commands != null)
                                {
                                        // Stops at the first null element instead of skipping it,
                                        // so commands after a null are not added. showStringList
                                        // skips nulls and goes on.
                                        for(int i = 0; i < commands.length; i++)
                                        {
                                                if(commands[i] != null)
                                                {
                                                        list.addCommand(commands[i]);
                                                }
                                                else
                                                {
                                                        break;
                                                }
                                        }
                                }
                        }
                }
                else
                {
                        // No select command is set here. Choosing the placeholder row sends a
                        // command that matches no branch in commandAction, so nothing happens.
                        list.append(app.strings.get((byte) 100), null);
                }

                // add the default commands
                list.addCommand(backCommand);

                // finalise the menu
                list.setCommandListener(this);

                // display the menu
                display.setCurrent(list);
        }

        /**
         * Show input form with given title, text, max size and text constraints
         */
         private void showInputForm(String title, String text, int maxSize, int constraints)
         {
                
                // delete the current form instance if required
                if(nameForm != null)
                {
                        // The form and field are rebuilt on each call, so earlier input is
                        // discarded. commandAction later reads the entry from textField, which
                        // always points at the field of the latest form.
                        nameForm = null;
                }
                
                // delete the current field instance if required
                if(textField != null)
                {
                        textField = null;
                }
                
                // initialise the form
                nameForm = new Form(title);

                // initialise the field
                textField = new TextField(
                  "", 
                  text, 
                  maxSize, 
                  constraints
                );
                // The field has an empty label. maxSize caps its length in characters and
                // constraints limit what can be typed. For example, the backlight form passes 2
                // and NUMERIC, which allows at most "99".
                nameForm.append(textField);

                // add the submit command
                nameForm.addCommand(backCommand);
                // Back and submit are both handled by the current state in commandAction.
                // showInputForm does not change state, so the form answers to whatever state was
                // current when it was shown.
                nameForm.addCommand(submitCommand);
                nameForm.setCommandListener(this);

                // display the menu
                display.setCurrent(nameForm);
         }

	/**
	 * Shows the notice form if it is enabled.
	 */
	public final void start()
	{
                // When enabled, start() shows the notice and then stores MENU_SHOW_SCREEN
                // directly, so the notice's OK and skip both land in MENU_SHOW_SCREEN branches.
                // With retryEnabled false, nothing is shown and state is left as it was.
                if(retryEnabled) 
                {
                        showTrialNotice();
                        state = MENU_SHOW_SCREEN;
                }
	}
        
        /**
         * Shows an INFO alert with no image. Under MIDP, once the timeout ends the display returns
         * to the screen that was current before. Callers can therefore leave their list or form
         * and state in place behind it.
         */
        public final void showAlert(String title, String content)
        {
		// create the alert
                if(alert != null) 
                {
                        alert = null;
                }
                
		alert = new Alert(title, content, null, AlertType.INFO);
		// 3000 ms, that is three seconds on screen.
		alert.setTimeout(3000);
                
		// display
		display.setCurrent(alert);
        }
        
        /**
         * Builds a form rather than an Alert, so the user must answer with a command. Which
         * commands appear depends on the type, and the answer is handled under the current state
         * in commandAction.
         */
        private void showConfirm(String title, String content, AlertType type)
        {
                if(confirmForm != null)
                {
                        confirmForm = null;
                }

                // initialise the form
                confirmForm = new Form(title);
                confirmForm.append(content);
                                
                // Callers pass the AlertType constants themselves, so == picks the case.
                // CONFIRMATION adds OK and cancel, ALARM adds only back, and any other type, ERROR
                // included, gets OK alone.
                if(type == AlertType.CONFIRMATION)
                {
                        confirmForm.addCommand(okCommand);
                        confirmForm.addCommand(cancelCommand);
                }
                else if(type == AlertType.ALARM)
                {    
                        confirmForm.addCommand(backCommand);
                }
                else
                {
                        confirmForm.addCommand(okCommand);
                }

                confirmForm.setCommandListener(this);

                // display the menu
                display.setCurrent(confirmForm);
        } 
        
        /** 
         * Displays the notice form with an ok and a skip option.
         */
        private void showTrialNotice()
        {
                // Reuses confirmForm, so showing the notice replaces any pending confirmation
                // form. The notice itself does not set a state; start() does that right after.
                if(confirmForm != null)
                {
                        confirmForm = null;
                }

                // initialise the form
                confirmForm = new Form(app.strings.get((byte) 75));
                confirmForm.append(app.strings.get((byte) 76));
                confirmForm.addCommand(okCommand);
                confirmForm.addCommand(skipCommand);
                confirmForm.setCommandListener(this);

                // display the menu
                display.setCurrent(confirmForm);
        }
        
        /**
         * The form gets no commands and no listener, so the user cannot leave it. It ends when
         * code changes the screen, as finishProgress does through MENU_IN_PROGRESS.
         */
        private void showProgress(String title, String label, 
          boolean interactive, int maxValue, int value)
        {
                if(progressForm != null)
                {
                        progressForm = null;
                }
                
                if(progressGauge != null)
                {
                        progressGauge = null;
                }

                // initialise the form
                progressForm = new Form(title);

                // A non-interactive gauge starting at value out of maxValue. MENU_PLAYLIST_CUT
                // opens it at 0 of 10, and updateProgress rescales it later.
                progressGauge = new Gauge(label, interactive, maxValue, value);
                progressForm.append(progressGauge);

                display.setCurrent(progressForm);
        }
        
        /**
         * Shares the progressForm field with showProgress and showAbout, so only one of these
         * forms is held at a time. Its back command returns to the main menu through the
         * MENU_EXTENDED_INFO case.
         */
        private void showInfo(String title, String info)
        {
                if(progressForm != null)
                {
                        progressForm = null;
                }

                // initialise the form
                progressForm = new Form(title);
                progressForm.append(info);

                progressForm.addCommand(backCommand);
                progressForm.setCommandListener(this);

                // display the menu
                display.setCurrent(progressForm);
        }
        
        /**
         * Does nothing unless both a progress form and a gauge exist. Calls that arrive before
         * showProgress or after finishProgress are ignored.
         */
        public final void updateProgress(int maxValue, int current, String label)
        {
                if(progressForm == null || progressGauge == null)
                {
                        return;
                }
                
                // The maximum is set before the value because a Gauge clamps setValue to its
                // current maximum. Moving from 0 of 10 to 200 of 500 in the other order would
                // leave the value at 10.
                progressGauge.setMaxValue(maxValue);
                progressGauge.setValue(current);
                
                // A null label keeps the current one, so callers can update the numbers alone.
                if(label != null)
                {
                        progressGauge.setLabel(label);
                }
        }
        
        
        /**
         * Drops the form and gauge first, so a later updateProgress returns early. It then returns
         * to the canvas through MENU_IN_PROGRESS, which also releases the engine.
         */
        public final void finishProgress()
        {
                // delete the current form instance if required
                if(progressForm != null)
                {
                        progressForm = null;
                }
                
                // delete the current gauge instance if required
                if(progressGauge != null)
                {
                        progressGauge = null;
                }
                
                changeState(MENU_IN_PROGRESS);
        }

        /**
         * Displays a list of menu items using the given data.
         */
        public final void showStringList(String[] items, String title, 
                int type, Command[] commands)
        {
                // delete the current list instance if required
                if(list != null)
                {
                        list = null;
                }
                
                // initiliase the menu
                list = new List(title, type);

                // add all menu items
                if(items != null && items.length > 0)
                {
                        // Null entries are skipped, so row numbers match item indexes only when no
                        // entry is null. The playlist screens use the row index as the playlist
                        // index and depend on this.
                        for(int i = 0; i < items.length; i++)
                        {
                                if(items[i] != null)
                                {
                                        list.append(items[i], null);
                                }
                        }
                        // The select command and extra commands are added only when there are
                        // items. An empty or null array gives a list with back alone.
                        list.setSelectCommand(selectCommand);

                        // add all required commands
                        if(commands != null)
                        {
                                for(int i = 0; i < commands.length; i++)
                                {
                                        if(commands[i] != null)
                                        {
                                                list.addCommand(commands[i]);
                                        }
                                }
                        }
                }
                
                // add the default "back" command
                list.addCommand(backCommand);

                // finalise the menu
                list.setCommandListener(this);

                display.setCurrent(list);
        }

        /**
         * Displays information about the application.
         */
         private void showAbout()
         {
                // build the info model
                String content =
                  app.strings.get((byte) 95) + "\n" + 
                  GameMidlet.vendor + "\n\n" +
                  app.strings.get((byte) 96) + "\n" + 
                  GameMidlet.appName + "\n\n" +
                  app.strings.get((byte) 97) + "\n" +
                  GameMidlet.appVersion;
                
                // delete the current form instance if required
                if(progressForm != null)
                {
                        // The about text uses progressForm as its holder, so it replaces any info
                        // or progress form. Back from here goes to the main menu.
                        progressForm = null;
                }
                
                // initialise the form
                progressForm = new Form(app.strings.get((byte) 94));
                progressForm.append(content);

                // prepare the form
                progressForm.addCommand(backCommand);
                progressForm.setCommandListener(this);

                // display the form
                display.setCurrent(progressForm);
        }
         
        /**
         * Records the old state, stores the new one and builds that state's screen. Several cases
         * then overwrite state again: the canvas cases with MENU_HIDDEN, and failing actions with
         * previousState. Callers must not assume state equals newState afterwards.
         */
        private void changeState(byte newState)
        {
                previousState = state;
                state = newState;
                
                switch(newState)
                {
                        // The main menu rows come from app.buildMenu for the current screen state.
                        // The select handler matches them by their text.
                        case MENU_INITIAL:
                                // No extra commands are passed, so the main menu has select and
                                // back only, and back from it goes to MENU_CLOSE.
                                showStringList(
                                  app.buildMenu(PlayerCanvas.screenState),
                                  app.strings.get((byte) 14),
                                  Choice.IMPLICIT,
                                  null
                                );
                                return;

                        // Lists the mp3 entries and directories of FileStore.currentPath, wherever
                        // earlier browsing left it. optionCommand switches to the mark list of the
                        // same directory.
                        case MENU_DISPLAY_TRACKS:
                                // display the contents of the current path
                                commands = null;
                                commands = new Command[]{
                                        optionCommand
                                };
                                
                                showList(
                                  FileStore.listFiles(
                                    FileStore.currentPath,
                                    "mp3",
                                    true
                                  ),
                                  app.strings.get((byte) 1),
                                  Choice.IMPLICIT,
                                  commands,
                                  true
                                );
                                return;
                                
                        // Same directory as MENU_DISPLAY_TRACKS, but files only and multi-select.
                        // selectCommand is also passed in the array, so it is added as an ordinary
                        // command next to export.
                        case MENU_MARK_TRACKS:
                                commands = null;
                                commands = new Command[]{
                                        selectCommand,
                                        exportCommand
                                };
                                
                                showList(
                                  FileStore.listFiles(
                                    FileStore.currentPath,
                                    "mp3",
                                    false
                                  ),
                                  app.strings.get((byte) 2),
                                  Choice.MULTIPLE,
                                  commands,
                                  false
                                );
                                return;

                        // Rows are the playlist names in playlist order. Selecting a row removes
                        // that entry, and options moves to the mark list.
                        case MENU_DISPLAY_PLAYLIST:
                                commands = null;
                                commands = new Command[]{
                                        optionCommand
                                };
                                
                                showStringList(
                                        app.playlist.getNames(),
                                        app.strings.get((byte) 3),
                                        Choice.IMPLICIT,
                                        commands
                                );
                                return;
                                
                        // Multi-select copy of the playlist rows. Select removes the marked
                        // entries, and remove takes away as many entries as there are rows.
                        case MENU_MARK_PLAYLIST:
                                commands = null;
                                commands = new Command[]{
                                        selectCommand,
                                        removeCommand
                                };
                                
                                showStringList(
                                        app.playlist.getNames(),
                                        app.strings.get((byte) 4),
                                        Choice.MULTIPLE,
                                        commands
                                );
                                return;

                        // Five rows. The select handler matches them by text against strings 72,
                        // 6, 50, 71 and 80, so their order here affects only the display.
                        case MENU_PLAYLISTS:
                                items = null;
                                items = new String[]{
                                        app.strings.get((byte) 72),
                                        app.strings.get((byte) 6),
                                        app.strings.get((byte) 50),
                                        app.strings.get((byte) 71),
                                        app.strings.get((byte) 80)
                                };

                                showStringList(
                                        items,
                                        app.strings.get((byte) 5),
                                        Choice.IMPLICIT,
                                        null
                                );
                                return;

                        // Releases the engine before listing .m3u files and directories. The
                        // export list and the cut paths do the same before touching files.
                        case MENU_DISPLAY_IMPORT_PLAYLISTS:
                                app.engine.release();
                                
                                // display the contents of the current path
                                showList(
                                  FileStore.listFiles(
                                    FileStore.currentPath,
                                    "m3u",
                                    true
                                  ),
                                  app.strings.get((byte) 6),
                                  Choice.IMPLICIT,
                                  null,
                                  true
                                );
                                return;
                                
                        // Reached both from the playlists rows and from main-menu string 50. The
                        // title shows which keepTracks setting the next switch will use.
                        case MENU_DISPLAY_EXPORT_PLAYLISTS:
                                // build the title
                                String title;
                                
                                // Shows the label of the playlists row that set keepTracks, so the user
                                // sees which export behaviour is active.
                                if(keepTracks)
                                {
                                        title = app.strings.get((byte) 80);
                                }
                                else
                                {
                                        title = app.strings.get((byte) 50);
                                }
                                
                                // display the contents of the current path
                                commands = null;
                                // Submit on this list opens the name form for a new file. Picking
                                // a file row saves to that file instead.
                                commands = new Command[]{
                                  submitCommand
                                };
                                
                                app.engine.release();
                                
                                showList(
                                  FileStore.listFiles(
                                    FileStore.currentPath,
                                    "m3u",
                                    true
                                  ),
                                  title,
                                  Choice.IMPLICIT,
                                  commands,
                                  true
                                );
                                return;
                                
                        case MENU_NOOP:
                                return;

                        case MENU_DISPLAY_PLAY_MODES:
                                items = null;
                                items = new String[]{
                                        app.strings.get((byte) 26),
                                        app.strings.get((byte) 27),
                                        app.strings.get((byte) 28),
                                        app.strings.get((byte) 55)
                                 };
                                
                                showStringList(
                                        items,
                                        app.strings.get((byte) 8),
                                        Choice.IMPLICIT,
                                        null
                                );
                                return;

                        case MENU_DISPLAY_SKINS:
                                items = null;
                                items = new String[]{
                                        app.strings.get((byte) 77) + " 1",
                                        app.strings.get((byte) 77) + " 2",
                                        app.strings.get((byte) 78)
                                };
                                
                                showStringList(
                                        items,
                                        app.strings.get((byte) 9),
                                        Choice.IMPLICIT,
                                        null
                                );
                                return;

                        // Only the state changes: the main menu stays displayed, and back from it
                        // returns to MENU_INITIAL.
                        case MENU_NOTIFY_NO_TRACKS:
                                return;
                                
                        // These states share one exit. The per-state action runs first, then every
                        // cached widget is dropped and the canvas is shown.
                        case MENU_CLOSE:
                        case MENU_PLAY_TRACK:
                        case MENU_PAUSE_TRACK:
                        case MENU_STOP_TRACK:
                        case MENU_PLAY_NEXT:
                        case MENU_PLAY_PREV:
                        case MENU_RESUME_TRACK:
                        case MENU_MUTE:
                        case MENU_REORDER:
                        case MENU_TRACK_LIST_DISPLAY:
                        case MENU_SHOW_SCREEN:
                                // reset scrolling
                                app.resetScroll();
                                
                                // A failed start leaves the menu on screen. screenState is set to
                                // 103 and state is restored, and the return skips both the widget
                                // cleanup and the switch to the canvas.
                                if(newState == MENU_PLAY_TRACK)
                                {
                                        if(!app.playTrackAtIndex())
                                        {
                                                PlayerCanvas.screenState = 103;
                                                state = previousState;

                                                return;
                                        }
                                }
                                else if(newState == MENU_RESUME_TRACK)
                                {
                                        // Resume is called only from engine state PREFETCHED and
                                        // pause only from STARTED. In any other engine state the
                                        // engine call is skipped and screenState is set to 103
                                        // instead.
                                        if(app.engine.getState() == Player.PREFETCHED)
                                        {
                                                app.engine.resume();
                                        }
                                        else
                                        {
                                                PlayerCanvas.screenState = 103;
                                        }
                                }
                                else if(newState == MENU_STOP_TRACK)
                                {
                                        app.stopPlayback();
                                }
                                else if(newState == MENU_PLAY_NEXT)
                                {
                                        // When no next or previous track can be started, playback
                                        // is stopped instead, and the canvas still takes over.
                                        if(!app.playNextTrack())
                                        {
                                                app.stopPlayback(); 
                                        }
                                }
                                else if(newState == MENU_PLAY_PREV)
                                {
                                        if(!app.playPreviousTrack())
                                        {
                                                app.stopPlayback(); 
                                        }
                                }
                                else if(newState == MENU_PAUSE_TRACK)
                                {
                                        if(app.engine.getState() == Player.STARTED)
                                        {
                                                app.engine.pause();
                                        }
                                        else
                                        {
                                                PlayerCanvas.screenState = 103;
                                        }
                                }
                                else if(newState == MENU_MUTE)
                                {
                                        // The flag is toggled from the engine's current value, so
                                        // choosing mute twice in a row restores the original
                                        // setting.
                                        app.engine.setMuted(!app.engine.muted);

                                        // && binds tighter than ||, so this reads: (screenState
                                        // 101 and engine not STARTED) or (screenState 102 and
                                        // engine not PREFETCHED). Either mismatch resets screenState
                                        // to 103 after the mute toggle.
                                        if(PlayerCanvas.screenState == 101 &&
                                          app.engine.getState() != Player.STARTED ||
                                          PlayerCanvas.screenState == 102 &&
                                          app.engine.getState() != Player.PREFETCHED)
                                        {
                                                PlayerCanvas.screenState = 103;
                                        }
                                }
                                else if(newState == MENU_REORDER)
                                {
                                        if(app.playlist.size() > 0)
                                        {                                
                                                // The reorder mode is only raised when there is
                                                // something to reorder. An empty playlist just returns
                                                // to the canvas.
                                                app.reorderMode = true;
                                        }
                                }
                                else if(newState == MENU_TRACK_LIST_DISPLAY)
                                {
                                        // The track list opens at the current track. MENU_TRIM
                                        // later copies listIndex back into currentIndex while
                                        // listMode is on.
                                        app.listIndex = app.playlist.currentIndex;
                                        PlayerCanvas.listMode = true;
                                }
                                else if(newState == MENU_SHOW_SCREEN ||
                                        PlayerCanvas.screenState == 101 &&
                                          app.engine.getState() != Player.STARTED ||
                                        PlayerCanvas.screenState == 102 &&
                                          app.engine.getState() != Player.PREFETCHED)
                                {
                                        PlayerCanvas.screenState = 103;
                                }
                                
                                // delete the current list instance if required
                                if(list != null)
                                {
                                        // The rows are deleted before the reference is dropped.
                                        // This close path also clears the progress form below,
                                        // while the trim and in-progress exits only drop their
                                        // references.
                                        list.deleteAll();
                                        list = null;
                                }

                                // delete the current field instance if required
                                if(textField != null)
                                {
                                        textField = null;
                                }

                                // delete the current form instance if required
                                if(nameForm != null)
                                {
                                        nameForm = null;
                                }

                                // delete the current gauge instance if required
                                if(progressGauge != null)
                                {
                                        progressGauge = null;
                                }

                                // delete the current form instance if required
                                if(confirmForm != null)
                                {
                                        confirmForm = null;
                                }

                                // delete the current form instance if required
                                if(progressForm != null)
                                {
                                        progressForm.deleteAll();
                                        progressForm = null;
                                }

                                // Asks the VM to reclaim the dropped screens now. It is only a
                                // hint and may do nothing.
                                System.gc();
                                
                                display.setCurrent(app);
                                // Stored last, after setCurrent, overwriting newState. Commands
                                // that still arrive from a leftover screen then find MENU_HIDDEN
                                // and are ignored.
                                state = MENU_HIDDEN;

                                return;

                        case MENU_ENTER_PLAYLIST_NAME:
                                showInputForm(
                                  app.strings.get((byte) 31),
                                  "",
                                  50,
                                  TextField.ANY
                                );
                                return;

                        // While the track list is open, its highlighted row becomes the current
                        // track before playback starts.
                        case MENU_TRIM:
                                if(PlayerCanvas.listMode)
                                {
                                        app.playlist.currentIndex = app.listIndex;
                                }

                                if(app.playlist.size() > 0)
                                {
                                        app.resetScroll();

                                        // On failure an alert is shown over the menu and state
                                        // rolls back to previousState, so the menu is usable again
                                        // once the alert times out.
                                        if(!app.startSelectedTrack())
                                        {
                                                showAlert(
                                                        app.strings.get((byte) 62),
                                                        app.strings.get((byte) 103)
                                                );
                                                state = previousState;

                                                return;
                                        }

                                        // Set only when a track started. With an empty playlist,
                                        // screenState is left alone and the canvas simply takes
                                        // over.
                                        PlayerCanvas.screenState = 40;
                                }

                                display.setCurrent(app);

                                // delete the current list instance if required
                                if(list != null)
                                {
                                        list = null;
                                }

                                // delete the current field instance if required
                                if(textField != null)
                                {
                                        textField = null;
                                }

                                // delete the current form instance if required
                                if(nameForm != null)
                                {
                                        nameForm = null;
                                }

                                // delete the current gauge instance if required
                                if(progressGauge != null)
                                {
                                        progressGauge = null;
                                }

                                // delete the current form instance if required
                                if(confirmForm != null)
                                {
                                        confirmForm = null;
                                }

                                state = MENU_HIDDEN;
                                return;

                        case MENU_IN_PROGRESS:
                                PlayerCanvas.screenState = 103;
                                display.setCurrent(app);

                                // delete the current list instance if required
                                if(list != null)
                                {
                                        list = null;
                                }

                                // delete the current field instance if required
                                if(textField != null)
                                {
                                        textField = null;
                                }

                                // delete the current form instance if required
                                if(nameForm != null)
                                {
                                        nameForm = null;
                                }

                                // delete the current gauge instance if required
                                if(progressGauge != null)
                                {
                                        progressGauge = null;
                                }

                                // delete the current form instance if required
                                if(confirmForm != null)
                                {
                                        confirmForm = null;
                                }

                                // The engine is released only after the canvas is shown and the
                                // widgets are dropped. The previous progress form was already
                                // cleared by finishProgress before it called here.
                                app.engine.release();
                                state = MENU_HIDDEN;

                                return;

                        // Browses .mp3 files for the cut target. Submit asks for a new file name,
                        // while choosing a file row reuses that file's name.
                        case MENU_PLAYLIST_CUT_BEGIN:
                                // display the contents of the current path
                                commands = null;
                                commands = new Command[]{
                                        submitCommand
                                };
                                
                                showList(
                                  FileStore.listFiles(
                                    FileStore.currentPath,
                                    "mp3",
                                    true
                                  ),
                                  app.strings.get((byte) 29),
                                  Choice.IMPLICIT,
                                  commands,
                                  true
                                );
                                return;

                        case MENU_PLAYLIST_CUT_NAME:
                                showInputForm(
                                  app.strings.get((byte) 37),
                                  "",
                                  50,
                                  TextField.ANY
                                );
                                return;

                        // The gauge starts at 0 of 10, and updateProgress rescales it while the
                        // cut runs. The form has no commands, so the user waits for
                        // finishProgress.
                        case MENU_PLAYLIST_CUT:
                                showProgress(
                                  "Cutting in progress",
                                  "Start",
                                  false,
                                  10,
                                  0
                                );
                                return;
                        
                        // The info text goes into items only to be passed on. showInfo displays it
                        // with a back command that leads to the main menu.
                        case MENU_EXTENDED_INFO:
                                items = null;
                                items = new String[]{
                                        app.strings.getInfoText()
                                };
                                
                                showInfo(
                                        app.strings.get((byte) 43),
                                        items[0]
                                );
                                return;

                        // The answer is handled by the MENU_CONFIRM_CLEAR cases of OK and cancel.
                        // Back is not offered on a CONFIRMATION form.
                        case MENU_CONFIRM_CLEAR:
                                showConfirm(
                                        app.strings.get((byte) 71),
                                        app.strings.get((byte) 73),
                                        AlertType.CONFIRMATION
                                );
                                return;
        
                        // An empty command array adds nothing, so the image list carries only
                        // select and back, and back returns to the skin menu.
                        case MENU_JPG_SELECT:
                                // display the contents of the current path
                                commands = null;
                                commands = new Command[0];
                                
                                showList(
                                  FileStore.listFiles(
                                    FileStore.currentPath,
                                    "jpg",
                                    true
                                  ),
                                  app.strings.get((byte) 9),
                                  Choice.IMPLICIT,
                                  commands,
                                  true
                                );
                                return;
                                
                        // Two rows: string 83 removes the idle timeout, and string 84 asks for a
                        // number of seconds.
                        case MENU_BACKLIGHT:
                                items = null;
                                items = new String[]{
                                        app.strings.get((byte) 83),
                                        app.strings.get((byte) 84)
                                };
                                
                                showStringList(
                                        items,
                                        app.strings.get((byte) 81),
                                        Choice.IMPLICIT,
                                        null
                                );
                                return;

                        // Five rows, which the select handler maps by text to encodingIndex 0 to
                        // 4.
                        case MENU_TAG_ENCODING:
                                items = null;
                                items = new String[]{
                                        app.strings.get((byte) 87),
                                        app.strings.get((byte) 88),
                                        app.strings.get((byte) 89),
                                        app.strings.get((byte) 90),
                                        app.strings.get((byte) 91)
                                };
                                
                                showStringList(
                                        items,
                                        app.strings.get((byte) 86),
                                        Choice.IMPLICIT,
                                        null
                                );
                                return;

                        // break and return behave the same here, since this is the last case.
                        case MENU_ABOUT:
                                showAbout();
                                break;
                }
        }

        /**
         * Handles the commands of all menu screens.
         */
        public final void commandAction(Command c, Displayable d)
        {
                // Any exception thrown while a command is handled is swallowed by the outer catch,
                // for example a runtime error from a file or engine call. The screen shown at that
                // moment simply stays.
                try
                {
                        // The settings lock is taken and released at once, so this only tests that
                        // lock(true) succeeds. When it fails, every command shows the busy alert
                        // instead of acting.
                        if(!GameMidlet.settings.lock(true))
                        {
                                showAlert(
                                        app.strings.get((byte) 101),
                                        app.strings.get((byte) 102)
                                );
                                
                                return;
                        }
                        
                        // Released before any branch runs, so prepareStorage can take the lock
                        // again further down.
                        GameMidlet.settings.lock(false);

                        // back navigation
                        if(c == backCommand)
                        {
                                // determine the current menu state and act accordingly
                                switch(state)
                                {
                                        // Back from the main menu closes the menus and shows the
                                        // canvas.
                                        case MENU_INITIAL:
                                                changeState(MENU_CLOSE);
                                                return;

                                        case MENU_DISPLAY_TRACKS:
                                        case MENU_DISPLAY_PLAYLIST:
                                                changeState(MENU_INITIAL);
                                                return;

                                        case MENU_MARK_TRACKS:
                                                changeState(MENU_DISPLAY_TRACKS);
                                                return;

                                        case MENU_MARK_PLAYLIST:
                                                changeState(MENU_DISPLAY_PLAYLIST);
                                                return;

                                        case MENU_PLAYLISTS:
                                                changeState(MENU_INITIAL);
                                                return;

                                        case MENU_DISPLAY_IMPORT_PLAYLISTS:
                                        case MENU_DISPLAY_EXPORT_PLAYLISTS:
                                                // Back from either playlist file list returns to the
                                                // playlists menu, even when the list was opened from
                                                // a main-menu row.
                                                changeState(MENU_PLAYLISTS);
                                                return;

                                        case MENU_DISPLAY_PLAY_MODES:
                                        case MENU_DISPLAY_SKINS:
                                        case MENU_NOTIFY_NO_TRACKS:
                                                changeState(MENU_INITIAL);
                                                return;
                                                
                                        // Back from the name form reopens the export list for the
                                        // current directory, which releases the engine again.
                                        case MENU_ENTER_PLAYLIST_NAME:
                                                changeState(MENU_DISPLAY_EXPORT_PLAYLISTS);
                                                return;

                                        case MENU_PLAYLIST_CUT_BEGIN:
                                                // Back from the cut file list goes to the main menu.
                                                // Back from the cut name form returns to that file
                                                // list.
                                                changeState(MENU_INITIAL);
                                                return;
                                                
                                        case MENU_PLAYLIST_CUT_NAME:
                                                changeState(MENU_PLAYLIST_CUT_BEGIN);
                                                return;

                                        // Both break out of the switch, so the
                                        // changeState(MENU_INITIAL) after it runs.
                                        case MENU_EXTENDED_INFO:
                                        case MENU_ABOUT:
                                                break;

                                        case MENU_JPG_SELECT:
                                                // Back from the image browser reopens the skin menu,
                                                // not the main menu.
                                                changeState(MENU_DISPLAY_SKINS);
                                                return;

                                        case MENU_BACKLIGHT:
                                                changeState(MENU_INITIAL);
                                                return;

                                        // This case uses break, not return, so the
                                        // changeState(MENU_INITIAL) after the switch runs too. The
                                        // canvas is shown first, then the main menu replaces it,
                                        // and state ends as MENU_INITIAL.
                                        case MENU_TAG_ENCODING:
                                                changeState(MENU_CLOSE);
                                                break;

                                        // States without a back rule, MENU_HIDDEN included, ignore
                                        // the command.
                                        default:
                                                return;
                                }

                                changeState(MENU_INITIAL);
                        }

                        // select command
                        else if(c == selectCommand)
                        {
                                // get the displayed list
                                List fl = (List)d;

                                // determine the current menu state and act accordingly
                                switch(this.state)
                                {
                                        // Dispatches on the text of the chosen row. If two strings
                                        // were equal, the first matching branch would win.
                                        case MENU_INITIAL:

                                                // get the selected item
                                                String main = fl.getString(fl.getSelectedIndex());

                                                if(main.equals(app.strings.get((byte) 5)))
                                                {
                                                        changeState(MENU_PLAYLISTS);
                                                }
                                                else if(main.equals(app.strings.get((byte) 8)))
                                                {
                                                        changeState(MENU_DISPLAY_PLAY_MODES);
                                                }
                                                else if(main.equals(app.strings.get((byte) 86)))
                                                {
                                                        changeState(MENU_TAG_ENCODING);
                                                }
                                                else if(main.equals(app.strings.get((byte) 9)))
                                                {
                                                        changeState(MENU_DISPLAY_SKINS);
                                                }
                                                else if(main.equals(app.strings.get((byte) 10)))
                                                {
                                                        // String 10 leads to a state whose changeState case
                                                        // does nothing, so the main menu stays shown.
                                                        changeState(MENU_NOTIFY_NO_TRACKS);
                                                }
                                                else if(main.equals(app.strings.get((byte) 13)))
                                                {
                                                        // screenState 8 is assigned after changeState, so it
                                                        // replaces whatever value the close path set.
                                                        changeState(MENU_CLOSE);

                                                        // set screen state
                                                        PlayerCanvas.screenState = 8;
                                                }
                                                else if(main.equals(app.strings.get((byte) 12)))
                                                {
                                                        changeState(MENU_TRIM);
                                                }
                                                else if(main.equals(app.strings.get((byte) 43)))
                                                {
                                                        changeState(MENU_EXTENDED_INFO);
                                                }
                                                else if(main.equals(app.strings.get((byte) 94)))
                                                {
                                                        changeState(MENU_ABOUT);
                                                }
                                                else if(main.equals(app.strings.get((byte) 45)))
                                                {
                                                        changeState(MENU_PLAY_TRACK);
                                                }
                                                else if(main.equals(app.strings.get((byte) 53)))
                                                {
                                                        changeState(MENU_RESUME_TRACK);
                                                }
                                                else if(main.equals(app.strings.get((byte) 46)))
                                                {
                                                        changeState(MENU_PAUSE_TRACK);
                                                }
                                                else if(main.equals(app.strings.get((byte) 49)))
                                                {
                                                        changeState(MENU_STOP_TRACK);
                                                }
                                                else if(main.equals(app.strings.get((byte) 47)))
                                                {
                                                        changeState(MENU_PLAY_NEXT);
                                                }
                                                else if(main.equals(app.strings.get((byte) 48)))
                                                {
                                                        changeState(MENU_PLAY_PREV);
                                                }
                                                else if(main.equals(app.strings.get((byte) 1)))
                                                {
                                                        // Rows that browse storage need prepareStorage
                                                        // first. If the lock is busy, the alert is shown and
                                                        // nothing else changes.
                                                        if(!prepareStorage())
                                                        {
                                                                return;
                                                        }
                                                
                                                        changeState(MENU_DISPLAY_TRACKS);
                                                }
                                                else if(main.equals(app.strings.get((byte) 3)))
                                                {
                                                        if(!prepareStorage())
                                                        {
                                                                return;
                                                        }
                                                
                                                        changeState(MENU_DISPLAY_PLAYLIST);
                                                }
                                                else if(main.equals(app.strings.get((byte) 6)))
                                                {
                                                        if(!prepareStorage())
                                                        {
                                                                return;
                                                        }
                                                
                                                        changeState(MENU_DISPLAY_IMPORT_PLAYLISTS);
                                                }
                                                else if(main.equals(app.strings.get((byte) 50)))
                                                {
                                                        if(!prepareStorage())
                                                        {
                                                                return;
                                                        }
                                                
                                                        // keepTracks is not touched here. The export title
                                                        // and behaviour follow whatever the playlists menu
                                                        // last set, which is true at start.
                                                        changeState(MENU_DISPLAY_EXPORT_PLAYLISTS);
                                                }
                                                else if(main.equals(app.strings.get((byte) 52)))
                                                {
                                                        // Strings 52 and 56 both toggle mute, just as
                                                        // strings 12 and 51 both lead to MENU_TRIM.
                                                        changeState(MENU_MUTE);
                                                }
                                                else if(main.equals(app.strings.get((byte) 56)))
                                                {
                                                        changeState(MENU_MUTE);
                                                }
                                                else if(main.equals(app.strings.get((byte) 51)))
                                                {
                                                        changeState(MENU_TRIM);
                                                }
                                                else if(main.equals(app.strings.get((byte) 54)))
                                                {
                                                        changeState(MENU_REORDER);
                                                }
                                                else if(main.equals(app.strings.get((byte) 29)))
                                                {
                                                        if(!prepareStorage())
                                                        {
                                                                return;
                                                        }

                                                        changeState(MENU_PLAYLIST_CUT_BEGIN);
                                                }
                                                else if(main.equals(app.strings.get((byte) 81)))
                                                {
                                                        changeState(MENU_BACKLIGHT);
                                                }

                                                return;
                                                
                                        // Directory rows navigate in place, and file rows are
                                        // added to the playlist straight away.
                                        case MENU_DISPLAY_TRACKS:

                                                // get the selected item
                                                String fname = fl.getString(fl.getSelectedIndex());

                                                // if the user chose a directory then switch to that dir
                                                // and display its contents
                                                if(fname.endsWith("/") || fname.equals(".."))
                                                {
                                                        // The list is rebuilt directly rather than through
                                                        // changeState, so state stays MENU_DISPLAY_TRACKS
                                                        // and previousState is untouched.
                                                        FileStore.changeDirectory(fname);

                                                        // display the contents of the current path
                                                        commands = new Command[]{
                                                                optionCommand
                                                        };
                                                        showList(
                                                          FileStore.listFiles(
                                                            FileStore.currentPath,
                                                            "mp3",
                                                            true
                                                          ),
                                                          app.strings.get((byte) 1),
                                                          Choice.IMPLICIT,
                                                          commands,
                                                          true
                                                        );
                                                }

                                                // otherwise import the chosen file
                                                else
                                                {
                                                        // import the selected track in the list
                                                        int result;

                                                        // 3 counts as success and closes the menus. 0 and 1
                                                        // each get their own error text, and any other code
                                                        // gets a general one. Each error form has OK only,
                                                        // which in MENU_DISPLAY_TRACKS also closes the
                                                        // menus.
                                                        result = addSelectedTrack(fl,
                                                          fl.getSelectedIndex());

                                                        switch(result)
                                                        {
                                                                case 0:
                                                                        showConfirm(
                                                                                app.strings.get((byte) 62),
                                                                                app.strings.get((byte) 61),
                                                                                AlertType.ERROR
                                                                        );
                                                                        break;

                                                                case 1:
                                                                        showConfirm(
                                                                                app.strings.get((byte) 62),
                                                                                app.strings.get((byte) 57),
                                                                                AlertType.ERROR
                                                                        );
                                                                        break;

                                                                case 3:
                                                                        changeState(MENU_CLOSE);
                                                                        break;

                                                                default:
                                                                        showConfirm(
                                                                                app.strings.get((byte) 62),
                                                                                app.strings.get((byte) 60),
                                                                                AlertType.ERROR
                                                                        );
                                                        }
                                                }

                                                return;

                                        // The marks are not read here. Mode 0 and screenState 52
                                        // are set and the canvas is shown, while state and
                                        // this.list are kept intact, because importSelected reads
                                        // the marked rows from this.list.
                                        case MENU_MARK_TRACKS:
                                                this.mode = 0;
                                                PlayerCanvas.screenState = 52;
                                                display.setCurrent(app);
                                                return;

                                        // The row index is used directly as the playlist index.
                                        // The current position and list position then go back to
                                        // the first entry, since removing an entry shifts the ones
                                        // after it.
                                        case MENU_DISPLAY_PLAYLIST:
                                                app.playlist.removeAt(fl.getSelectedIndex());
                                                app.listIndex = 0;
                                                app.playlist.currentIndex = 0;
                                                changeState(MENU_CLOSE);
                                                return;

                                        // Collects the marked row numbers at the front of the
                                        // array and fills the rest with -1. With four rows and
                                        // rows 1 and 3 marked, the loop yields {1, 3, -1, -1}.
                                        // Writing -1 at i never overwrites a collected slot,
                                        // because j never exceeds i.
                                        case MENU_MARK_PLAYLIST:
                                                int[] selected = new int[fl.size()];
                        
                                                int j = 0;
                        
                                                for(int i = 0; i < fl.size(); ++i)
                                                {
                                                        selected[i] = -1;
                                
                                                        // add selected indices
                                                        if(fl.isSelected(i))
                                                        {
                                                                selected[j++] = i;
                                                        }
                                                }

                                                app.playlist.removeIndices(selected);
                                                changeState(MENU_CLOSE);
                                                return;

                                        case MENU_PLAYLISTS:
                                                String playlistsRow = fl.getString(fl.getSelectedIndex());

                                                if(playlistsRow.equals(app.strings.get((byte) 6)))
                                                {
                                                        if(!prepareStorage())
                                                        {
                                                                return;
                                                        }

                                                        changeState(MENU_DISPLAY_IMPORT_PLAYLISTS);
                                                }
                                                else if(playlistsRow.equals(app.strings.get((byte) 72)))
                                                {
                                                        changeState(MENU_TRACK_LIST_DISPLAY);
                                                }
                                                else if(playlistsRow.equals(app.strings.get((byte) 50)))
                                                {
                                                        // keepTracks is set before the storage check, so it
                                                        // is kept even if prepareStorage fails.
                                                        keepTracks = false;

                                                        if(!prepareStorage())
                                                        {
                                                                return;
                                                        }

                                                        changeState(MENU_DISPLAY_EXPORT_PLAYLISTS);
                                                }
                                                else if(playlistsRow.equals(app.strings.get((byte) 80)))
                                                {
                                                        keepTracks = true;

                                                        if(!prepareStorage())
                                                        {
                                                                return;
                                                        }

                                                        changeState(MENU_DISPLAY_EXPORT_PLAYLISTS);
                                                }
                                                else if(playlistsRow.equals(app.strings.get((byte) 71)) &&
                                                  prepareStorage())
                                                {
                                                        // The && means prepareStorage runs only for the
                                                        // clear row. If it fails, the busy alert shows and
                                                        // the method returns with no state change.
                                                        changeState(MENU_CONFIRM_CLEAR);
                                                }

                                                return;

                                        // Directory rows rebuild the list in place with no extra
                                        // commands. A file row hands over to importSelected in
                                        // mode 1, with the file's full path kept in selectedPath.
                                        case MENU_DISPLAY_IMPORT_PLAYLISTS:
                                                String importName = fl.getString(fl.getSelectedIndex());

                                                if(importName.endsWith("/") || importName.equals(".."))
                                                {
                                                        FileStore.changeDirectory(importName);

                                                        showList(
                                                          FileStore.listFiles(
                                                            FileStore.currentPath,
                                                            "m3u",
                                                            true
                                                          ),
                                                          app.strings.get((byte) 6),
                                                          Choice.IMPLICIT,
                                                          null,
                                                          true
                                                        );
                                                }

                                                // otherwise import the chosen playlist
                                                else
                                                {
                                                        this.mode = 1;
                                                        PlayerCanvas.screenState = 52;
                                                        selectedPath = FileStore.currentPath + importName;
                                                        display.setCurrent(app);
                                                }

                                                return;

                                        case MENU_DISPLAY_EXPORT_PLAYLISTS:
                                                String exportName = fl.getString(fl.getSelectedIndex());

                                                if(exportName.endsWith("/") || exportName.equals(".."))
                                                {
                                                        // build the title
                                                        String title;
                                                        
                                                        // The title is recomputed from keepTracks because
                                                        // the list is rebuilt here without going through
                                                        // changeState.
                                                        if(keepTracks)
                                                        {
                                                                title = app.strings.get((byte) 80);
                                                        }
                                                        else
                                                        {
                                                                title = app.strings.get((byte) 50);
                                                        }

                                                        FileStore.changeDirectory(exportName);
                                                        
                                                        // display the contents of the current path
                                                        commands = new Command[]{
                                                          submitCommand
                                                        };
                                                        
                                                        showList(
                                                          FileStore.listFiles(
                                                            FileStore.currentPath,
                                                            "m3u",
                                                            true
                                                          ),
                                                          title,
                                                          Choice.IMPLICIT,
                                                          commands,
                                                          true
                                                        );
                                                }

                                                // otherwise save to the chosen file
                                                else
                                                {
                                                        // When the chosen file exists, as a listed one
                                                        // normally does, savePlaylist shows the overwrite
                                                        // confirmation. Its OK then switches the playlist to
                                                        // that file.
                                                        savePlaylist(exportName, false);
                                                }

                                                return;

                                        case MENU_DISPLAY_PLAY_MODES:
                                                String playModeRow = fl.getString(fl.getSelectedIndex());

                                                if(playModeRow.equals(app.strings.get((byte) 26)))
                                                {
                                                        // The row order of the play mode menu maps to codes
                                                        // 0 to 3 in pendingState. Text that matches no row
                                                        // leaves the value unchanged but still closes the
                                                        // menu.
                                                        app.engine.pendingState = 0;
                                                }
                                                else if(playModeRow.equals(app.strings.get((byte) 27)))
                                                {
                                                        app.engine.pendingState = 1;
                                                }
                                                else if(playModeRow.equals(app.strings.get((byte) 28)))
                                                {
                                                        app.engine.pendingState = 2;
                                                }
                                                else if(playModeRow.equals(app.strings.get((byte) 55)))
                                                {
                                                        app.engine.pendingState = 3;
                                                }

                                                changeState(MENU_CLOSE);
                                                return;

                                        case MENU_DISPLAY_SKINS:
                                                // The row index, not its text, picks the skin.
                                                int selection = fl.getSelectedIndex();

                                                // Rows 0 and 1 are the built-in skins. Any other
                                                // row, meaning the third, opens the image browser.
                                                if(selection != 0 && selection != 1)
                                                {
                                                        if(!prepareStorage())
                                                        {
                                                                return;
                                                        }

                                                        changeState(MENU_JPG_SELECT);
                                                        return;
                                                }

                                                // Rows 0 and 1 give "default0" and "default1". The
                                                // current screenState is kept in nextScreenState
                                                // before 50 is set. Only the list reference is
                                                // dropped before state goes straight to MENU_HIDDEN.
                                                PlayerCanvas.skinName = "default" + selection;
                                                PlayerCanvas.nextScreenState = PlayerCanvas.screenState;
                                                PlayerCanvas.screenState = 50;
                                                display.setCurrent(app);
                                                list = null;
                                                state = MENU_HIDDEN;
                                                return;
                                        
                                        case MENU_PLAYLIST_CUT_BEGIN:
                                                // get the selected item
                                                String targetName = fl.getString(fl.getSelectedIndex());

                                                // if the user chose a directory then switch to that dir
                                                // and display its contents
                                                if(targetName.endsWith("/") || targetName.equals(".."))
                                                {
                                                        FileStore.changeDirectory(targetName);

                                                        // display the contents of the current path
                                                        commands = new Command[]{
                                                                submitCommand
                                                        };
                                                        showList(
                                                          FileStore.listFiles(
                                                            FileStore.currentPath,
                                                            "mp3",
                                                            true
                                                          ),
                                                          app.strings.get((byte) 29),
                                                          Choice.IMPLICIT,
                                                          commands,
                                                          true
                                                        );
                                                }

                                                // otherwise cut to the chosen file
                                                else
                                                {
                                                        // A chosen .mp3 keeps its name, so promptMp3Name
                                                        // finds it exists and asks before the cut overwrites
                                                        // it.
                                                        promptMp3Name(targetName);
                                                }

                                                return;

                                        case MENU_JPG_SELECT:
                                                // get the selected item
                                                String imageName = fl.getString(fl.getSelectedIndex());

                                                // if the user chose a directory then switch to that dir
                                                // and display its contents
                                                if(imageName.endsWith("/") || imageName.equals(".."))
                                                {
                                                        FileStore.changeDirectory(imageName);

                                                        // display the contents of the current path
                                                        showList(
                                                          FileStore.listFiles(
                                                            FileStore.currentPath,
                                                            "jpg",
                                                            true
                                                          ),
                                                          app.strings.get((byte) 9),
                                                          Choice.IMPLICIT,
                                                          null,
                                                          true
                                                        );
                                                }

                                                // otherwise use the chosen image
                                                else
                                                {
                                                        // The skin name becomes the full image path:
                                                        // FileStore.currentPath followed by the chosen row's
                                                        // text.
                                                        PlayerCanvas.skinName =
                                                          FileStore.currentPath + imageName;
                                                        PlayerCanvas.nextScreenState = PlayerCanvas.screenState;
                                                        PlayerCanvas.screenState = 50;
                                                        display.setCurrent(app);
                                                        // Same exit as the built-in skins, with the full
                                                        // image path as the skin name.
                                                        list = null;
                                                        state = MENU_HIDDEN;
                                                        return;
                                                }

                                                return;
                                                
                                        case MENU_BACKLIGHT:
                                                // get the selected item
                                                String backlightRow = fl.getString(fl.getSelectedIndex());
                                                
                                                if(backlightRow.equals(app.strings.get((byte) 83)))
                                                {
                                                        // disable idle timeout
                                                        app.idleTimeout = -1L;
                                                        app.enableLights();
                                                        changeState(MENU_CLOSE);
                                                }
                                                else if(backlightRow.equals(app.strings.get((byte) 84)))
                                                {
                                                        // The form is shown without changing state, so its
                                                        // submit arrives as MENU_BACKLIGHT. That is
                                                        // why that submit case reads textField.
                                                        showInputForm(app.strings.get((byte) 82),
                                                                "", 2, TextField.NUMERIC);
                                                }
                                                return;

                                        // A row that matches none of the strings leaves
                                        // encodingIndex as it was. The menu closes either way.
                                        case MENU_TAG_ENCODING:
                                                String encodingRow = fl.getString(fl.getSelectedIndex());

                                                if(encodingRow.equals(app.strings.get((byte) 87)))
                                                {
                                                        PlayerCanvas.encodingIndex = 0;
                                                }
                                                else if(encodingRow.equals(app.strings.get((byte) 88)))
                                                {
                                                        PlayerCanvas.encodingIndex = 1;
                                                }
                                                else if(encodingRow.equals(app.strings.get((byte) 89)))
                                                {
                                                        PlayerCanvas.encodingIndex = 2;
                                                }
                                                else if(encodingRow.equals(app.strings.get((byte) 90)))
                                                {
                                                        PlayerCanvas.encodingIndex = 3;
                                                }
                                                else if(encodingRow.equals(app.strings.get((byte) 91)))
                                                {
                                                        PlayerCanvas.encodingIndex = 4;
                                                }

                                                changeState(MENU_CLOSE);
                                                return;

                                        default:
                                                return;
                                }
                        }
                        
                        // options command
                        else if(c == optionCommand)
                        {
                                // determine the current menu state and act accordingly
                                switch(state)
                                {
                                        // break here has the same effect as return, since nothing
                                        // follows the switch in this branch.
                                        case MENU_DISPLAY_TRACKS:
                                                changeState(MENU_MARK_TRACKS);
                                                break;

                                        case MENU_DISPLAY_PLAYLIST:
                                                changeState(MENU_MARK_PLAYLIST);
                                                return;

                                        default:
                                                return;
                                }
                        }

                        // export command
                        else if(c == exportCommand)
                        {
                                // determine the current menu state and act accordingly
                                switch(this.state)
                                {
                                        // Mode 2 makes importSelected add every listed file,
                                        // whatever is marked. As with select, state and this.list
                                        // stay in place for it to read.
                                        case MENU_MARK_TRACKS:
                                                this.mode = 2;
                                                PlayerCanvas.screenState = 52;
                                                display.setCurrent(app);
                                                return;

                                        default:
                                                return;
                                }
                        }

                        // remove command
                        else if(c == removeCommand)
                        {
                                // get the displayed list
                                List fl = (List)d;

                                // determine the current menu state and act accordingly
                                switch(this.state)
                                {
                                        // Calls removeAt(0) once per row of the displayed list,
                                        // whatever is marked. The playlist is trimmed from the
                                        // front by that many entries, which empties it when the
                                        // rows match the entries one to one.
                                        case MENU_MARK_PLAYLIST:
                                                for(int i = 0; i < fl.size(); ++i)
                                                {
                                                        app.playlist.removeAt(0);
                                                }
                                                
                                                changeState(MENU_CLOSE);
                                                return;
                                                
                                        default:
                                                return;
                                }
                        }

                        // submit command
                        else if(c == submitCommand)
                        {
                                // determine the current menu state and act accordingly
                                switch(this.state)
                                {
                                        // Submit on the export list opens the name form for a new
                                        // playlist file.
                                        case MENU_DISPLAY_EXPORT_PLAYLISTS:
                                                changeState(MENU_ENTER_PLAYLIST_NAME);
                                                break;

                                        case MENU_ENTER_PLAYLIST_NAME:
                                                if(textField != null)
                                                {
                                                        // trim() drops surrounding spaces, so a name made
                                                        // only of spaces counts as empty. The field is then
                                                        // cleared and an alert shows over the form, which
                                                        // stays open for another try.
                                                        String name = textField.getString().trim();
                                                        
                                                        // catch empty names
                                                        if(!name.equals(""))
                                                        {
                                                                // export the playlist
                                                                savePlaylist(name, false);
                                                                return;
                                                        }

                                                        textField.setString("");
                                                                
                                                        // display the error message
                                                        showAlert(
                                                          app.strings.get((byte) 62),
                                                          app.strings.get((byte) 85)
                                                        );
                                                }
                                                else
                                                {
                                                        changeState(MENU_CLOSE);
                                                }

                                                return;

                                        case MENU_PLAYLIST_CUT_BEGIN:
                                                // prompt for the name of the new file
                                                changeState(MENU_PLAYLIST_CUT_NAME);
                                                return;

                                        // A non-empty name goes to promptMp3Name, which adds .mp3
                                        // if needed and asks before overwriting an existing file.
                                        case MENU_PLAYLIST_CUT_NAME:
                                                if(textField != null)
                                                {
                                                        String cutName = textField.getString().trim();
                                                        
                                                        // catch empty names
                                                        if(cutName.equals(""))
                                                        {
                                                                textField.setString("");
                                                                
                                                                // display the error message
                                                                showAlert(
                                                                  app.strings.get((byte) 62),
                                                                  app.strings.get((byte) 85)
                                                                );
                                                                return;
                                                        }

                                                        // cut to the named file
                                                        promptMp3Name(cutName);
                                                }
                                                else
                                                {
                                                        // Without a field, the cut flow ends through
                                                        // MENU_IN_PROGRESS, which returns to the canvas and
                                                        // releases the engine.
                                                        changeState(MENU_IN_PROGRESS);
                                                }

                                                return;
                                                
                                        case MENU_BACKLIGHT:
                                                if(textField != null)
                                                {
                                                        String idle = textField.getString().trim();
                                                        
                                                        try
                                                        {
                                                                // Accepts whole seconds from 1 to 10 and stores them
                                                                // as milliseconds, so 7 becomes 7000. Out-of-range
                                                                // numbers such as 0 or 99, and an empty field, which
                                                                // makes parseLong throw, all clear the field and
                                                                // show the alert.
                                                                long secs = Long.parseLong(idle);
                                                                
                                                                if(secs >= 1L && secs <= 10L) {
                                                                        app.idleTimeout = secs * 1000L;
                                                                        app.enableLights();
                                                                        changeState(MENU_CLOSE);
                                                                } else {
                                                                        textField.setString("");
                                                                        showAlert(
                                                                          app.strings.get((byte) 62),
                                                                          app.strings.get((byte) 85)
                                                                        );
                                                                }
                                                        }
                                                        catch(Exception ex)
                                                        {
                                                                textField.setString("");
                                                                showAlert(
                                                                  app.strings.get((byte) 62),
                                                                  app.strings.get((byte) 85)
                                                                );
                                                        }
                                                }
                                                else
                                                {
                                                        // Without a text field the backlight menu is shown again.
                                                        changeState(MENU_BACKLIGHT);
                                                }

                                                return;

                                        default:
                                                return;
                                }
                        }
                        
                        // ok command
                        else if(c == okCommand)
                        {
                                // determine the current menu state and act accordingly
                                switch(this.state)
                                {
                                        // OK on the error form from a track add closes the menus.
                                        case MENU_DISPLAY_TRACKS:
                                        case MENU_MARK_TRACKS:
                                                changeState(MENU_CLOSE);
                                                break;

                                        // These states are still current when savePlaylist shows
                                        // the overwrite confirmation, so OK here means overwrite.
                                        // The full path is rebuilt from FileStore.currentPath and
                                        // fileName, and neither may change between the prompt and
                                        // this answer.
                                        case MENU_DISPLAY_EXPORT_PLAYLISTS:
                                        case MENU_ENTER_PLAYLIST_NAME:
                                                if(!exportPlaylist(FileStore.currentPath + fileName, false))
                                                {
                                                        showConfirm(
                                                          app.strings.get((byte) 62),
                                                          app.strings.get((byte) 59),
                                                          AlertType.ERROR
                                                        );
                                                        // Set directly after the error form, so that form's
                                                        // OK closes the menus through MENU_ERROR_INDICATOR.
                                                        state = MENU_ERROR_INDICATOR;
                                                }
                                                else
                                                {
                                                        changeState(MENU_CLOSE);
                                                }

                                                break;

                                        case MENU_ERROR_INDICATOR:
                                                changeState(MENU_CLOSE);
                                                break;

                                        // OK on promptMp3Name's overwrite confirmation starts the
                                        // cut into the existing file.
                                        case MENU_PLAYLIST_CUT_BEGIN:
                                        case MENU_PLAYLIST_CUT_NAME:
                                                startCutting(FileStore.currentPath + fileName);
                                                return;

                                        // OK in MENU_RELEASE ends through MENU_IN_PROGRESS, which
                                        // releases the engine after showing the canvas.
                                        case MENU_RELEASE:
                                                changeState(MENU_IN_PROGRESS);
                                                break;

                                        // The file behind a non-default key is deleted before the
                                        // entries are cleared. The playlist then falls back to the
                                        // "default" key, which this class never writes or deletes.
                                        case MENU_CONFIRM_CLEAR:
                                                if(!app.playlist.key.equals("default")) {
                                                        FileStore.delete(app.playlist.key);
                                                }
                                                
                                                app.playlist.clear();
                                                app.playlist.key = "default";
                                                app.playlist.name = "Default playlist";
                                                
                                                changeState(MENU_CLOSE);
                                                break;

                                        // OK on the notice keeps it enabled for the next start()
                                        // call. Skip, handled below, turns it off.
                                        case MENU_SHOW_SCREEN:
                                                retryEnabled = true;
                                                changeState(MENU_SHOW_SCREEN);
                                                break;

                                        case MENU_SECURITY_ERROR:
                                                app.midlet.destroyApp(true);
                                                break;

                                        default:
                                                return;
                                }
                        }

                        // cancel command
                        else if(c == cancelCommand)
                        {
                                // determine the current menu state and act accordingly
                                switch(this.state)
                                {
                                        // Cancel on the overwrite confirmation reopens the export
                                        // list rather than the name form.
                                        case MENU_DISPLAY_EXPORT_PLAYLISTS:
                                        case MENU_ENTER_PLAYLIST_NAME:
                                                changeState(MENU_DISPLAY_EXPORT_PLAYLISTS);
                                                break;
                                                
                                        // Cancel on the cut overwrite confirmation reopens the cut
                                        // file list.
                                        case MENU_PLAYLIST_CUT_BEGIN:
                                        case MENU_PLAYLIST_CUT_NAME:
                                                changeState(MENU_PLAYLIST_CUT_BEGIN);
                                                break;
                                                
                                        case MENU_CONFIRM_CLEAR:
                                                // Cancel on the clear confirmation returns to the
                                                // playlists menu.
                                                changeState(MENU_PLAYLISTS);
                                                return;

                                        default:
                                                return;
                                }
                        }
                        
                        else if(c == skipCommand)
                        {
                                // Checked by identity alone, so it is handled in any state,
                                // MENU_HIDDEN included.
                                retryEnabled = false;
                                changeState(MENU_SHOW_SCREEN);
                        }
                }
                catch(Exception ex)
                {
                        // command errors are ignored
                }
        }

        /**
         * Prompts the user for mp3 name.
         */
        private void promptMp3Name(String fname)
        {
                // prompt the user for the name
                int pos = fname.lastIndexOf('.');

                // Adds .mp3 unless the text after the last dot is exactly ".mp3". "intro" becomes
                // "intro.mp3", "intro.wav" becomes "intro.wav.mp3", "intro.mp3" stays, and
                // "intro.MP3" becomes "intro.MP3.mp3". The result stays in fileName for the
                // overwrite OK.
                if(pos != -1)
                {
                        String ext = fname.substring(pos, fname.length());

                        if(ext.equals(".mp3"))
                        {
                                fileName = fname;
                        }
                        else
                        {
                                // process the extension
                                fileName = fname + ".mp3";
                        }
                }
                else
                {
                        // process the extension
                        fileName = fname + ".mp3";
                }

                // Releases the engine before the target file is checked.
                app.engine.release();

                // If the file exists, the confirmation is shown without a state change. Its OK and
                // cancel are then handled under MENU_PLAYLIST_CUT_BEGIN or MENU_PLAYLIST_CUT_NAME.
                if(FileStore.exists(FileStore.currentPath + fileName))
                {
                        showConfirm(
                                app.strings.get((byte) 35),
                                app.strings.get((byte) 36),
                                AlertType.CONFIRMATION
                        );
                }

                // start cutting
                else
                {
                        startCutting(FileStore.currentPath + fileName);
                }
        }

        /**
         * The progress form is shown before startCut, so updateProgress has a gauge to move during
         * the cut. The cut covers app.selectionStart to app.selectionEnd of the current track and
         * writes to the given path.
         */
        private void startCutting(String name)
        {
                app.engine.release();

                changeState(MENU_PLAYLIST_CUT);

                // cut the current track into the named file
                app.engine.startCut(
                  app.currentTrack.path,
                  name,
                  app.selectionStart,
                  app.selectionEnd,
                  false
                );
        }

        /**
         * Normalises the name to end in .m3u, matching case exactly. "mix" becomes "mix.m3u",
         * "mix.m3u" stays, and "mix.M3U" becomes "mix.M3U.m3u". The result is kept in fileName
         * because the overwrite OK rebuilds the path from it.
         */
        private void savePlaylist(String fname, boolean append)
        {
                // prompt the user for the name
                int pos = fname.lastIndexOf('.');

                if(pos != -1)
                {
                        String ext = fname.substring(pos, fname.length());

                        if(ext.equals(".m3u"))
                        {
                                fileName = fname;
                        }
                        else
                        {
                                // process the extension
                                fileName = fname + ".m3u";
                        }
                }
                else
                {
                        // process the extension
                        fileName = fname + ".m3u";
                }

                // An existing file is never replaced without asking. The confirmation leaves state
                // as it is, so OK goes through the export states' OK case.
                if(FileStore.exists(FileStore.currentPath + fileName))
                {
                        showConfirm(
                          app.strings.get((byte) 35),
                          app.strings.get((byte) 36),
                          AlertType.CONFIRMATION
                        );
                }

                // export the playlist
                else
                {
                        // append is false on every call from this class, so exportPlaylist
                        // switches the playlist to the new file rather than writing lines.
                        if(!exportPlaylist(FileStore.currentPath + fileName, append))
                        {
                                showConfirm(
                                  app.strings.get((byte) 62),
                                  app.strings.get((byte) 59),
                                  AlertType.ERROR
                                );
                                // The error form has OK only, and this state makes that OK close
                                // the menus.
                                state = MENU_ERROR_INDICATOR;

                                return;
                        }
                        else
                        {
                                changeState(MENU_CLOSE);
                        }
                }
        }

        /**
         * Writes the current playlist to a file, or switches the current
         * playlist to the given file.
         */
        public final boolean exportPlaylist(String fname, boolean append)
        {
                // createFile runs first in both modes, and if it fails nothing is written and the
                // playlist is not switched. append true writes the whole playlist into the file.
                // append false saves the old playlist, then makes fname the current key.
                OutputStream fo = null;
                try
                {
                        // create the file
                        if(!FileStore.createFile(fname, false, true))
                        {
                                return false;
                        }
                        
                        // check export mode
                        if(append)
                        {
                                DataOutputStream os = null;
                                // A null stream returns false, and the created file is left as it
                                // is.
                                fo = FileStore.openOutputStream(fname);
                                
                                if(fo != null)
                                {
                                        // writeChars stores each char as two bytes, high byte
                                        // first, matching readChar in importPlaylist. The
                                        // "#EXTM3U\n" header alone takes 16 bytes.
                                        os = new DataOutputStream(fo);
                                }
                                else
                                {
                                        return false;
                                }

                                // write the info line
                                os.writeChars("#EXTM3U\n");
                                os.flush();

                                // write the contents
                                for(int i = 0; i < app.playlist.size(); ++i)
                                {
                                        // get the track
                                        Track t = app.playlist.get(i);

                                        // calculate track duration (in seconds)
                                        long s = t.duration / 1000000L;

                                        // print extinfo line: the title as the track info
                                        // shows it, on one line
                                        os.writeChars(
                                                "#EXTINF:" +
                                                s + "," +
                                                PlayerCanvas.decodeTrackFields(t)[0].replace('\n', ' ') + "\n"
                                        );

                                        // print path
                                        os.writeChars(t.location + "\n");
                                        // Each track writes two lines, flushed per track. The
                                        // #EXTINF line holds whole seconds of the microsecond
                                        // duration, so 245,300,000 becomes 245. The title has its
                                        // newlines turned into spaces so it stays on one line for
                                        // importPlaylist. The location line follows.
                                        os.flush();
                                }

                                // close the output stream
                                os.close();
                                // A throw inside the loop leads to the catch, which closes the
                                // file, and a false result.
                                fo.close();
                                
                                // success
                                return true;
                        }
                        
                        // change playlist
                        else
                        {
                                // save the previous playlist first
                                if(!app.playlist.key.equals("default"))
                                {
                                        // The old playlist is written to its own file with append
                                        // true before the key changes. Its result is not checked,
                                        // so a failed save does not stop the switch.
                                        exportPlaylist(app.playlist.key, true);
                                }
                                
                                // drop the current tracks if they are not kept
                                if(!keepTracks)
                                {
                                        // With keepTracks true the current tracks are kept and move
                                        // under the new key. With keepTracks false the new key
                                        // starts empty.
                                        app.playlist.clear();
                                }

                                // update the current key and name
                                app.playlist.key = fname;
                                // The key keeps the full path, while the name is the bare file
                                // name without its extension. Within this class, the lines of the
                                // new file are written only when a later switch or import saves
                                // this key with append true.
                                app.playlist.name = stripExtension(fname);
                                
                                // change successful
                                return true;
                        }
                }
                catch(Exception ex)
                {
                        // export failed
                        try
                        {
                                // Any exception closes the stream if one was opened and ends in
                                // false.
                                if(fo != null)
                                        fo.close();
                        }
                        catch(Exception ex2)
                        {
                        }
                }
                
                // status code failure
                return false;
        }
        
        /**
         * Imports an M3U playlist
         */
        public final boolean importPlaylist(String fname)
        {
                // Reads the layout exportPlaylist writes: two-byte chars, a "#EXTM3U" first line,
                // then pairs of an #EXTINF line and a path line. Reaching end of file is the
                // normal way out and returns true.
                InputStream fi = null;
                DataInputStream i = null;
                
                try
                {
                        // open the playlist file
                        if((fi = FileStore.openInputStream(fname)) != null)
                        {
                                // set the current playlist mode
                                app.playlist.key = fname;
                                // Key and name switch to fname as soon as the file opens, before
                                // any line is checked. A later false therefore leaves the playlist
                                // under this key with whatever tracks were added so far.
                                app.playlist.name = stripExtension(fname);
                        }
                        else
                        {
                                return false;
                        }

                        // read file contents
                        i = new DataInputStream(fi);

                        // clean global playlist
                        app.playlist.clear();

                        // read the playlist header
                        // 1000 max line length
                        char[] chars = new char[1000];
                        // processed records whether a newline ended the line. header and infoline
                        // track where the parser stands in the header, info and path sequence.
                        boolean processed = false;
                        boolean header = false;
                        boolean infoline = false;

                        while(true)
                        {
                                // read chars from current line
                                int ptr = 0;
                                processed = false;

                                // At most 1000 chars per line, counting the newline. A 999-char
                                // line fits, with its '\n' read into slot 999. A 1000-char line
                                // leaves the loop without a newline, and the import returns false.
                                for(ptr = 0; ptr < 1000; ++ptr)
                                {
                                        // readChar throws EOFException at end of file, even inside
                                        // a line. A last line without '\n' is therefore dropped,
                                        // and the import still succeeds.
                                        chars[ptr] = i.readChar();

                                        // break if current end of line reached
                                        if(chars[ptr] == '\n')
                                        {
                                                processed = true;
                                                break;
                                        }
                                }

                                // check if a line has been extracted, if not
                                // then we've failed to import the playlist
                                if(processed == false)
                                {
                                        // read failure
                                        return false;
                                }

                                // convert line to a string
                                String line = new String(chars, 0, ptr);

                                // check if we've already parsed the playlist
                                // header
                                if(header == false)
                                {
                                        // ensure #EXTM3U header is present
                                        if(line.equals("#EXTM3U") == false)
                                        {
                                                // The header must match exactly, so a first line
                                                // with trailing spaces or a carriage return fails
                                                // the import.
                                                return false;
                                        }
                                        
                                        // moving on to next line
                                        header = true;
                                        continue;
                                }

                                // # EXTINF or path?
                                if(!infoline)
                                {
                                        // Lines in the info position must start with #EXTINF.
                                        // Their duration and title are not used, because addTrack
                                        // reads both through the engine.
                                        if(!(line.length() >= 7 && 
                                          line.substring(0, 7).equals("#EXTINF")))
                                        {
                                                return false;
                                        }

                                        // ignore info line
                                        infoline = true;
                                        continue;
                                }
                                
                                // read the track path
                                addTrack(line);

                                // check if we need to pause importing
                                if(app.isSuspended())
                                {
                                        // addTrack's result is not checked, so a path that cannot
                                        // be added is skipped and the next pair is read.
                                        // Suspension stops the import with false, keeping the
                                        // tracks read so far.
                                        return false;
                                }

                                // unset infoline flag
                                infoline = false;
                        }
                }
                catch(EOFException ex)
                {
                        // close the input stream
                        try
                        {
                                // End of file counts as success: both streams are closed and true
                                // is returned. The finally block then closes fi once more.
                                i.close();
                                fi.close();
                                
                                // return success
                                return true;
                        }
                        catch(Exception ex2)
                        {
                                return false;
                        }
                }
                catch(Exception ex)
                {
                        // import failed
                }
                finally
                {
                        // every way out closes the file
                        try
                        {
                                // Runs on every exit, including the returns inside the try and the
                                // catches.
                                if(fi != null)
                                        fi.close();
                        }
                        catch(Exception ex)
                        {
                        }
                }
                
                // Reached after any other exception, such as an I/O error part way through the
                // file.
                return false;
        }
        
        /**
         * Strips extensions from the specified file name. If no extension is
         * available, then the same file name is returned.
         */
        public static String stripExtension(String fname)
        {
                String str = null;
                
                // null in gives null out.
                if(fname == null)
                {
                        return str;
                }
                
                // find the extension
                str = FileStore.getFileName(fname);
                // Only the last dot counts. "a.b.m3u" gives "a.b", a name without a dot is
                // returned as FileStore.getFileName gave it, and ".m3u" gives an empty string.
                int pos = str.lastIndexOf('.');
                
                // no extension found, return the transformed name
                if(pos == -1)
                {
                        return str;
                }

                // return the name without its extension
                return str.substring(0, pos);
         }
         
         /**
          * Adds the track at the given path to the playlist
          */
         public final int addTrack(String fname)
         {
                // check if the specified track is valid
                if(fname == null)
                {
                        // Returns 2 for a null path or unreadable tags, and otherwise whatever
                        // app.playlist.add returns. The callers in this class count 3 as success.
                        return 2;
                }

                Track track = new Track();

                // store the track path
                track.path = fname;

                // read basic file data
                byte[][] tags = null;
                
                // readTags gives an array of byte arrays: entry 0 is the duration, entries 1 to 8
                // the tags and entry 9 the encoding. The code indexes up to 9, so it needs at
                // least ten entries.
                if((tags = app.engine.readTags(track.path, false)) == null)
                {
                        return 2;
                }

                // check if a duration was read
                if(tags[0] != null)
                {
                        // calculate and store the track length
                        long us = 0;

                        // process the microseconds
                        for(int j = 0; j < 8; ++j)
                        {
                                // Entry 0 is read as a big-endian long from at least eight bytes.
                                // Each byte is ORed in, and the total shifts by 8 after every byte
                                // but the last. Masking with 0xff keeps a byte such as 0x80 from
                                // sign-extending. Bytes 00 00 00 00 00 0F 42 40 give 1,000,000
                                // microseconds, one second.
                                us |= tags[0][j] & 0xff;

                                // make room for next byte
                                if(j == 7)
                                {
                                        break;
                                }

                                us <<= 8;
                        }

                        track.duration = us;
                }
                else
                {
                        track.duration = 0;
                }

                // store the track data
                for(int i = 0; i < 8; ++i)
                {
                        // Entries 1 to 8 become tags 0 to 7, nulls included. The byte arrays are
                        // shared with the readTags result, not copied.
                        track.tags[i] = tags[1 + i];
                }

                // store the encoding, or -1 if none was read
                if(tags[9] != null)
                {
                        // Only the first byte of entry 9 is kept as the encoding.
                        track.encoding = tags[9][0];
                }
                else
                {
                        track.encoding = -1;
                }

                // The track is fully built before it is handed to the playlist, whose return value
                // becomes this method's result.
                return app.playlist.add(track);
         }
         
        private int addSelectedTrack(List fl, int selection)
        {
                // The path is FileStore.currentPath plus the row text. It is right only while the
                // list still shows the current directory, which holds because changing directory
                // rebuilds the list.
                return addTrack(FileStore.currentPath + fl.getString(selection));
        }

         /** 
          * Prepares the storage.
          * @return true if storage is available
          */
         private boolean prepareStorage()
         {
                // Takes the settings lock around FileStore.restoreAllFilenames and releases it before
                // returning. On failure the storage is left untouched and the user gets the busy
                // alert.
                if(GameMidlet.settings.lock(true))
                {
                        FileStore.restoreAllFilenames();
                        // Set on every successful call, before the caller switches to the storage
                        // screen.
                        PlayerCanvas.screenState = 103;
                        GameMidlet.settings.lock(false);

                        return true;
                }

                showAlert(
                        app.strings.get((byte) 101),
                        app.strings.get((byte) 102)
                );

                return false;
         }

         /** 
          * Imports the chosen files
          */
         public final void importSelected()
         {
                // Acts on the mode set by the select, import and export handlers. Mode 0 adds the
                // marked rows of this.list, mode 1 loads selectedPath as the new playlist, and
                // mode 2 adds every row. Any other mode, including the initial -1, returns without
                // doing anything.
                if(mode == 0)
                {
                        // mark success
                        boolean success = true;

                        // add all marked MP3 files to the playlist
                        List fl = this.list;

                        for(int i = 0; i < fl.size(); ++i)
                        {
                                // A row fails when it is marked and addTrack does not return 3.
                                // Failures do not stop the loop unless the app is suspended.
                                if(fl.isSelected(i) &&
                                  addSelectedTrack(fl, i) != 3)
                                {
                                        // error
                                        success = false;

                                        if(app.isSuspended())
                                        {
                                                break;
                                        }
                                }
                                
                                // Asks the VM to collect after each row, marked or not, to free
                                // per-track data before the next add.
                                System.gc();
                        }

                        // check status
                        if(success == false)
                        {
                                // display error description
                                showConfirm(
                                        app.strings.get((byte) 62),
                                        app.strings.get((byte) 99),
                                        AlertType.ERROR
                                );
                                return;
                        }
                        else
                        {
                                // On success the menus close. On failure the error form, which has
                                // only OK, is shown instead, and that OK is handled by whatever
                                // state is current.
                                changeState(MENU_CLOSE);
                                return;
                        }
                }
                else if(mode == 1)
                {
                        // save previous playlist
                        if(!app.playlist.key.equals("default")) {
                                // The current playlist is saved to its own file before
                                // importPlaylist replaces it. The import's result is not checked,
                                // and the menus close either way.
                                exportPlaylist(app.playlist.key, true);
                        }
                        
                        importPlaylist(selectedPath);
                }
                else if(mode == 2)
                {
                        // mark success
                        boolean success = true;

                        // add all listed MP3 files to the playlist
                        List fl = this.list;

                        for(int i = 0; i < fl.size(); ++i)
                        {
                                // Mode 2 ignores marks and adds each row of the list, with the
                                // same failure and suspension rules as mode 0.
                                if(addSelectedTrack(fl, i) != 3)
                                {
                                        // error
                                        success = false;

                                        if(app.isSuspended())
                                        {
                                                break;
                                        }
                                }
                                
                                System.gc();
                        }

                        // check status
                        if(success == false)
                        {
                                // display error description
                                showConfirm(
                                        app.strings.get((byte) 62),
                                        app.strings.get((byte) 99),
                                        AlertType.ERROR
                                );
                                return;
                        }
                }
                else
                {
                        return;
                }
                
                // return to the main screen
                changeState(MENU_CLOSE);
         }
         
         /**
          * Shows an error form with OK only, after setting the state that makes that OK call
          * destroyApp(true). Unlike start(), the state is set before the form appears.
          */
         public final void showErrorState()
         {
                state = MENU_SECURITY_ERROR;
                
                showConfirm(
                        app.strings.get((byte) 75),
                        app.strings.get((byte) 105),
                        AlertType.ERROR
                );
         }
}
