import java.util.Random;

import javax.microedition.rms.RecordStore;

/**
 * Shared game state and services: the sound switch, the animation frame, the score, the string
 * table, the random source and the record stores.
 */
public class Resources {
    public static boolean soundOn = true;
    // cycles 0 to 3, advanced by the animation thread
    public static int frame = 0;
    public static int score = 0;
    // ids of the menu labels, in menu order
    public static int[] labelIds = {0, 1, 4, 5, 2, 6};
    // ids of the unit names: square, triple, pair, single
    public static int[] unitNameIds = {10, 11, 12, 13};
    private static String[] texts = {
        "新的战役",
        "返回战场",
        "关于",
        "排行榜",
        "游戏设置",
        "帮助信息",
        "退出游戏",
        "",
        "方向键或数字键2、4、6、8控制移动，确认键或数字键5：确认或开火，数字键7：旋转",
        "示例公司 portal.example 客服电话：000-00000000 客服邮箱：support@company.example",
        "航空母舰",
        "战列舰",
        "驱逐舰",
        "潜艇",
        "",
        "",
        "",
        "音乐",
        "载入中...",
        "保存",
        "返回",
        "请输入名字:",
        "选择",
        "删",
        "",
        "开",
        "关"
    };
    private static Random generator = new Random();

    public static String text(int id) {
        return texts[id];
    }

    // non-negative, so callers can take % n of it
    public static int random() {
        return generator.nextInt() >>> 1;
    }

    /**
     * Each named record store holds one record. Loading returns it, or null when there is none;
     * saving replaces it.
     */
    public static byte[] record(boolean load, byte[] data, String name) {
        byte[] result = null;
        try {
            RecordStore recordStore = RecordStore.openRecordStore(name, true);
            if (load) {
                if (recordStore.getNumRecords() > 0) {
                    result = recordStore.getRecord(1);
                }
            } else if (recordStore.getNumRecords() > 0) {
                recordStore.setRecord(1, data, 0, data.length);
            } else {
                recordStore.addRecord(data, 0, data.length);
            }
            recordStore.closeRecordStore();
        }
        catch (Exception exception) {
        }
        return result;
    }
}
