/**
 * The program's text in English (0), Simplified Chinese (1) and Traditional Chinese (2). get
 * returns the text of an id in the language chosen at construction.
 */
public final class Localization
{
    /**
     * Used unchanged by every lookup as the column of texts and the index into infoTexts. Only 0,
     * 1 and 2 have entries, so any other value, including a negative byte, makes get and
     * getInfoText throw ArrayIndexOutOfBoundsException.
     */
    private byte language;

    /**
     * The value is stored without a range check, so a bad language shows up only at the first
     * lookup, not here.
     */
    public Localization(byte language)
    {
        this.language = language;
    }

    /**
     * Picks the row for id, then the entry for the stored language. For example, id 5 with
     * language 1 gives "播放列表", and id 21 with language 0 gives "Back". The rows run from 0 to 105,
     * so an id above 105 or a negative id throws ArrayIndexOutOfBoundsException.
     */
    public String get(byte id)
    {
        // Rows such as 0, 7, 16 to 20 and 58 are null, so asking for one of those ids throws
        // NullPointerException instead of returning null. Callers must pass only ids that have
        // text.
        return texts[id][language];
    }

    /**
     * Returns the stored byte widened to int, the same index that get and getInfoText use.
     */
    public int getLanguage()
    {
        return language;
    }

    /**
     * The help text comes from infoTexts, not texts, so it has no id. Its sections are separated
     * by '\n' and can be shown as separate lines.
     */
    public String getInfoText()
    {
        return infoTexts[language];
    }

    /**
     * Indexed by id, then by language; ids that nothing shows have no text.
     */
    private static final String texts[][] = {
        /* 0 */ null,
        /* 1 */ { "Add tracks", "添加歌曲", "添加歌曲" },
        /* 2 */ { "Mark tracks to add", "选择要添加的歌曲", "選擇要添加的歌曲" },
        /* 3 */ { "Remove track", "删除歌曲", "刪除歌曲" },
        /* 4 */ { "Mark tracks to remove", "选择要删除的歌曲", "選擇要刪除的歌曲" },
        /* 5 */ { "Playlists", "播放列表", "播放清單" },
        /* 6 */ { "Open playlist", "打开播放列表", "打開播放清單" },
        /* 7 */ null,
        /* 8 */ { "Play mode", "播放模式", "播放模式" },
        /* 9 */ { "Skin", "皮肤", "皮膚" },
        /* 10 */ { "No tracks", "没有歌曲", "沒有歌曲" },
        /* 11 */ null,
        /* 12 */ { "Ringtone trim", "铃声剪切", "鈴聲剪切" },
        /* 13 */ { "Exit", "退出", "退出" },
        /* 14 */ { "Menu", "菜单", "選單" },
        /* 15 */ { "Options", "选项", "選項" },
        /* 16 */ null, null, null, null, null,
        /* 21 */ { "Back", "返回", "返回" },
        /* 22 */ { "Select", "选择", "選擇" },
        /* 23 */ null,
        /* 24 */ { "Add all", "全部添加", "全部添加" },
        /* 25 */ { "Remove all", "全部删除", "全部刪除" },
        /* 26 */ { "Play once", "顺序播放", "順序播放" },
        /* 27 */ { "Repeat all", "全部循环", "全部循環" },
        /* 28 */ { "Shuffle", "随机播放", "隨機播放" },
        /* 29 */ { "Save", "保存", "保存" },
        /* 30 */ null,
        /* 31 */ { "Playlist name", "播放列表名称", "播放清單名稱" },
        /* 32 */ null,
        /* 33 */ { "OK", "确定", "確定" },
        /* 34 */ { "Cancel", "取消", "取消" },
        /* 35 */ { "File exists", "文件已存在", "檔案已存在" },
        /* 36 */ { "Overwrite it?", "是否覆盖？", "是否覆蓋？" },
        /* 37 */ { "Ringtone name", "铃声名称", "鈴聲名稱" },
        /* 38 */ null, null, null, null,
        /* 42 */ null,
        /* 43 */ { "Help", "帮助", "幫助" },
        /* 44 */ { "Menu", "菜单", "選單" },
        /* 45 */ { "Play", "播放", "播放" },
        /* 46 */ { "Pause", "暂停", "暫停" },
        /* 47 */ { "Next", "下一首", "下一首" },
        /* 48 */ { "Previous", "上一首", "上一首" },
        /* 49 */ { "Stop", "停止", "停止" },
        /* 50 */ { "New playlist", "新建播放列表", "新建播放清單" },
        /* 51 */ { "Trim", "剪切", "剪切" },
        /* 52 */ { "Mute", "静音", "靜音" },
        /* 53 */ { "Resume", "继续", "繼續" },
        /* 54 */ { "Reorder tracks", "调整顺序", "調整順序" },
        /* 55 */ { "Shuffle and repeat", "随机循环", "隨機循環" },
        /* 56 */ { "Unmute", "取消静音", "取消靜音" },
        /* 57 */ { "The track is already in the playlist", "歌曲已在播放列表中", "歌曲已在播放清單中" },
        /* 58 */ null,
        /* 59 */ { "Could not write the file", "无法写入文件", "無法寫入檔案" },
        /* 60 */ { "Could not read the file", "无法读取文件", "無法讀取檔案" },
        /* 61 */ { "The playlist is full", "播放列表已满", "播放清單已滿" },
        /* 62 */ { "Error", "错误", "錯誤" },
        /* 63 */ { "Title", "标题", "標題" },
        /* 64 */ { "Artist", "艺术家", "藝術家" },
        /* 65 */ { "Album", "专辑", "專輯" },
        /* 66 */ { "Year", "年份", "年份" },
        /* 67 */ { "Comment", "注释", "註釋" },
        /* 68 */ { "Composer", "作曲", "作曲" },
        /* 69 */ { "Original artist", "原唱", "原唱" },
        /* 70 */ { "Genre", "流派", "流派" },
        /* 71 */ { "Clear playlist", "清空播放列表", "清空播放清單" },
        /* 72 */ { "Show track list", "显示歌曲列表", "顯示歌曲清單" },
        /* 73 */ { "Remove every track from the playlist?", "删除播放列表中的所有歌曲？", "刪除播放清單中的所有歌曲？" },
        /* 74 */ { "Cannot play the track", "无法播放歌曲", "無法播放歌曲" },
        /* 75 */ { "Notice", "提示", "提示" },
        /* 76 */ { "This program plays the MP3 files on the phone in playlists, and cuts a part of a track into a new MP3 file, for example a ringtone. To play a file it may rename the file and its folders for a while; their names come back when the program ends.",
                   "本程序可以按播放列表播放手机中的MP3文件，并可以把歌曲的一段剪切成新的MP3文件，例如铃声。播放时可能暂时重命名文件及其文件夹，程序退出时会恢复原来的名称。",
                   "本程式可以按播放清單播放手機中的MP3檔案，並可以把歌曲的一段剪切成新的MP3檔案，例如鈴聲。播放時可能暫時重新命名檔案及其資料夾，程式退出時會恢復原來的名稱。" },
        /* 77 */ { "Skin", "皮肤", "皮膚" },
        /* 78 */ { "Image from storage", "存储卡中的图片", "記憶卡中的圖片" },
        /* 79 */ { "Cannot load the skin", "无法加载皮肤", "無法載入皮膚" },
        /* 80 */ { "Save playlist as", "播放列表另存为", "播放清單另存為" },
        /* 81 */ { "Backlight", "背光", "背光" },
        /* 82 */ { "Seconds (1-10)", "秒 (1-10)", "秒 (1-10)" },
        /* 83 */ { "Always on", "常亮", "常亮" },
        /* 84 */ { "Turn off after a time", "定时关闭", "定時關閉" },
        /* 85 */ { "Invalid input", "输入无效", "輸入無效" },
        /* 86 */ { "Tag encoding", "标签编码", "標籤編碼" },
        /* 87 */ { "UTF-8", "UTF-8", "UTF-8" },
        /* 88 */ { "Chinese (GBK)", "简体中文 (GBK)", "簡體中文 (GBK)" },
        /* 89 */ { "UTF-16LE", "UTF-16LE", "UTF-16LE" },
        /* 90 */ { "UTF-16BE", "UTF-16BE", "UTF-16BE" },
        /* 91 */ { "Automatic", "自动", "自動" },
        /* 92 */ { "The image is too large", "图片太大", "圖片太大" },
        /* 93 */ { "Loading...", "正在加载...", "正在載入..." },
        /* 94 */ { "About", "关于", "關於" },
        /* 95 */ { "Vendor", "开发商", "開發商" },
        /* 96 */ { "Name", "名称", "名稱" },
        /* 97 */ { "Version", "版本", "版本" },
        /* 98 */ { "Skip", "跳过", "跳過" },
        /* 99 */ { "Some files could not be added", "部分文件无法添加", "部分檔案無法添加" },
        /* 100 */ { "No files", "没有文件", "沒有檔案" },
        /* 101 */ { "Busy", "忙", "忙" },
        /* 102 */ { "Wait until the current operation ends", "请等待当前操作结束", "請等待目前操作結束" },
        /* 103 */ { "Cannot open the track", "无法打开歌曲", "無法打開歌曲" },
        /* 104 */ { "Importing...", "正在导入...", "正在匯入..." },
        /* 105 */ { "The storage cannot be read. The program stops.", "无法读取存储卡，程序将退出。", "無法讀取記憶卡，程式將退出。" }
    };

    /**
     * Holds one help text for each language, in the same order as the columns of texts. Adding a
     * language means adding an entry here and a column to every non-null row of texts, or lookups
     * in that language will throw.
     */
    private static final String infoTexts[] = {
        "Menu (left soft key): the player's commands. Exit (right soft key) saves the playlist and the settings.\n"
            + "Up/Down: choose a button. Fire: use it; hold Fire on the seek buttons to seek. Left/Right: volume.\n"
            + "Track list: Up/Down choose a track, Fire plays it.\n"
            + "Trim: Fire plays from the cursor. While paused, Left/Right set the start and the end of the selection; "
            + "while stopped they move the cursor. Up/Down stop. Menu > Save writes the selection to a new MP3 file.",
        "菜单（左软键）：播放器的各项命令。退出（右软键）会保存播放列表和设置。\n"
            + "上/下：选择按钮。确认键：执行；在快进/快退按钮上按住确认键可连续快进/快退。左/右：音量。\n"
            + "歌曲列表：上/下选择歌曲，确认键播放。\n"
            + "剪切：确认键从光标处播放。暂停时左/右设置选区的开始和结束；停止时移动光标。上/下停止。菜单 > 保存把选区写入新的MP3文件。",
        "選單（左軟鍵）：播放器的各項命令。退出（右軟鍵）會保存播放清單和設定。\n"
            + "上/下：選擇按鈕。確認鍵：執行；在快進/快退按鈕上按住確認鍵可連續快進/快退。左/右：音量。\n"
            + "歌曲清單：上/下選擇歌曲，確認鍵播放。\n"
            + "剪切：確認鍵從游標處播放。暫停時左/右設定選區的開始和結束；停止時移動游標。上/下停止。選單 > 保存把選區寫入新的MP3檔案。"
    };

    /**
     * The ID3v1 genres 0 to 126.
     */
    public static final String genres[] = {
        "Blues", "Classic Rock", "Country", "Dance", "Disco", "Funk", "Grunge", "Hip-Hop", "Jazz", "Metal",
        "New Age", "Oldies", "Other", "Pop", "R&B", "Rap", "Reggae", "Rock", "Techno", "Industrial",
        "Alternative", "Ska", "Death Metal", "Pranks", "Soundtrack", "Euro-Techno", "Ambient", "Trip-Hop", "Vocal", "Jazz+Funk",
        "Fusion", "Trance", "Classical", "Instrumental", "Acid", "House", "Game", "Sound Clip", "Gospel", "Noise",
        "Alternative Rock", "Bass", "Soul", "Punk", "Space", "Meditative", "Instrumental Pop", "Instrumental Rock", "Ethnic", "Gothic",
        "Darkwave", "Techno-Industrial", "Electronic", "Pop-Folk", "Eurodance", "Dream", "Southern Rock", "Comedy", "Cult", "Gangsta",
        "Top 40", "Christian Rap", "Pop/Funk", "Jungle", "Native American", "Cabaret", "New Wave", "Psychedelic", "Rave", "Showtunes",
        "Trailer", "Lo-Fi", "Tribal", "Acid Punk", "Acid Jazz", "Polka", "Retro", "Musical", "Rock & Roll", "Hard Rock",
        "Folk", "Folk-Rock", "National Folk", "Swing", "Fast Fusion", "Bebop", "Latin", "Revival", "Celtic", "Bluegrass",
        "Avantgarde", "Gothic Rock", "Progressive Rock", "Psychedelic Rock", "Symphonic Rock", "Slow Rock", "Big Band", "Chorus", "Easy Listening", "Acoustic",
        "Humour", "Speech", "Chanson", "Opera", "Chamber Music", "Sonata", "Symphony", "Booty Bass", "Primus", "Porn Groove",
        "Satire", "Slow Jam", "Club", "Tango", "Samba", "Folklore", "Ballad", "Power Ballad", "Rhythmic Soul", "Freestyle",
        "Duet", "Punk Rock", "Drum Solo", "A Cappella", "Euro-House", "Dance Hall", "Goa"
    };
}
