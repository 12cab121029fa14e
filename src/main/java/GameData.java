/*
 * Supplies every picture, place name and line of scene text the canvas shows. Images are read from
 * PNG files under /res/, either one file per name or a numbered run of files per array. Scene text
 * comes from lines(), which picks an array by scene id and by GameCanvas's static quest, day, dice
 * and stat fields at the moment of the call. getEventTexts() and getEventTypes() each call it on
 * their own and split every line into its text and its speaker's event type, index for index.
 */
import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * Pictures, place names, scene dialog and ending texts. The dialog of a scene is chosen from
 * GameCanvas's static fields, the same ones its rules read. Each line starts with one letter for
 * its speaker (see SPEAKERS); a line starting with "_" after it is a two-option prompt.
 */
public class GameData {

    /** N narrator, T thug, H the hero's dialog icon, J Jinlian, K a shopkeeper, M a master. */
    private static final String SPEAKERS = "NTHJKM";
    /** Event types for SPEAKERS: 100 and 50 draw labels, 10 the dialog icon, others index getEventImages(). */
    private static final int[] SPEAKER_TYPES = {100, 50, 10, 0, 1, 2};
    /**
     * Indexed by -sceneId - 1, so scene -1 gets the first name and -5 the fifth, the martial
     * hall's. The thugs' scene -12 gets the last name. A scene id of 0, or one below -12, falls
     * outside the array.
     */
    private static final String[] LOCATION_NAMES = {
        "家", "赌坊", "首饰铺", "龙凤楼", "武馆", "客栈", "药铺", "书院", "后山", "码头", "货郎", "街角"
    };

    public static Image getCursorImage() {
        return load("cursor");
    }

    public static Image getFrameImage() {
        return load("frame");
    }

    public static Image getTitleImage() {
        return load("title");
    }

    public static Image getMenuImage() {
        return load("menu");
    }

    /** The ending screen's picture. */
    public static Image getEndingImage() {
        return load("ending");
    }

    public static Image[] getTileImages() {
        return load("tile", 3);
    }

    public static Image[] getObjectImages() {
        return load("object", 2);
    }

    public static Image[] getOverImages() {
        return load("over", 1);
    }

    public static Image[] getPlayerImages() {
        return load("player", 8);
    }

    public static Image getShadowImage() {
        return load("shadow");
    }

    public static Image[] getAnimImages() {
        return load("anim", 2);
    }

    /** Speakers 0 Jinlian, 1 a shopkeeper, 2 a master. */
    public static Image[] getEventImages() {
        return load("event", 3);
    }

    public static Image getDialogIcon() {
        return load("dialog");
    }

    public static Image getTopPanel(int sceneId) {
        return load("top");
    }

    public static Image getSideImage(int sceneId) {
        return load("side");
    }

    public static Image getBottomPanel() {
        return load("bottom");
    }

    public static Image getSpecialImage() {
        return load("special");
    }

    public static String getLocationName(int sceneId) {
        return LOCATION_NAMES[-sceneId - 1];
    }

    public static String[] getEventTexts(int sceneId) {
        String[] lines = lines(sceneId);
        String[] texts = new String[lines.length];
        for (int idx = 0; idx < lines.length; ++idx) {
            // Only the speaker letter is dropped, so a prompt line keeps its leading '_' and its
            // two options stay joined by '_'.
            texts[idx] = lines[idx].substring(1);
        }
        return texts;
    }

    public static int[] getEventTypes(int sceneId) {
        String[] lines = lines(sceneId);
        int[] types = new int[lines.length];
        for (int idx = 0; idx < lines.length; ++idx) {
            // Every line must start with a SPEAKERS letter, because indexOf gives -1 for any other
            // and the lookup then throws. A line starting with K finds K at index 4, so its type
            // is 1, the second of getEventImages(). A prompt line starting with H gets 10, the
            // dialog icon.
            types[idx] = SPEAKER_TYPES[SPEAKERS.indexOf(lines[idx].charAt(0))];
        }
        return types;
    }

    /** The ending screen's lines: 2 the win, 3 the month is over, else stamina ran out. */
    public static String[] getEndingLines() {
        if (GameCanvas.phase == 2) {
            return new String[]{"恭喜恭喜！", "你为金莲赎了身，", "八抬大轿娶她", "过了门，", "有情人终成眷属。"};
        }
        if (GameCanvas.phase == 3) {
            return new String[]{"一个月过去了，", "金莲被王员外", "纳为小妾。", "你终究晚了一步，", "只能空自叹息。"};
        }
        return new String[]{"你体力耗尽，", "一病不起。", "金莲等不到你，", "被王员外", "纳为小妾。"};
    }

    /**
     * Builds a new array on every call from the current statics. The texts and types of one scene
     * therefore line up only while those statics stay the same between the two calls. Within a
     * case, the first condition that holds wins.
     */
    private static String[] lines(int sceneId) {
        switch (sceneId) {
            case -1:
                if (GameCanvas.phase == 3) {
                    return new String[]{"N转眼一个月过去了。", "N王员外的花轿抬进了龙凤楼，", "N金莲哭着上了轿。", "H金莲……"};
                }
                return new String[]{"H_歇息一晚_查看物品", "N家里冷冷清清的。"};
            case -2:
                if (GameCanvas.diceStage == 1) {
                    // While diceStage is 1 the scene has four lines instead of two, ending with
                    // the result built from the current dice. Totals of 10 and up read big, and 9
                    // or less small: 3 + 4 + 3 = 10 is big, while 2 + 3 + 4 = 9 is small. The big
                    // guess is option 0 of its prompt.
                    int total = GameCanvas.dice1 + GameCanvas.dice2 + GameCanvas.dice3;
                    return new String[]{"H_押二百文_离开", "K庄家摇起了骰盅……", "H_押大_押小",
                        new StringBuffer().append("K开出").append(GameCanvas.dice1).append("、").append(GameCanvas.dice2).append("、")
                            .append(GameCanvas.dice3).append("点，").append(total > 9 ? "大！" : "小！").toString()};
                }
                return new String[]{"H_押二百文_离开", "K客官走好，常来玩啊。"};
            case -3:
                // && binds tighter than ||. The sale prompt shows when quest2State is 2 and at
                // least one item 8 is held, or whenever quest2State is 3. It is checked before the
                // day 21 to 28 notice, so it wins on those days.
                if (GameCanvas.quest2State == 2 && GameCanvas.itemStats[8][1] > 0 || GameCanvas.quest2State == 3) {
                    return new String[]{"H_卖夜明珠_留着", "K多谢客官照顾！"};
                }
                if (GameCanvas.day >= 21 && GameCanvas.day <= 28 && GameCanvas.quest2State <= 1) {
                    return new String[]{"H_买东西_离开", "K有位客官想高价收一颗夜明珠，", "K客官若得了，请拿来小店。"};
                }
                return new String[]{"H_买东西_离开", "K多谢客官照顾！"};
            case -4:
                // The order sets precedence. Phase 0 always gets the opening scene. After that,
                // favor 100 with money 10000 gets the ransom prompt even on days 7, 14, 21 or 28,
                // which would otherwise get the weekly gift prompt.
                if (GameCanvas.phase == 0) {
                    return new String[]{"N你来到龙凤楼找金莲。", "J官人，你可来了！", "J王员外要纳我为妾，", "J一个月后就来抬人。",
                        "H莫怕，一个月内我定凑足赎身钱，娶你过门！", "J官人……", "J随我到屋里去吧～～～"};
                }
                if (GameCanvas.favor >= 100 && GameCanvas.money >= 10000) {
                    return new String[]{"J官人，钱凑够了么？", "H_为她赎身_再等等", "N金莲含情脉脉地望着你。"};
                }
                if (GameCanvas.day % 7 == 0) {
                    return new String[]{"J官人，一周没见了。", "H_送她礼物_陪她聊天", "N金莲含情脉脉地望着你。"};
                }
                return new String[]{"K鸨母：客官进来坐坐？", "H_进去坐坐_离开", "N金莲含情脉脉地望着你。"};
            case -5:
                if (GameCanvas.day > 28 && GameCanvas.quest6State == 0) {
                    // After day 28, while quest6State is 0, the hall holds a contest with no
                    // prompt line. Martial picks the last line: 90 or more wins, 50 to 89 earns a
                    // prize and less loses, so martial 70 gets the middle line.
                    return new String[]{"M武馆今日比武，", "M你也上台试试！", "N你与群雄过招……",
                        GameCanvas.martial >= 90 ? "M你技压群雄，得了头名！" : GameCanvas.martial >= 50 ? "M你胜了几场，得了赏钱。" : "M你败下阵来，再练练吧。"};
                }
                return new String[]{"H_习武百文_做杂工", "M好好干！"};
            case -6:
                if (GameCanvas.day >= 14 && GameCanvas.day <= 21 && GameCanvas.quest3State <= 1) {
                    return new String[]{"N客栈里有恶汉闹事，", "N掌柜被打得直叫唤。", "H_上前制止_不管闲事", "K这世道不太平啊。"};
                }
                return new String[]{"H_吃饭歇脚_离开", "K客官慢走。"};
            case -7:
                if (GameCanvas.day >= 14 && GameCanvas.day <= 21 && GameCanvas.quest4State == 0) {
                    return new String[]{"K书院先生病了，", "K托我配了一副药。", "K烦你把药送去书院。"};
                }
                if (GameCanvas.quest4State == 3) {
                    return new String[]{"K先生的病好了？", "K这一百文是谢礼。", "H_买药_离开", "K多保重身体。"};
                }
                return new String[]{"H_买药_离开", "K多保重身体。"};
            case -8:
                // The quest4State checks run in the order 1, 4, then 2 within days 22 to 28, and
                // only then the poetry contest after day 28. The contest grades literary with the
                // same 90 and 50 thresholds as the martial one.
                if (GameCanvas.quest4State == 1) {
                    return new String[]{"M药送来了？多谢！", "M这一百文拿去。"};
                }
                if (GameCanvas.quest4State == 4) {
                    return new String[]{"M你为人厚道，", "M这一千两拿去，", "M早日赎回金莲吧。"};
                }
                if (GameCanvas.quest4State == 2 && GameCanvas.day > 21 && GameCanvas.day <= 28) {
                    return new String[]{"M吃了药，病好多了。", "M烦你去药铺道声谢。"};
                }
                if (GameCanvas.day > 28 && GameCanvas.quest7State == 0) {
                    return new String[]{"M书院今日考诗文，", "N你提笔作了一首……",
                        GameCanvas.literary >= 90 ? "M好诗！头名赏钱归你。" : GameCanvas.literary >= 50 ? "M尚可，赏你些钱。" : "M差得远，回去多读书。"};
                }
                return new String[]{"H_读书百文_抄书", "M学无止境。"};
            case -9:
                return new String[]{"H_四处看看_挖宝", "N你在山里转了一圈。"};
            case -10:
                return new String[]{"H_扛包做工_离开", "K工头：明天再来。"};
            case -11:
                return new String[]{"H_看看货_离开", "N货郎挑着担子走了。"};
            // Every other id, -12 included, is the thugs' scene. quest1State chooses its lines: 1
            // and 2 have their own, and any other value gets the first meeting.
            default:
                if (GameCanvas.quest1State == 1) {
                    return new String[]{"T兄弟，来得正好！", "T帮哥几个跑个腿？", "H_帮忙跑腿_教训他们", "N街上又安静下来。"};
                }
                if (GameCanvas.quest1State == 2) {
                    return new String[]{"T大哥饶命！", "T这点孝敬您收下。", "H_收下_不要", "N混混们点头哈腰地走了。"};
                }
                return new String[]{"T小子，面生啊！", "T想跟哥几个混吗？", "H_入伙_不理他们", "N混混们大笑着走了。"};
        }
    }

    private static Image load(String name) {
        // For "player0" the path is /res/player0.png. Nothing is cached here, so each getter call
        // reads the file again.
        String path = new StringBuffer().append("/res/").append(name).append(".png").toString();
        try {
            return Image.createImage(path);
        } catch (IOException ex) {
            // A missing or unreadable file stops the caller with an unchecked exception whose
            // message is the path.
            throw new RuntimeException(path);
        }
    }

    private static Image[] load(String name, int count) {
        Image[] images = new Image[count];
        for (int idx = 0; idx < count; ++idx) {
            // Numbering starts at 0, so load("player", 8) reads player0 to player7 in order, and a
            // MapData layer value of 2 picks tile1.
            images[idx] = load(new StringBuffer().append(name).append(idx).toString());
        }
        return images;
    }
}
